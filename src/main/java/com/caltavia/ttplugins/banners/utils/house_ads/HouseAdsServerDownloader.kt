/*
 * Fetches the house ads config from the server through the connector and parses it as JSON. Any
 * failure, whether no response or malformed JSON, is logged and returns null instead of throwing.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import org.json.JSONException
import org.json.JSONObject

internal class HouseAdsServerDownloader(
    private val connector: HttpConnector,
    private val url: StringBuilder
) {
    suspend fun download(): JSONObject? {
        // The mutable URL builder is read at call time, so edits made to it before download are
        // used.
        val response = connector.startDownload(
            url.toString()
        )

        if (response == null) {
            Log.e(
                "HouseAdsServerUtils",
                "downloadConfig: failed to download house ads configuration from server, url:${this.url}"
            )
            return null
        }

        val jsonObject = try {
            JSONObject(response)
        } catch (exception: JSONException) {
            Log.e("HouseAdsServerUtils", "downloadConfig: failed to parse json", exception)
            null
        }

        // Null here means parsing failed, and the JSONException was already logged above.
        if (jsonObject == null) {
            Log.e(
                "HouseAdsServerUtils",
                "downloadConfig: failed to parse house ads configuration from server"
            )
            return null
        }

        return jsonObject
    }
}
