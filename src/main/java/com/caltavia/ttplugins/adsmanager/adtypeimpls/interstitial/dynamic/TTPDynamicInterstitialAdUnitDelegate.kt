/*
 * Default-empty callbacks for one dynamic interstitial unit's events. Each callback receives the
 * unit, so one delegate can serve several units. Implementers override only the events they need;
 * a load failure carries the unit key instead of an ad.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * Told of one dynamic interstitial unit's ad events; each defaults to nothing.
 */
interface TTPDynamicInterstitialAdUnitDelegate {
    fun onUnitLoaded(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {}
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnit, unitKey: String, error: MaxError) {}
    fun onUnitDisplayed(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {}
    fun onUnitClicked(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {}
    fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {}
    fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError) {}
    fun onUnitRevenuePaid(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {}
}
