/*
 * Default-empty callbacks for one dynamic rewarded unit's events. Each callback receives the unit,
 * so a single delegate can serve several units. Beyond the interstitial set, it also hears when
 * the user is rewarded. Implementers override only the events they need.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward

/**
 * Told of one dynamic rewarded unit's ad events; each defaults to nothing.
 */
interface TTPDynamicRewardedAdUnitDelegate {
    fun onUnitLoaded(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {}
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnit, unitKey: String, error: MaxError) {}
    fun onUnitDisplayed(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {}
    fun onUnitClicked(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {}
    fun onUnitHidden(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {}
    fun onUnitFailedToDisplay(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, error: MaxError) {}
    fun onUnitRevenuePaid(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {}
    fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward) {}
}
