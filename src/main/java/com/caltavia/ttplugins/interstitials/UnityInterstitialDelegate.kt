/*
 * Forwards interstitial revenue to the Unity game as a JSON message.
 */
package com.caltavia.ttplugins.interstitials

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/** What reaches Unity of interstitials. */
class UnityInterstitialDelegate(val unityMessenger: TTPUnityMessenger) {
    /**
     * Sends {"revenue": value} as a string to Unity's OnInterstitialRevenueReceived method.
     */
    fun sendAdRevenue(revenue: Double) =
        unityMessenger.unitySendMessage("OnInterstitialRevenueReceived", JSONObject().put("revenue", revenue).toString())
}
