/*
 * Keeps one rewarded ad unit cached by asking the coordinator for a floor each time caching
 * starts, then making one of three loads: a fixed CPM floor, a zero floor, or a load with no floor
 * of its own. Each load records a request row with the history collector and keeps its id in
 * currentRowId. The parent's processAdLoaded closes that row on success, and processAdLoadFailed
 * here closes it on failure. startCaching runs again after each load failure, and through the
 * parent after an ad is hidden or fails to display. lastRequestedCpm decides when the retry
 * counter is reset. jsReturnedNull makes failed loads retry at zero floor instead of asking for a
 * new floor.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Dynamic floor-based rewarded ad unit for one ad unit.
 *
 * Each instance manages one ad unit's lifecycle:
 * - Requests its floor from [TTPDynamicModeCoordinator]
 * - Falls back to zero-floor load if JS returns null
 * - Self-reschedules with delay configured from dashboard
 * - Forwards callbacks to [TTPDynamicRewardedAdUnitDelegate]
 */
internal class TTPDynamicRewardedFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    key: String,
    amazonExtras: Pair<String, *>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicRewardedAdUnitDelegate
) : TTPDynamicRewardedAdUnit(
    serviceMap = serviceMap,
    rewardedAdsListener = rewardedAdsListener,
    unitKey = key,
    amazonExtras = amazonExtras,
    collector = collector,
    unitDelegate = unitDelegate
) {
    /**
     * Floor CPM from the last coordinator answer that had a delay flag. It is null after a
     * dashboard-floor round, and a change in it between rounds resets the retry counter.
     */
    private var lastRequestedCpm: Double? = null
    /**
     * True while the coordinator's latest answer had neither a delay flag nor a floor. It makes
     * processAdLoadFailed retry at zero floor after a delay.
     */
    private var jsReturnedNull: Boolean = false

    override val tag: String get() = TAG

    // ─── Caching ───────────────────────────────────────────────────────

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")
        // The answer may arrive after the unit was disabled or killed, so those flags are checked
        // before any load.
        coordinator.getFloorForAdUnit(unitKey) { floor, delayed, useDashboardFloor ->
            if (disabled || shouldBeKilled) return@getFloorForAdUnit

            // Load with the dashboard floor
            if (useDashboardFloor) {
                jsReturnedNull = false
                // The retry counter restarts only when switching from a CPM floor to the dashboard
                // floor; repeated dashboard rounds keep their count.
                if (lastRequestedCpm != null) resetCachingRetryAttempt()
                lastRequestedCpm = null

                Log.d(
                    TAG,
                    "startCaching: dashboard floor delay=$delayed key=$unitKey"
                )
                if (delayed == true) {
                    cacheAdWithDelay { loadWithDashboardFloor() }
                } else {
                    loadWithDashboardFloor()
                }
                return@getFloorForAdUnit
            }

            // No delay info: either no floor data or a plain floor load
            if (delayed == null) {
                // With no delay flag, a real floor loads at once without touching lastRequestedCpm
                // or the retry counter.
                if (floor == null) {
                    // JS returned null — treat as no floor data
                    Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                    jsReturnedNull = true
                    collector?.trackSentinelData(TTPAdType.REWARDED_ADS, unitKey)
                    cacheAdWithDelay { loadWithZeroFloor() }
                } else {
                    jsReturnedNull = false
                    Log.d(TAG, "startCaching: floor=$floor key=$unitKey")
                    loadWithFloor(floor)
                }
                return@getFloorForAdUnit
            }

            // Reset null flag
            jsReturnedNull = false

            // A missing floor becomes 0.0, which request sends to the zero-floor load. For
            // example, floor null with delayed false loads at once with no floor.
            val cpm = (floor ?: 0.0)

            // Detect floor change to reset retry counter
            if (cpm != lastRequestedCpm) resetCachingRetryAttempt()
            // For example, 0.5 followed by 0.5 keeps the retry count, while 0.5 followed by 0.8
            // resets it to 0 first.
            lastRequestedCpm = cpm

            Log.d(
                TAG,
                "startCaching: cpm=$cpm delay=$delayed key=$unitKey"
            )
            if (delayed) {
                cacheAdWithDelay { request(cpm) }
            } else {
                request(cpm)
            }
        }
    }

    private fun request(cpm: Double) {
        // Any CPM that is not positive, including 0.0 and negatives, falls through to the
        // zero-floor load.
        if (cpm > 0.0) {
            loadWithFloor(cpm)
            return
        }

        loadWithZeroFloor()
    }

    // ─── Load ──────────────────────────────────────────────────────────

    private fun loadWithFloor(cpm: Double) {
        if (disabled || shouldBeKilled) return

        adUnitCpm = cpm
        // The row id is kept so the load result can later be recorded against this request. It is
        // null when there is no collector.
        currentRowId = collector?.trackAdRequest(
            adType = TTPAdType.REWARDED_ADS,
            sessionId = null,
            calculatedFloor = cpm,
            adUnitId = unitKey
        )
        // The same CPM is passed as both origCpm and maxFloor.
        loadAdWithKey(unitKey, isDynamic = true, sessionId = null, origCpm = cpm, maxFloor = cpm)
    }

    private fun loadWithZeroFloor() {
        if (disabled || shouldBeKilled) return

        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(
            adType = TTPAdType.REWARDED_ADS,
            sessionId = null,
            calculatedFloor = 0.0,
            adUnitId = unitKey
        )
        loadAdWithKey(unitKey, isDynamic = true, sessionId = null, origCpm = 0.0, maxFloor = 0.0)
    }

    private fun loadWithDashboardFloor() {
        if (disabled || shouldBeKilled) return

        Log.d(TAG, "loadWithDashboardFloor: key=$unitKey")
        // Both adUnitCpm and the tracked calculatedFloor are null here, and loadAdWithKey gets no
        // origCpm or maxFloor.
        adUnitCpm = null
        currentRowId = collector?.trackAdRequest(
            adType = TTPAdType.REWARDED_ADS,
            sessionId = null,
            calculatedFloor = null,
            adUnitId = unitKey
        )
        loadAdWithKey(unitKey, isDynamic = true)
    }

    // ─── Callbacks ─────────────────────────────────────────────────────

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // The pending request row is closed as a failure and then cleared, so it cannot be closed
        // a second time.
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(
                requestId = rowId,
                isSuccess = false,
                floorCpm = null,
                adNetwork = null
            )
        }
        currentRowId = null

        unitDelegate?.onUnitFailedToLoad(
            unit = this,
            unitKey = unitKey,
            error = error
        )

        // After a null floor, the retry goes straight to a delayed zero-floor load instead of
        // asking the coordinator again.
        if (jsReturnedNull) {
            cacheAdWithDelay { loadWithZeroFloor() }
            return
        }

        // Otherwise a fresh coordinator answer picks the next CPM and delay, and may reset the
        // retry counter.
        startCaching()
    }

    companion object {
        private const val TAG = "TTPDynamicRewardedFloorUnit"
    }
}
