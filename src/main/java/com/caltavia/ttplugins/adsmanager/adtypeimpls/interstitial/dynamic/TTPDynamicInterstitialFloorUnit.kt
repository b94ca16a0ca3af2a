/*
 * Picks a price floor for each load of one interstitial unit by asking a
 * TTPDynamicModeCoordinator. Each answer leads to one of three loads: a dashboard floor, a zero
 * floor or an explicit CPM, and the load may be immediate or delayed. Every load opens a request
 * row in the collector, and the base class or processAdLoadFailed closes it. After a failure, the
 * unit retries a zero floor with backoff when the coordinator returned no data. Otherwise it asks
 * the coordinator again, so the unit cycles between request and response until it loads or is
 * disabled.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPDynamicInterstitialFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicInterstitialAdUnitDelegate
) : TTPDynamicInterstitialAdUnit(serviceMap, interstitialListener, key, amazonExtras, collector, unitDelegate) {

    companion object { private const val TAG = "TTPDynamicInterstitialFloorUnit" }
    override fun getTag(): String = TAG

    /**
     * Holds the CPM last chosen in the delayed-answer branch. The retry backoff restarts only when
     * this value changes.
     */
    private var lastRequestedCpm: Double? = null
    /**
     * Set when the coordinator gives neither a delay flag nor a floor. Later failures then retry
     * at zero floor without asking the coordinator again.
     */
    private var jsReturnedNull = false

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")
        coordinator.getFloorForAdUnit(unitKey) { floor, delayed, useDashboardFloor ->
            if (disabled) return@getFloorForAdUnit
            // Branch order matters: the dashboard-floor flag wins over any floor or delay value.
            when {
                useDashboardFloor -> {
                    jsReturnedNull = false
                    // Switching from a CPM floor to the dashboard floor restarts the backoff at
                    // 2s.
                    if (lastRequestedCpm != null) resetCachingRetryAttempt()
                    lastRequestedCpm = null
                    Log.d(TAG, "startCaching: dashboard floor delay=$delayed key=$unitKey")
                    if (delayed == true) cacheAdWithDelay { loadWithDashboardFloor() } else loadWithDashboardFloor()
                }
                // A null delay flag means an immediate load. This branch leaves lastRequestedCpm
                // untouched.
                delayed == null -> {
                    if (floor == null) {
                        Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                        jsReturnedNull = true
                        collector?.trackSentinelData(TTPAdType.INTERSTITIALS, unitKey)
                        // The zero-floor fallback always goes through backoff, never loading at
                        // once.
                        cacheAdWithDelay { loadWithZeroFloor() }
                    } else {
                        jsReturnedNull = false
                        Log.d(TAG, "startCaching: floor=$floor key=$unitKey")
                        loadWithFloor(floor)
                    }
                }
                else -> {
                    jsReturnedNull = false
                    // A missing floor becomes 0.0, which request turns into a zero-floor load.
                    val cpm = floor ?: 0.0
                    // Example: with repeated failures at 0.5, the waits grow 2s, 4s, 8s. A new
                    // answer of 0.7 resets the next wait to 2s.
                    if (cpm != lastRequestedCpm) resetCachingRetryAttempt()
                    lastRequestedCpm = cpm
                    Log.d(TAG, "startCaching: cpm=$cpm delay=$delayed key=$unitKey")
                    if (delayed == true) cacheAdWithDelay { request(cpm) } else request(cpm)
                }
            }
        }
    }

    /**
     * Any CPM of zero or below loads with a zero floor.
     */
    private fun request(cpm: Double) { if (cpm > 0.0) loadWithFloor(cpm) else loadWithZeroFloor() }

    private fun loadWithFloor(cpm: Double) {
        if (disabled) return
        adUnitCpm = cpm
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, cpm, unitKey)
        // The same CPM is passed as both floor overrides, and Amazon is turned off for these
        // loads.
        loadAdWithKey(unitKey, disableAmazon = true, customCacheTimeOut = null, overriddenFloorPrice = cpm, srFloorPrice = cpm)
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, 0.0, unitKey)
        loadAdWithKey(unitKey, disableAmazon = true, customCacheTimeOut = null, overriddenFloorPrice = 0.0, srFloorPrice = 0.0)
    }

    private fun loadWithDashboardFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithDashboardFloor: key=$unitKey")
        adUnitCpm = null
        // A null CPM in the request row marks a dashboard-floor load.
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, null, unitKey)
        // No floor overrides are passed, so the unit uses the floor set up for the key.
        loadAdWithKey(unitKey, disableAmazon = true)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // Failed loads close their request row with no revenue or network before clearing it.
        currentRowId?.let { collector?.trackAdResponse(it, false, null, null) }
        currentRowId = null
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // startCaching only waits when the coordinator marks the answer as delayed. Otherwise the
        // next load after a failure is requested at once.
        if (jsReturnedNull) { cacheAdWithDelay { loadWithZeroFloor() } } else startCaching()
    }
}
