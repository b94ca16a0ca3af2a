package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: the waterfall that filled an ad, here always one network.
 */
public class MaxAdWaterfallInfo {
    private final String mName;

    MaxAdWaterfallInfo(String adUnitId, String networkName) {
        mName = adUnitId + ":" + networkName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
