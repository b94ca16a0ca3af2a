package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * A banner manager's events, each with the banner they concern.
 */
public interface TTPBannerAdsListener {
    void onAdFailedToLoad(TTPAd banner, String message);

    void onAdLoaded(TTPAd banner, Double revenue);

    void onILRDData(TTPAd banner, TTPILRDData data);

    void sendAdRequestEvent(String adKey, String adRequestId);
}
