/*
 * Fetches the house-ads list for one placement from the server, downloads each listed app's
 * thumbnail into configDir, and builds a new apps array from the entries whose thumbnails are
 * present locally. That array, plus the server's timeToDisplay when it sent one, replaces the
 * matching fields in the houseAds.json already stored in configDir. The merged result is written
 * to houseAds_new.json only when it differs from what was read. The network fetch runs on the IO
 * dispatcher, and a null fetch result ends the load with no change.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.banners.integration.InstalledAppChecker
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class HouseAdsServerConfigLoader(
    private val connectorFactory: TTPHttpConnectorFactory,
    private val placement: String,
    private val baseUrl: String,
    private val configDir: String,
    private val bundleIdChecker: InstalledAppChecker,
) {

    suspend fun loadConfig() {
        val httpConnector = connectorFactory.createHttpConnector()
        // The URL is baseUrl, then "/houseads/google/", then placement; for example, placement
        // "banner" gives a path ending in "/houseads/google/banner".
        val url = StringBuilder()
            .append(baseUrl)
            .append("/houseads/google/")
            .append(placement)

        val json = withContext(Dispatchers.IO) {
            fetchHouseAds(httpConnector, url)
        } ?: return

        val jsonArray = json.optJSONArray("apps")
        // -1 marks that the server sent no timeToDisplay, so the stored value is kept (checked
        // further down).
        val timeToDisplay = json.optInt("timeToDisplay", -1)
        if (jsonArray == null) {
            Log.d(TAG, "loadHouseAdsConfigurationFromServer:: failed to parse configuration house ads from server")
            return
        }

        // A JSONException from any entry, such as a missing bundleId or thumbnail, abandons the
        // whole load rather than skipping just that entry.
        val downloadedApps: JSONArray = try {
            JSONArray().also { downloaded ->
                for (i in 0 until jsonArray.length()) {
                    val entry = jsonArray.getJSONObject(i)
                    val thumbnailUrl = entry.getString("thumbnail")

                    // Entries whose thumbnail cannot be fetched are skipped, so the result may
                    // list fewer apps than the server did.
                    if (!HouseAdsUtils.downloadThumbnailIfMissing(httpConnector, thumbnailUrl, configDir)) continue

                    val appId = entry.getString("bundleId")
                    val isInstalled = bundleIdChecker(appId)

                    downloaded.put(
                        HouseAdsUtils.buildAppEntry(entry, isInstalled, thumbnailUrl)
                    )
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
            return
        }

        // An empty server list, or one where every thumbnail failed, leaves the stored
        // configuration untouched.
        if (downloadedApps.length() <= 0) {
            Log.d(TAG, "loadHouseAdsConfigurationFromServer:: failed to download all images")
            return
        }

        // With no readable houseAds.json there is nothing to merge into, so nothing is written.
        val existingConfigJson = HouseAdsFileUtils.readFileAsJson(
            configDir,
            "houseAds.json"
        ) ?: return

        try {
            // Serialising and reparsing gives a separate copy, so the comparison below still sees
            // the values from before the edits.
            val oldJson = JSONObject(existingConfigJson.toString())

            // make the new configuration
            existingConfigJson.remove("apps")
            existingConfigJson.put("apps", downloadedApps)
            // add timeToDisplay from server
            if (timeToDisplay != -1) {
                existingConfigJson.remove("timeToDisplay")
                existingConfigJson.put("timeToDisplay", timeToDisplay)
            }

            // if the old and new not equal - create new configuration
            if (!TTPUtils.compareJsons(oldJson, existingConfigJson)) {
                // The new configuration goes to a separate file; houseAds.json itself is not
                // modified here.
                val newFile = File("$configDir/houseAds_new.json")
                newFile.delete()
                try {
                    newFile.writeText(existingConfigJson.toString())
                } catch (e: IOException) {
                    // Write failures are logged and reported as non-fatal and are not rethrown to
                    // the caller.
                    Log.e(TAG, "loadHouseAdsConfigurationFromServer: failed to write config file", e)
                    TTPBreadCrumbs.reportNonFatalException(e)
                }
            }

        } catch (e: JSONException) {
            Log.e(TAG, "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
        }
    }

    private companion object {
        const val TAG = "HouseAdsServerUtils"
    }
}
