package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX (an ad network that can't be had here): one loaded ad. See
 * MaxInterstitialAd for the rule by which the stand-in fills, shows and pays.
 */
public class MaxAd {
    private final String mAdUnitId;
    private final double mRevenue;
    private final MaxAdWaterfallInfo mWaterfall;

    public MaxAd(String adUnitId, double revenue) {
        mAdUnitId = adUnitId;
        mRevenue = revenue;
        mWaterfall = new MaxAdWaterfallInfo(adUnitId, getNetworkName());
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /** The revenue of one impression, in USD. */
    public double getRevenue() {
        return mRevenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return mWaterfall;
    }
}
