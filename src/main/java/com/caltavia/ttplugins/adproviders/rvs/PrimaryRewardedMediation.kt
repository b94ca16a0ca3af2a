/*
 * Owns the rewarded floor units built from one ad-unit configuration and serves as both their ad
 * listener and their unit delegate. setAdUnits replaces the units, setConfiguration can disable
 * them, and startCaching starts their loading once. show records the location and presents the
 * ready unit with the highest loaded revenue. Later display callbacks read that stored location.
 * Rewards go to a separate reward listener, and every other event goes to the single events
 * listener set by setListener.
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adproviders.AdEventLogger
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdUnit
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdUnitDelegate
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedFloorUnit
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener

/**
 * The primary (MAX) side of rewarded ads: one dynamic floor unit per ad unit of the floor
 * algorithm. It shows the loaded ad that pays most and hands the reward to the reward listener;
 * each unit re-caches itself once its ad is gone.
 */
internal class PrimaryRewardedMediation(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val coordinator: TTPDynamicModeCoordinator,
    private val collector: TTPAdHistoryCollector
) : TTPRewardedAdsListener, TTPDynamicRewardedAdUnitDelegate {
    private val adType = TTPAdType.REWARDED_ADS
    private val adLogger = AdEventLogger(serviceMap, adType, TTPMediationType.MAX, PLATFORM, NETWORK)
    /**
     * Empty until setAdUnits runs, so before MAX is ready isLoaded is false and show fails.
     */
    private var units: List<TTPDynamicRewardedFloorUnit> = emptyList()
    private var listener: TTPRewardedVideoEventsListener? = null
    /**
     * Set by every show, even one that fails for lack of an ad. It is read by the later shown,
     * closed and failed callbacks, which pass an empty string before the first show.
     */
    private var location: String? = null
    /**
     * While this is true, bestLoadedUnit returns null, so nothing counts as loaded and every show
     * fails.
     */
    private var disabled = false
    /**
     * Keeps startCaching from starting the units twice. It is cleared on disable so caching can
     * start again after re-enabling.
     */
    private var caching = false
    /**
     * The reward listener is set from outside and is separate from the events listener. While it
     * is null, rewards are only logged.
     */
    var rewardListener: TTPEarnedRewardListener? = null

    /** Called once the ad units are known, before the mediation reports its initialization. */
    fun setAdUnits(config: TTPDynamicModeAdUnitConfiguration) {
        // Units are ordered floor, hard floor, then no floor, and duplicates are dropped. For
        // example, floors [a, b], hard floors [b] and no floor c give units a, b, c.
        units = (config.floorAdUnits + config.hardFloorAdUnits + listOfNotNull(config.noFloorAdUnit)).distinct()
            .map { TTPDynamicRewardedFloorUnit(serviceMap, this, it, null, collector, coordinator, this) }
        Log.d(TAG, "setAdUnits: ${units.map { it.unitKey }}")
    }

    fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.listener = listener
    }

    private fun bestLoadedUnit(): TTPDynamicRewardedFloorUnit? =
        if (disabled) null else units.filter { it.isReady() }.maxByOrNull { it.loadedRevenue }

    fun isLoaded(): Boolean = bestLoadedUnit() != null

    fun getLoadedAdInfo(): TTPLoadedAdInfo? = bestLoadedUnit()?.let {
        // A unit that has not reported its network yet is labelled with the default network name.
        TTPLoadedAdInfo(it.loadedRevenue, it.adNetwork ?: NETWORK, it.unitKey, REVENUE_SOURCE)
    }

    fun setConfiguration(mode: TTPRvMode) {
        // Disabling disables each unit and clears caching. Enabling only clears each unit's flag,
        // so startCaching has to be called again before anything loads.
        disabled = mode is TTPRvMode.Disabled
        units.forEach { if (disabled) it.disable() else it.setDisabled(false) }
        if (disabled) caching = false
    }

    /** Starts each unit's floor-driven loading once; after that each unit keeps itself cached. */
    fun startCaching() {
        if (disabled || caching) return
        caching = true
        units.forEach { it.startCaching() }
    }

    fun show(location: String) {
        Log.d(TAG, "show: location=$location")
        // The location is stored before the ready check, so the failure below and any later
        // display callback see this show's location.
        this.location = location
        val unit = bestLoadedUnit()
        if (unit == null) {
            // Unlike interstitials, this failure names the default network and passes the
            // location, because the rewarded listener takes non-null values.
            listener?.onAdFailedToShow(NETWORK, "no rewarded ad loaded", location)
            return
        }
        unit.showAd(location)
    }

    override fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward) {
        Log.d(TAG, "onUnitRewardedUser: ${reward.amount} ${reward.label} hasListener=${rewardListener != null}")
        // The reward names MAX's network for the ad directly, not the default-name fallback used
        // for other events.
        rewardListener?.onUserEarnedReward(reward.amount, reward.label, ad.networkName)
    }

    // Ad events, forwarded to the listener.
    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean?) =
        onLoaded(ad, revenue, adUnitId, shouldNotify, null, null)

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean?, minFloor: Double?, maxFloor: Double?) {
        // The order is fixed: ready event first, then the revenue of the unit that show would
        // present now, then the loaded notice with a non-null network.
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId, minFloor, maxFloor)
        // The loaded revenue is that of the ad which show would present now.
        bestLoadedUnit()?.let { listener?.onAdRevenueReceived(it.loadedRevenue) }
        listener?.onAdLoaded(ad.network)
    }

    override fun onFailedToLoad(ad: TTPAd, error: String?, errorCode: String?, shouldNotify: Boolean?, isFinal: Boolean?) =
        onFailedToLoad(ad, error, errorCode, shouldNotify, isFinal, null, null)

    override fun onFailedToLoad(ad: TTPAd, error: String?, errorCode: String?, shouldNotify: Boolean?, isFinal: Boolean?, minFloor: Double?, maxFloor: Double?) {
        // A failure's ready event carries no unit id and no revenue. A null error reaches the
        // listener as an empty string.
        adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, error, null, minFloor, maxFloor)
        listener?.onAdFailedToLoad(ad.network, error.orEmpty())
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) =
        sendAdRequest(adUnitId, adRequestId, null, null)

    /**
     * Requests go only to analytics. The events listener never hears of them.
     */
    override fun sendAdRequest(adUnitId: String?, adRequestId: String, minFloor: Double?, maxFloor: Double?) =
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, minFloor, maxFloor)

    // The service's listener takes no nulls: a network not known yet is the default one.
    private val TTPAd.network: String get() = adNetwork ?: NETWORK
    override fun onShown(ad: TTPAd) { listener?.onAdShown(ad.network, location.orEmpty()) }
    override fun onClosed(ad: TTPAd) { listener?.onAdClosed(ad.network, location.orEmpty()) }
    override fun onClick(ad: TTPAd) { listener?.onAdClicked(ad.network) }
    /**
     * Null error and location both become empty strings, and the error details are dropped.
     */
    override fun onShowFailed(ad: TTPAd, error: String?, errorDetails: String?) { listener?.onAdFailedToShow(ad.network, error.orEmpty(), location.orEmpty()) }
    /**
     * The ILRD JSON keeps the ad's raw network. A null network falls back inside the logger.
     */
    override fun onAdRevenuePaid(ad: TTPAd, data: TTPILRDData) { listener?.onILRD(adLogger.buildIlrdJson(data, ad.adNetwork)) }
    override fun onAdRevenueReceived(value: Double) { listener?.onAdRevenueReceived(value) }
    override fun disableAd() { listener?.disableAd() }

    /**
     * The three lists pass through in order under the fixed type label REWARDED_VIDEO.
     */
    override fun onDebugCurrentAdShow(adUnitIds: List<String>, adProviders: List<String>, revenues: List<Double>) =
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "REWARDED_VIDEO")

    // The revenue reaches the listener through onAdRevenuePaid; these reports are only logged.
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData) = onILRDDataReceived(ad, data, null)
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, adUnitId: String?) =
        onILRDDataReceived(ad, data, adUnitId, null, null)
    /**
     * Logs network and revenue only; the unit id and floor arguments are not used.
     */
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, adUnitId: String?, minFloor: Double?, maxFloor: Double?) {
        Log.d(TAG, "onILRDDataReceived: network=${ad.adNetwork} revenue=${data.revenue}")
    }

    private companion object {
        const val TAG = "PrimaryRewardedMediation"
        const val PLATFORM = "MAX"
        const val NETWORK = "AppLovin"
        /**
         * REVENUE_SOURCE labels the revenue source in the loaded-ad info that getLoadedAdInfo
         * returns.
         */
        const val REVENUE_SOURCE = "max"
    }
}
