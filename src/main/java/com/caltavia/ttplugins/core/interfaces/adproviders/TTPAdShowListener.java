package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The show events that every full-screen ad reports.
 */
public interface TTPAdShowListener {
    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onShown(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data);
}
