package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * Told by billing each time the no-ads purchase flag changes.
 */
public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
