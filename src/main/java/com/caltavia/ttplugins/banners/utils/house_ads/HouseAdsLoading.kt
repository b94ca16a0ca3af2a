package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.banners.integration.InstalledAppChecker
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The house-ads configuration at the URL, or null when it can't be had. */
internal suspend fun fetchHouseAds(connector: HttpConnector, url: StringBuilder): JSONObject? =
    HouseAdsServerDownloader(connector, url).download()

/** Fetches the placement's house ads from the server at baseUrl into dir (see HouseAdsServerConfigLoader). */
internal suspend fun loadHouseAdsConfigurationFromServer(
    httpConnectorFactory: TTPHttpConnectorFactory,
    placement: String,
    appId: String,
    baseUrl: String,
    dir: String,
    isAppInstalled: InstalledAppChecker
) {
    Log.d("HouseAdsServerUtils", "loadHouseAdsConfigurationFromServer:: appId=$appId placement=$placement")
    HouseAdsServerConfigLoader(httpConnectorFactory, placement, baseUrl, dir, isAppInstalled).loadConfig()
}

/** Marks, in the background, which of the configuration's apps are installed now. */
internal fun updateInstallationStatusForHouseAdsConfiguration(cacheDir: String, isLocalApp: InstalledAppChecker) {
    CoroutineScope(Dispatchers.IO + HouseAdsFileUtils.exceptionHandler).launch {
        HouseAdsConfigLoader(cacheDir, isLocalApp).load()
    }
}
