package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for AppLovin MAX's interstitial ad; the rule is in MaxFullscreenAd.
 */
public class MaxInterstitialAd extends MaxFullscreenAd {
    private MaxAdListener mListener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    @Override
    MaxAdListener listener() {
        return mListener;
    }
}
