package com.caltavia.ttplugins.core.interfaces;

/**
 * The interstitials service that the game calls.
 */
public interface Interstitials {
    boolean isReady();

    boolean isReadyAsRVBackfill();

    boolean isViewVisible();

    boolean show(String location);

    boolean showAsRVBackfill(String location, TTPInterstitialRvMode mode);
}
