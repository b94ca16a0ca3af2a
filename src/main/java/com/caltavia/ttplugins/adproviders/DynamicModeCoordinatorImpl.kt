/*
 * Asks the script's decide function for one ad unit's floor and reports the CPM, delay and
 * dashboard-floor flag through a callback. The ad history for the inherited adType comes first,
 * then params are built from it and sent to decide. Empty, unparsable or CPM-less replies fall
 * back to a default with a null CPM, a null delay and no dashboard floor.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import org.json.JSONObject

/** Dynamic-mode coordinator: per-ad-unit floors. */
class DynamicModeCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    slot: Int
) : BaseDynamicModeCoordinator(serviceMap, configuration, adsCollector, activity, slot),
    TTPDynamicModeCoordinator {
    override fun getFloorForAdUnit(adUnitKey: String, callback: (Double?, Boolean?, Boolean) -> Unit) {
        adsCollector.getByAdType(adType, adUnitKey) { history: JSONObject ->
            val params = buildBaseParams(history)
            params.put("mode", "dynamic")
            params.put("adUnitKey", adUnitKey)
            // The mode, adUnitKey and protocol version are added to the inherited base params.
            params.put("protocolVersion", 2)
            // The start time is kept only to log how long decide took.
            val start = System.currentTimeMillis()
            Log.d(
                "TTPDynamicModeCoordinatorImpl",
                "getFloorForAdUnit: calling JS decide for adUnitKey=$adUnitKey with params=$params"
            )
            jsExecutionManager.call("decide", listOf(params)) { raw ->
                Log.d(
                    "TTPDynamicModeCoordinatorImpl",
                    "getFloorForAdUnit: JS decide duration=${System.currentTimeMillis() - start}ms adUnitKey=$adUnitKey"
                )
                val answer = when {
                    raw.isEmpty() -> DEFAULT_DYNAMIC_ANSWER
                    else -> runCatching { JSONObject(raw) }.getOrNull()?.let { json ->
                        val delay = if (json.has("delay")) json.optBoolean("delay") else null
                        // A dashboard-floor reply ignores any CPM and turns a missing delay into
                        // false, so {"useDashboardFloor":true} gives (null, false, true).
                        if (json.optBoolean("useDashboardFloor", false)) {
                            DecideAnswer(null, delay ?: false, true)
                        } else {
                            // optDouble gives NaN for a missing or non-numeric CPM, which selects
                            // the default and drops any delay. {"adUnitCPM":0.8} gives (0.8, null,
                            // false), keeping a missing delay as null.
                            json.optDouble("adUnitCPM").takeIf { !it.isNaN() }?.let {
                                DecideAnswer(it, delay, false)
                            } ?: DEFAULT_DYNAMIC_ANSWER
                        }
                    } ?: DEFAULT_DYNAMIC_ANSWER
                }
                Log.d(
                    "TTPDynamicModeCoordinatorImpl",
                    "getFloorForAdUnit: adUnitKey=$adUnitKey $answer"
                )
                callback.invoke(answer.adUnitCpm, answer.delay, answer.useDashboardFloor)
            }
        }
    }

    companion object {
        /**
         * Used for every reply that yields neither a dashboard floor nor a CPM.
         */
        private val DEFAULT_DYNAMIC_ANSWER =
            DecideAnswer(adUnitCpm = null, delay = null, useDashboardFloor = false)
    }
}
