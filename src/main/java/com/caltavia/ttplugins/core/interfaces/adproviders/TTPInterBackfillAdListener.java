package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Told of the interstitial's events while interstitials may back rewarded ads up.
 */
public interface TTPInterBackfillAdListener {
    void onAdFailedToLoad();

    void onAdLoaded();

    void onAdClosed(JSONObject ilrdData);

    void onAdFailedToShow(String location);

    void onAdShownBFAD(String adNetwork);

    void disableInters();

    void onInterRevenueReceived(Double revenue);

    void resetInterRevenue();
}
