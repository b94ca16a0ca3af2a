package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * Builds the event parameters of one mediation's ads of one format.
 */
class AdEventLogger(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adType: TTPAdType,
    private val mediationType: TTPMediationType,
    private val adPlatform: String,
    private val defaultNetworkName: String
) {
    /** The impression-level revenue of a shown ad, as Unity and the revenue callback get it. */
    fun buildIlrdJson(ilrdData: TTPILRDData, network: String?): JSONObject? = JSONObject()
        .put("adType", adType.name)
        .put("mediation", mediationType.name)
        .put("adPlatform", adPlatform)
        .put("network", network ?: defaultNetworkName)
        .put("adUnitId", ilrdData.adUnitId ?: "")
        .put("revenue", ilrdData.revenue)
        .put("currency", "USD")
}
