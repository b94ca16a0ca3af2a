package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * A mediation's interstitial events, each with the network of the ad.
 */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String network, String error);

    void onAdShown(String network);

    void onAdClosed(String network);

    void onAdClicked(String network);

    void onAdFailedToShow(String network, String error);

    void disableAd();

    void onAdRevenueReceived(double revenue);

    void onILRD(JSONObject ilrd);
}
