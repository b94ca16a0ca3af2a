package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * A mediation's rewarded-ad events, each with the network of the ad and, for show events, the
 * location it was shown at.
 */
public interface TTPRewardedVideoEventsListener {
    void disableAd();

    void onAdClicked(String network);

    void onAdClosed(String network, String location);

    void onAdFailedToLoad(String network, String error);

    void onAdFailedToShow(String network, String error, String location);

    void onAdLoaded(String network);

    void onAdRevenueReceived(double revenue);

    void onAdShown(String network, String location);

    void onILRD(JSONObject ilrd);
}
