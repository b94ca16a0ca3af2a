package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/**
 * Callbacks for one interstitial ad's load, show, revenue and debug events. Several events come as
 * a short and a long overload, where the long one adds bid-floor or timing values.
 */
public interface TTPInterstitialAdListener extends TTPAdShowListener{
    void onFailedToLoad(TTPAd ad, String error, String errorType, Boolean isRetry);

    /**
     * The bid floors are boxed Doubles, so a caller may pass null when no floor was applied.
     */
    void onFailedToLoad(TTPAd ad, String error, String errorType, Boolean isRetry,
                               Double maxAppliedBidFloor, Double minAppliedBidFloor);

     void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double value);

    void disableAd();

    void onDebugCurrentAdShow(List<String> marks,
                              List<String> adUnits,
                              List<Double> prices);

    void onShowFailed(TTPAd ad, String error, String errorType);

     void onLoaded(TTPAd ad, Double loadingTimeInSec, String providerAdId, Boolean isAdapter);


    void onLoaded(TTPAd ad, Double loadingTimeInSec, String providerAdId, Boolean isAdapter,
                         Double requestSentTimestampSec,
                         Double loadedTimestampSec);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String providerResponse);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String providerResponse, Double loadTimeMS, Double expirationTimeMS);
    void sendAdRequest(String value, String label);

     void sendAdRequest(String adUnitId, String network,
                               Double minBitFloor,
                               Double maxValuePossible);
}
