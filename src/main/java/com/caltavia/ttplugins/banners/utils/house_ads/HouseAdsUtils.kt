/*
 * Helpers used by the loader: one converts a server app entry into the stored form, and the other
 * makes sure the entry's thumbnail file exists in configDir. Both take the local file name as the
 * text after the last '/' of the thumbnail URL. That way the stored thumbnail field names the same
 * file the download check looks for.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import java.io.File
import org.json.JSONObject

internal object HouseAdsUtils {

    private const val TAG = "HouseAdsServerUtils"

    /**
     * The four getString fields are required and throw JSONException when absent. The three
     * optional fields are copied only when present.
     */
    fun buildAppEntry(appJson: JSONObject, installed: Boolean, thumbnailUrl: String): JSONObject = JSONObject().apply {
        put("bundleId", appJson.getString("bundleId"))
        put("installed", installed)
        // For example, ".../img/app1.png" is stored as "app1.png". A URL with no '/' gives
        // lastIndexOf -1, so the whole string is kept.
        put("thumbnail", thumbnailUrl.substring(thumbnailUrl.lastIndexOf('/') + 1))
        put("appUrl", appJson.getString("appUrl"))
        put("applicationId", appJson.getString("applicationId"))
        put("applicationName", appJson.getString("applicationName"))
        if (appJson.has("impressionUrl")) {
            put("impressionUrl", appJson.getString("impressionUrl"))
        }
        if (appJson.has("store")) {
            put("store", appJson.getString("store"))
        }
        if (appJson.has("applicationText")) {
            put("applicationText", appJson.getString("applicationText"))
        }
    }

    fun downloadThumbnailIfMissing(httpConnector: HttpConnector, thumbnailUrl: String, configDir: String): Boolean {
        val thumbnailName = thumbnailUrl.substring(thumbnailUrl.lastIndexOf('/') + 1)
        val file = "$configDir/$thumbnailName"

        // if the file not exist - download it.
        // if we failed to download/save the thumbnail - return false
        if (!File(file).exists()) {
            // An existing file is reused without downloading, so a changed image published under
            // the same name is not fetched again.
            val downloaded = httpConnector.startDownload(thumbnailUrl, configDir)
            if (!downloaded) {
                Log.e(
                    TAG,
                    "downloadConfig: failed to download thumbnail $thumbnailUrl"
                )
                return false
            }
        }

        return true
    }
}
