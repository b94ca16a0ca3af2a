package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

/**
 * The banners service. Other parts of the game may ask to hide banners for a while, each under a
 * source name, and to show them again.
 */
public interface Banners extends TTPService {
    enum Action {
        SHOW,
        HIDE
    }

    void requestBannerAction(Action action, String actionSource);
}
