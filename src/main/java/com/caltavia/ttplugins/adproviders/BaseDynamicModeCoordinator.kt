package com.caltavia.ttplugins.adproviders

import android.app.Activity
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * One ad format's floor algorithm, loaded into its own script slot, and the ad history it decides
 * from.
 */
abstract class BaseDynamicModeCoordinator(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    protected val adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    slot: Int
) {
    protected val adType: TTPAdType = configuration.adType
    protected val jsExecutionManager =
        TTPJsExecutionManager().apply { initialize(activity, configuration.algorithmPath, slot) }
    private val sessionMgr: TTPSessionMgr? = serviceMap.getService(TTPSessionMgr::class.java)

    /** The parameters every decide call gets: the format, the session, the time and the history. */
    protected fun buildBaseParams(history: JSONObject): JSONObject = JSONObject()
        .put("adType", adType.name)
        .put("sessionNumber", sessionMgr?.sessionNumber ?: 0L)
        .put("timestamp", System.currentTimeMillis())
        .put("history", history)

    abstract fun getFloorForAdUnit(adUnitKey: String, callback: (Double?, Boolean?, Boolean) -> Unit)
}
