/*
 * One mediation's rewarded ads: startCaching loads them, events go to one listener and earned
 * rewards to a separate reward listener, and show takes a location.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

public interface TTPRewardedAdsProvider {
    boolean loaded();

    TTPLoadedAdInfo getLoadedAdInfo();

    void setConfiguration(TTPRvMode mode);

    void setListener(TTPRewardedVideoEventsListener listener);

    void setRewardListener(TTPEarnedRewardListener listener);

    void show(String location);

    void startCaching();
}
