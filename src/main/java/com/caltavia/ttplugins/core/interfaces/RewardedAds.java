package com.caltavia.ttplugins.core.interfaces;

/**
 * The rewarded-ads service that the game calls.
 */
public interface RewardedAds {
    boolean isReady();

    boolean isViewVisible();

    boolean show(String location);

    void setInterstitialService(Interstitials interstitials);
}
