/*
 * Exposes the no-ads purchase flag, with a setter and a change listener, along with subscription
 * status and purchase-validation parameters as a string.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    String getPurchaseValidationParams();

    boolean isNoAdsItemPurchased();

    boolean isSubscriptionActive();

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    void setNoAdsItemPurchased(boolean purchased);
}
