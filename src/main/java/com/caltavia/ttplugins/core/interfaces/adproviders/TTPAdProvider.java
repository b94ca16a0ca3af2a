package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The ad mediations: their initialization and the providers of each ad format.
 */
public interface TTPAdProvider {
    TTPInterstitialsProvider getInterstitialAdsProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    TTPBannerManager createBannerManager(TTPBannerAdsListener listener);

    boolean isMediationInitiated();

    /**
     * The listener hears onMediationInit once the primary mediation has initialized.
     */
    void register(TTPMediationListener listener);
}
