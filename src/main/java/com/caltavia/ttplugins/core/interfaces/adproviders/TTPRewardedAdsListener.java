/*
 * Adds to TTPAdShowListener the rewarded ad's load results, request reports, revenue, ILRD and
 * debug callbacks. The load, request and ILRD reports each name the ad unit id.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/**
 * Callbacks for one rewarded ad's load, show, revenue and debug events. As for interstitials, the
 * long overloads add the request's floor values.
 */
public interface TTPRewardedAdsListener extends TTPAdShowListener {
    /**
     * Each load result and each load failure carries a shouldNotify flag, and a failure also
     * carries isFinal.
     */
    void onLoaded(TTPAd ad, Double revenue, String adUnitId, Boolean shouldNotify);

    void onLoaded(TTPAd ad, Double revenue, String adUnitId, Boolean shouldNotify,
                  Double minFloor, Double maxFloor);

    void onFailedToLoad(TTPAd ad, String error, String errorCode, Boolean shouldNotify, Boolean isFinal);

    void onFailedToLoad(TTPAd ad, String error, String errorCode, Boolean shouldNotify, Boolean isFinal,
                        Double minFloor, Double maxFloor);

    void onShowFailed(TTPAd ad, String error, String errorDetails);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double value);

    void onDebugCurrentAdShow(List<String> adUnitIds, List<String> adProviders, List<Double> revenues);

    void disableAd();

    /**
     * Both sendAdRequest overloads take the ad unit id and a request id; the longer one adds the
     * min and max floors.
     */
    void sendAdRequest(String adUnitId, String adRequestId);

    void sendAdRequest(String adUnitId, String adRequestId, Double minFloor, Double maxFloor);

    /**
     * Unlike the two-argument onILRDDataReceived inherited from TTPAdShowListener, these overloads
     * also take the ad unit id.
     */
    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String adUnitId);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String adUnitId, Double minFloor, Double maxFloor);
}
