package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The CloudX ad SDK: its full-screen ad managers, and the arbitration between its ad and the
 * primary mediation's.
 */
public interface TTPCloudXAdsManager {
    interface ArbitrationCallback {
        /**
         * The winner's platform name, or null when there is no answer.
         */
        void onWinner(String winner);
    }

    String getAdPlatform();

    String getDefaultNetworkName();

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    boolean isAdTypeEnabled(TTPAdType adType);

    void arbitrate(TTPAdType adType, String primaryPlatform, TTPArbiterBidType primaryBidType,
                   TTPLoadedAdInfo primaryBid, ArbitrationCallback callback);
}
