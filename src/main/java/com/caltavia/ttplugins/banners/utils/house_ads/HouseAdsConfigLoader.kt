/*
 * Loads cached house ads config, preferring houseAds_new.json over houseAds.json, and refreshes
 * each listed app's installed flag.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import com.caltavia.ttplugins.banners.integration.InstalledAppChecker

internal class HouseAdsConfigLoader(
    private val cacheDir: String,
    private val isLocalApp: InstalledAppChecker
) {
    suspend fun load() {

        var fileObject = HouseAdsFileUtils.readFileAsJson(cacheDir, "houseAds_new.json")

        // A missing, empty, unreadable or invalid new file yields null, so loading falls back to
        // houseAds.json.
        if (fileObject == null) {
            fileObject = HouseAdsFileUtils.readFileAsJson(cacheDir, "houseAds.json")
        }

        if(fileObject != null) {
            HouseAdsFileUtils.updateInstallationStatus(fileObject, cacheDir, isLocalApp)
        }
    }
}
