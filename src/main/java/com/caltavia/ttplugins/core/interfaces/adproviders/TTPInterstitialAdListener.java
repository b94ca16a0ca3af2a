package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/**
 * Callbacks for one interstitial ad's load, show, revenue and debug events. Several events come as
 * a short and a long overload, where the long one adds the request's floor values.
 */
public interface TTPInterstitialAdListener extends TTPAdShowListener{
    void onFailedToLoad(TTPAd ad, String errorMessage, String errorDetail, Boolean shouldNotify);

    /**
     * The bid floors are boxed Doubles, so a caller may pass null when no floor was applied.
     */
    void onFailedToLoad(TTPAd ad, String errorMessage, String errorDetail, Boolean shouldNotify,
                               Double minFloor, Double maxFloor);

     void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double revenue);

    void disableAd();

    void onDebugCurrentAdShow(List<String> adUnitIds,
                              List<String> adProviders,
                              List<Double> revenues);

    void onShowFailed(TTPAd ad, String errorMessage, String errorDetail);

     void onLoaded(TTPAd ad, Double revenue, String adUnitId, Boolean shouldNotify);


    void onLoaded(TTPAd ad, Double revenue, String adUnitId, Boolean shouldNotify,
                         Double minFloor,
                         Double maxFloor);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String adUnitId);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String adUnitId, Double minFloor, Double maxFloor);
    void sendAdRequest(String adUnitId, String adRequestId);

     void sendAdRequest(String adUnitId, String adRequestId,
                               Double minFloor,
                               Double maxFloor);
}
