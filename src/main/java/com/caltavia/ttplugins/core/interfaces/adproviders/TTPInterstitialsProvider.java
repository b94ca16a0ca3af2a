/*
 * One mediation's interstitials. startCaching loads them, a single listener hears their events,
 * loaded and getLoadedAdInfo describe the held ad, and show takes a location and an optional
 * backfill mode.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

public interface TTPInterstitialsProvider {
    boolean loaded();

    TTPLoadedAdInfo getLoadedAdInfo();

    void setConfiguration(TTPInterMode mode);

    void setListener(TTPInterstitialEventsListener listener);

    void show(String location);

    void show(String location, TTPInterstitialRvMode mode);

    void startCaching();
}
