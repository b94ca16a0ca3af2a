package com.caltavia.ttplugins.banners.utils

import com.caltavia.ttplugins.banners.utils.interfaces.BannerConfigManager
import org.json.JSONObject

/**
 * The "banners" configuration, with the remote config's "banners" object over it: the MAX banner
 * key, the house-ads placement and server address (baseUrl), whether house ads are off and the
 * banner size ("standard", "leader" or "adaptive"). Also the app's cache folder and id, and the
 * no-ads purchase, which it tells its listener of.
 */
class BannersConfigManager : BannerConfigManager {
    class Config(
        val bannerKey: String,
        val placement: String,
        val baseUrl: String,
        val houseAdsDisabled: Boolean,
        val bannerSizeType: String
    )

    private var banners = JSONObject()
    var cacheDir = ""
    var appId = ""
    var remoteConfig: JSONObject? = null
    var noAdsListener: ((Boolean) -> Unit)? = null
    private var noAdsPurchased = false

    fun setConfig(bannersConfig: JSONObject, globalConfig: JSONObject) {
        banners = bannersConfig
    }

    fun setNoAdsPurchased(value: Boolean) {
        noAdsPurchased = value
        noAdsListener?.invoke(value)
    }

    fun isNoAdsPurchased(): Boolean = noAdsPurchased

    val config: Config
        get() {
            val remote = remoteConfig?.optJSONObject("banners")
            fun value(name: String): Any? = remote?.opt(name) ?: banners.opt(name)
            return Config(
                bannerKey = value("bannerKey") as? String ?: "",
                placement = value("placement") as? String ?: "",
                baseUrl = value("baseUrl") as? String ?: "",
                houseAdsDisabled = value("houseAdsDisabled") as? Boolean ?: false,
                bannerSizeType = value("bannerSizeType") as? String ?: "standard"
            )
        }
}
