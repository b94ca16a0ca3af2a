package com.caltavia.ttplugins.banners.integration

import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.house_ads.loadHouseAdsConfigurationFromServer

/**
 * Downloads this placement's house-ads configuration into the same cacheDir the web view reads,
 * checking installed apps through InstalledAppChecker.
 */
internal suspend fun fetchHouseAdsConfigAction(
    houseBannersSource: HouseBannersSource,
    appId: String
) {
    loadHouseAdsConfigurationFromServer(
        httpConnectorFactory = houseBannersSource.httpConnectorFactory,
        placement = (houseBannersSource.configManager as BannersConfigManager).config.placement,
        appId = appId,
        baseUrl = (houseBannersSource.configManager as BannersConfigManager).config.baseUrl,
        dir = houseBannersSource.cacheDir,
        isAppInstalled = InstalledAppChecker(houseBannersSource)
    )
}
