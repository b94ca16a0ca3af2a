package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

/**
 * Requests banners of one ad unit key and holds the current one.
 */
public interface TTPBannerManager {
    void setAdKey(String adKey);

    void setRequestCycleInterval(Integer interval);

    void startRequesting();

    void stopRequesting();

    Size getAdaptiveBannerSize();

    View getCurrentAdView();

    void notifyBannerActive(boolean isActive);
}
