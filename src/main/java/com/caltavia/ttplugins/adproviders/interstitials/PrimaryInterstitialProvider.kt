/*
 * Owns the interstitial floor units built from one ad-unit configuration and serves as both their
 * ad listener and their unit delegate. setAdUnits replaces the units, setConfiguration can disable
 * them, and startCaching starts their loading once. show then picks the ready unit with the
 * highest loaded revenue. Load, request and failure callbacks go to the ad provider's analytics
 * and to the single events listener set by setListener. A hidden or failed display sends its unit
 * back to caching.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adproviders.AdEventLogger
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdUnit
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdUnitDelegate
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialFloorUnit
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * The primary (MAX) side of interstitials: one dynamic floor unit per ad unit of the floor
 * algorithm. It shows the loaded ad that pays most, and re-caches a unit once its ad is gone.
 */
internal class PrimaryInterstitialProvider(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val coordinator: TTPDynamicModeCoordinator,
    private val collector: TTPAdHistoryCollector
) : TTPInterstitialAdListener, TTPDynamicInterstitialAdUnitDelegate {
    private val adType = TTPAdType.INTERSTITIALS
    private val adLogger = AdEventLogger(serviceMap, adType, TTPMediationType.MAX, PLATFORM, NETWORK)
    /**
     * Empty until setAdUnits runs, so before MAX is ready getLoaded is false and show fails.
     */
    private var units: List<TTPDynamicInterstitialFloorUnit> = emptyList()
    private var listener: TTPInterstitialEventsListener? = null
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

    /** Called once the ad units are known, before the mediation reports its initialization. */
    fun setAdUnits(config: TTPDynamicModeAdUnitConfiguration) {
        // Units are ordered floor, hard floor, then no floor, and duplicates are dropped so a key
        // listed twice gets one unit. For example, floors [a, b], hard floors [b] and no floor c
        // give units a, b, c. This object is passed twice, as the ad listener and as the unit
        // delegate.
        units = (config.floorAdUnits + config.hardFloorAdUnits + listOfNotNull(config.noFloorAdUnit)).distinct()
            .map { TTPDynamicInterstitialFloorUnit(serviceMap, this, it, null, collector, coordinator, this) }
        Log.d(TAG, "setAdUnits: ${units.map { it.unitKey }}")
    }

    fun setListener(listener: TTPInterstitialEventsListener) {
        this.listener = listener
    }

    private fun bestLoadedUnit(): TTPDynamicInterstitialFloorUnit? =
        if (disabled) null else units.filter { it.isReady() }.maxByOrNull { it.loadedRevenue }

    fun getLoaded(): Boolean = bestLoadedUnit() != null

    fun getLoadedAdInfo(): TTPLoadedAdInfo? = bestLoadedUnit()?.let {
        // A unit that has not reported its network yet is labelled with the default network name.
        TTPLoadedAdInfo(it.loadedRevenue, it.adNetwork ?: NETWORK, it.unitKey, REVENUE_SOURCE)
    }

    fun setConfiguration(mode: TTPInterMode) {
        // Disabling disables each unit and clears caching. Enabling only clears each unit's flag
        // and starts no loading, so startCaching has to be called again.
        disabled = mode is TTPInterMode.Disabled
        units.forEach { if (disabled) it.disable() else it.disabled = false }
        if (disabled) caching = false
    }

    /** Starts each unit's floor-driven loading once; after that each unit keeps itself cached. */
    fun startCaching() {
        if (disabled || caching) return
        caching = true
        units.forEach { it.startCaching() }
    }

    /**
     * The mode is only logged. A missing ad fails at once with a null network, and the units are
     * not asked to load.
     */
    fun show(location: String, mode: TTPInterstitialRvMode?) {
        Log.d(TAG, "show: location=$location mode=$mode")
        val unit = bestLoadedUnit()
        if (unit == null) {
            listener?.onAdFailedToShow(null, "no interstitial loaded")
            return
        }
        // The listener hears of the display through the unit's later onShown or onShowFailed
        // callback.
        unit.showAd(location)
    }

    // Unit events: a shown or failed ad is used up, so its unit caches again.
    override fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) = unit.startCaching()

    override fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError) =
        unit.startCaching()

    // Ad events, forwarded to the listener.
    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean?) =
        onLoaded(ad, revenue, adUnitId, shouldNotify, null, null)

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean?, minFloor: Double?, maxFloor: Double?) {
        // The order is fixed: ready event first, then the best unit's revenue, which may come from
        // a unit other than the one that just loaded, then the loaded notice.
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId, minFloor, maxFloor)
        // The loaded revenue is that of the ad which show would present now.
        bestLoadedUnit()?.let { listener?.onAdRevenueReceived(it.loadedRevenue) }
        listener?.onAdLoaded(ad.adNetwork)
    }

    override fun onFailedToLoad(ad: TTPAd, error: String?, errorType: String?, isRetry: Boolean?) =
        onFailedToLoad(ad, error, errorType, isRetry, null, null)

    override fun onFailedToLoad(ad: TTPAd, error: String?, errorType: String?, isRetry: Boolean?, minFloor: Double?, maxFloor: Double?) {
        // A failure's ready event carries no unit id and no revenue, only the error and floors.
        adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, error, null, minFloor, maxFloor)
        listener?.onAdFailedToLoad(ad.adNetwork, error)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) =
        sendAdRequest(adUnitId, adRequestId, null, null)

    /**
     * Requests go only to analytics. The events listener never hears of them.
     */
    override fun sendAdRequest(adUnitId: String?, adRequestId: String, minFloor: Double?, maxFloor: Double?) =
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, minFloor, maxFloor)

    override fun onShown(ad: TTPAd) { listener?.onAdShown(ad.adNetwork) }
    override fun onClosed(ad: TTPAd) { listener?.onAdClosed(ad.adNetwork) }
    override fun onClick(ad: TTPAd) { listener?.onAdClicked(ad.adNetwork) }
    override fun onShowFailed(ad: TTPAd, error: String?, errorType: String?) { listener?.onAdFailedToShow(ad.adNetwork, error) }
    /**
     * The ILRD JSON is built with the ad's own network, or the default name when it is null.
     */
    override fun onAdRevenuePaid(ad: TTPAd, data: TTPILRDData) { listener?.onILRD(adLogger.buildIlrdJson(data, ad.adNetwork)) }
    override fun onAdRevenueReceived(value: Double) { listener?.onAdRevenueReceived(value) }
    override fun disableAd() { listener?.disableAd() }

    /**
     * The three lists pass through in order under the fixed type label INTERSTITIAL.
     */
    override fun onDebugCurrentAdShow(marks: List<String>, adUnits: List<String>, prices: List<Double>) =
        adProvider.sendDebugCurrentAdShowEvent(marks, adUnits, prices, "INTERSTITIAL")

    // The revenue reaches the listener through onAdRevenuePaid; these reports are only logged.
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData) = onILRDDataReceived(ad, data, null)
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, providerResponse: String?) =
        onILRDDataReceived(ad, data, providerResponse, null, null)
    /**
     * Logs network and revenue only; the unit id and timing arguments are not used.
     */
    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, providerResponse: String?, loadTimeMS: Double?, expirationTimeMS: Double?) {
        Log.d(TAG, "onILRDDataReceived: network=${ad.adNetwork} revenue=${data.revenue}")
    }

    private companion object {
        const val TAG = "PrimaryInterstitialProvider"
        const val PLATFORM = "MAX"
        const val NETWORK = "AppLovin"
        /**
         * REVENUE_SOURCE labels the revenue source in the loaded-ad info that getLoadedAdInfo
         * returns.
         */
        const val REVENUE_SOURCE = "max"
    }
}
