/*
 * Shows house ads (the app's own promotional banners) in a web view as one banner source, and
 * reports load results to a BannerListener. Construction registers with Elephant, builds the
 * shared houseads path under cacheDir and starts an IO coroutine. That coroutine unzips the
 * packaged ads, marks the source initialized, runs any load requested meanwhile, then downloads
 * the placement's configuration and swaps it in. loadBanner works out the banner size, loads the
 * web view and reports success. The display callbacks destroy the view when it is hidden and
 * reload it when it is shown again, and trackImpression logs adShow and calls the impression URL.
 */
package com.caltavia.ttplugins.banners.integration

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.View
import com.caltavia.ttplugins.banners.control.BannerListener
import com.caltavia.ttplugins.banners.integration.interfaces.BannerSource
import com.caltavia.ttplugins.banners.utils.BannerSizeUtils
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.house_ads.HouseBannersWebView
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsFileUtils
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsFileUtils.exceptionHandler
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsFileUtils.unzipHouseAds
import com.caltavia.ttplugins.banners.utils.house_ads.updateInstallationStatusForHouseAdsConfiguration
import com.caltavia.ttplugins.banners.utils.interfaces.BannerConfigManager
import com.caltavia.ttplugins.core.common.TTPAppLauncher
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Elephant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

internal class HouseBannersSource(
    private val elephant: Elephant,
    val httpConnectorFactory: TTPHttpConnectorFactory,
    val activity: Activity?,
    private val analytics: Analytics?,
    val configManager: BannerConfigManager,
    private val defaultSizeProvider: (() -> Size?)?,
    private val listener: BannerListener,
) :
    BannerSource, Elephant.Listener {
    /**
     * Stays null when no Activity is given; getView then returns null and every loadHouseAds call
     * is skipped.
     */
    private var webViewHolder: HouseBannersWebView? = null
    private var ready = true
    private var hasFailed = false
    private var sessionIndex = 0L
    private var isHidden = false
    private var initialized = false
    /**
     * Set by loadBanner when a load arrives before unzipping is done; the init coroutine reads it
     * and clears it.
     */
    private var pendingLoad = false
    /**
     * Stored in pixels, and stays 0x0 until the first load that gets past the checks in
     * loadBanner.
     */
    private var bannerSize = Size(0, 0)
    /**
     * Guards initialized and pendingLoad together, so a load request cannot slip in between the
     * check and the flag being set.
     */
    private val lock = Any()
    var cacheDir = ""

    init {
        elephant.addListener(this)
        // The houseads folder under the app's cache folder. The web view, installation-status
        // updates and the config fetch all use this same path.
        cacheDir = "${(configManager as BannersConfigManager).cacheDir}/ttp/houseads"
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            Log.d(TAG, "init:: start unzipping house ads")
            unzipHouseAds((configManager as BannersConfigManager).cacheDir, activity)
            Log.d(TAG, "init:: finished unzipping house ads")
            // A load requested before unzipping finished is run now
            val shouldLoad = synchronized(lock) {
                initialized = true
                val shouldLoad = pendingLoad
                pendingLoad = false
                shouldLoad
            }
            // The deferred load runs here on the IO dispatcher, not on the thread that first asked
            // for it.
            if (shouldLoad) {
                loadBanner()
            }
            // The placement's list from the house-ads server goes live once it differs.
            fetchHouseAdsConfigAction(this@HouseBannersSource, (configManager as BannersConfigManager).appId)
            // Runs only after the suspending fetch returns, so the swap sees whatever the fetch
            // wrote into cacheDir.
            HouseAdsFileUtils.swapNewJson(cacheDir)
        }
        // The web view is built right away in the constructor, while unzipping may still be
        // running in the background.
        if (activity != null) {
            webViewHolder =
                HouseBannersWebView(
                    ctx = activity,
                    bannerFilesDir = cacheDir,
                    listener = this
                )
        }
    }

    override fun getSize(): Size {
        return bannerSize
    }

    /**
     * While isHidden is true, loadBanner and trackImpression return early.
     */
    override fun onCeasedBeingDisplayedSource() {
        Log.d(TAG, "onCeasedBeingDisplayedSource::")
        webViewHolder?.destroy()
        isHidden = true
    }

    override fun getView(): View? {
        return webViewHolder?.webView
    }

    /**
     * Reloads only if the source was hidden before, so a first display does not start a load.
     */
    override fun onBecameDisplayedSource() {
        Log.d(TAG, "onBecameDisplayedSource::")
        if (isHidden) {
            isHidden = false
            loadBanner()
        }
    }

    fun loadBanner() {
        Log.d(TAG, "loadHouseBannerInWebView")
        // Returns without calling the listener, so no result is reported for these cases.
        if (!ready || hasFailed || isHidden) {
            return
        }

        // Checked before the initialization gate, so the failure is reported even if unzipping has
        // not finished.
        if ((configManager as BannersConfigManager).config.houseAdsDisabled) {
            Log.d(
                TAG,
                "loadHouseBannerInWebView:: house ads disabled, notify failure"
            )
            listener.onLoadResult(isSuccess = false)
            return
        }

        // If unzipping has not finished, the request is only recorded and the init coroutine
        // carries it out later.
        val canLoad = synchronized(lock) {
            if (initialized) {
                true
            } else {
                pendingLoad = true
                false
            }
        }
        if (!canLoad) {
            return
        }

        // A provided size is treated as pixels and divided by density to get dp. Example: 640x100
        // at density 2 gives widthDp 320 and heightDp 50.
        val defaultSize = defaultSizeProvider?.invoke()

        if (defaultSize != null) {
            bannerSize = defaultSize
            val scale = activity?.resources?.displayMetrics?.density ?: 1f
            webViewHolder?.loadHouseAds(
                widthDp = (defaultSize.width / scale).toInt(),
                heightDp = (defaultSize.height / scale).toInt(),
                advertisingId = TTPUtils.getAdvertisingId().orEmpty(),
            )
        } else {
            // calculateSize gives dp values, which go to the web view unchanged; only bannerSize
            // is converted to pixels. Example: 320 dp at density 3 stores 960 px.
            val bannerDimensions =
                BannerSizeUtils.calculateSize(
                    activity,
                    (configManager as BannersConfigManager).config.bannerSizeType
                )
            bannerSize = Size(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    bannerDimensions.first.toFloat(),
                    DisplayMetrics().apply {
                        setTo(activity?.resources?.displayMetrics ?: DisplayMetrics())
                    }).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    bannerDimensions.second.toFloat(),
                    DisplayMetrics().apply {
                        setTo(activity?.resources?.displayMetrics ?: DisplayMetrics())
                    }
                ).toInt()
            )

            webViewHolder?.loadHouseAds(
                widthDp = bannerDimensions.first,
                heightDp = bannerDimensions.second,
                advertisingId = TTPUtils.getAdvertisingId().orEmpty()
            )
        }

        // Success is reported as soon as the load is requested, without waiting for the web view
        // to finish rendering.
        listener.onLoadResult(isSuccess = true)
    }

    /**
     * Rewrites the installation status in the cached configuration whenever Elephant reports that
     * installed apps have changed.
     */
    override fun onInstalledAppsUpdated() {
        updateInstallationStatusForHouseAdsConfiguration(
            cacheDir,
            isLocalApp = InstalledAppChecker(this)
        )
    }

    /**
     * The store name is fixed as "google" both in the log and in the launcher call.
     */
    fun openStore(appId: String?, link: String?) {
        Log.d(TAG, "onClick:: store = ${"google"}, appId = $appId, link = $link")
        TTPAppLauncher().OpenAppImpl("google", appId, link, activity)
    }

    fun trackImpression(impressionUrl: String?, appId: String?) {
        Log.d(TAG, "onShow:: impressionUrl = $impressionUrl, appId = $appId")
        // Uses the same guard as loadBanner, so nothing is logged while the source is hidden.
        if (!ready || hasFailed || isHidden) {
            return
        }
        // If building the parameters fails, adShow is still logged with an empty JSONObject.
        val eventParameters: JSONObject? = try {
            val adShowEventParameters = JSONObject()
            adShowEventParameters.put("adType", "BANNERS")
            adShowEventParameters.put(
                "adProvider",
                "HouseAds"
            )
            adShowEventParameters.put("location", "NA")
            adShowEventParameters.put("sessionIndex", sessionIndex)
            adShowEventParameters.put(
                "mediation_instance_id",
                "NA"
            )
            adShowEventParameters.put(
                "mediation_group_name",
                "NA"
            )
            adShowEventParameters.put(
                "mediation_ab_test",
                "NA"
            )
            adShowEventParameters.put(
                "mediation_ab_variant",
                "NA"
            )
            adShowEventParameters.put("inHouse", 1)
            adShowEventParameters.put("ilrd_publisher_revenue", 0)
            adShowEventParameters
        } catch (e: JSONException) {
            Log.e(TAG, "getAdShowEventParameters:: failed to create params for adShow event", e)
            null
        }
        analytics?.logEvent(
            2L,
            "adShow",
            eventParameters ?: JSONObject(),
            false,
            true
        )

        // The impression request is sent on IO without waiting for it, and its result is not used.
        if (impressionUrl != null) {
            CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
                TTPUtils.performRequest(httpConnectorFactory, impressionUrl, null)
            }
        }
    }

    companion object {
        private const val TAG = "HouseBannersSource"
    }
}
