/*
 * Turns one mediation format's ad events into JSON parameters and reports the show-failure and
 * impression events. Every builder starts from the same base of format, mediation, platform and
 * network, so all events from one logger share those keys. The show and impression builders then
 * add the logger's mutable location and mode, so they carry whatever values were last assigned.
 * Reporting looks up the analytics service at each call and falls back to a debug log line.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPEvents
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * Builds and reports the events of one mediation's ads of one format: to the analytics module when
 * it is registered, else to the log. location and interRvMode are those of the latest show.
 */
class AdEventLogger(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val adType: TTPAdType,
    private val mediationType: TTPMediationType,
    private val adPlatform: String,
    private val defaultNetworkName: String
) {
    var location: String? = null
    var interRvMode: TTPInterstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
    var pendingShowData: JSONObject? = null

    /**
     * A null network, meaning the ad has not reported one yet, is replaced by the constructor's
     * default name, so the network key is always present.
     */
    private fun baseParams(network: String?): JSONObject = JSONObject()
        .put("adType", adType.name)
        .put("mediation", mediationType.name)
        .put("adPlatform", adPlatform)
        .put("network", network ?: defaultNetworkName)

    /** The impression-level revenue of a shown ad, as Unity and the revenue callback get it. */
    fun buildIlrdJson(ilrdData: TTPILRDData, network: String?): JSONObject? = baseParams(network)
        .put("adUnitId", ilrdData.adUnitId ?: "")
        .put("revenue", ilrdData.revenue)
        .put("currency", "USD")

    /**
     * Android's JSONObject.put removes the key when the value is null, so a show with no location
     * set has no location entry at all.
     */
    fun buildAdShowParams(ad: TTPAd?): JSONObject = baseParams(ad?.adNetwork)
        .put("location", location)
        .put("interRvMode", interRvMode.name)

    /**
     * This is a show's parameters plus the ad's revenue. With no ILRD data the revenue key is left
     * out, by the same null rule.
     */
    fun buildImpressionParams(ad: TTPAd?, ilrdData: TTPILRDData?): JSONObject = buildAdShowParams(ad)
        .put("revenue", ilrdData?.revenue)

    /**
     * The adType argument overwrites the base's adType key, because put replaces an existing
     * value. The network is always the default name here, since baseParams gets null.
     */
    fun reportShowFailure(adType: TTPAdType, error: String?, errorDetail: String?) =
        report(TTPEvents.AdEvents.AD_SHOW_FAILED, baseParams(null).put("adType", adType.name)
            .put("location", location).put("error", error).put("errorDetail", errorDetail))

    /**
     * The unit id and both floors are added last. Each null one is dropped, so an impression
     * without floors has no floor keys.
     */
    fun processIlrdData(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, minFloor: Double? = null, maxFloor: Double? = null) =
        report(TTPEvents.AdEvents.AD_IMPRESSION, buildImpressionParams(ad, ilrdData)
            .put("adUnitId", adUnitId).put("minFloor", minFloor).put("maxFloor", maxFloor))

    private fun report(name: String, params: JSONObject) {
        // The service is looked up on every call, so an analytics module registered after this
        // logger was built is still used.
        serviceMap.getService(Analytics::class.java)?.logEvent(2L, name, params, false, true)
            ?: Log.d("AdEventLogger", "$name: $params")
    }
}
