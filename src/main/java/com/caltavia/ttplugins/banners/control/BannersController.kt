/*
 * Keeps a bottom-anchored FrameLayout and fills it from the MAX banner manager or the house
 * source. showingHouse records which source is shown. Every view change is posted to the main
 * thread. MAX requests start on the first SHOW, or wait for mediation initialization. A MAX load
 * failure switches to the house banner, whose own load result reaches onLoadResult. A later MAX
 * load switches back. A no-ads purchase stops requesting through the config manager's listener.
 */
package com.caltavia.ttplugins.banners.control

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.caltavia.ttplugins.banners.control.interfaces.BannerControl
import com.caltavia.ttplugins.banners.control.interfaces.BannerLifecycleEvent
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityAction
import com.caltavia.ttplugins.banners.integration.HouseBannersSource
import com.caltavia.ttplugins.banners.interfaces.BannerAdApi
import com.caltavia.ttplugins.banners.interfaces.BannerCallbacks
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.enums.TTPEvents
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.Elephant
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import org.json.JSONObject

/**
 * Shows one banner at the bottom of the activity: the MAX banner while it loads, else a house
 * banner. It is visible while Unity has asked to show banners, no source has asked to hide them
 * and no-ads was not bought. The shown banner's height and revenue go to the listeners.
 */
class BannersController(
    elephant: Elephant,
    httpConnectorFactory: TTPHttpConnectorFactory,
    private val activity: Activity,
    private val analytics: Analytics?,
    private val adProvider: TTPAdProvider,
    private val configManager: BannersConfigManager
) : BannerControl, TTPBannerAdsListener, BannerListener, TTPMediationListener {
    /**
     * Receives height changes and impression revenue JSON.
     */
    var listener: BannerCallbacks? = null
    /**
     * When set, its height is reported in place of the computed one.
     */
    var secondaryListener: BannerAdApi? = null
    val adSizeProvider = AdSizeProvider()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created with this controller as the banner listener, so MAX load results and revenue come
     * back here.
     */
    private val bannerManager = adProvider.createBannerManager(this)
    /**
     * Given the MAX adaptive size lazily, and this controller as the BannerListener that receives
     * its load results.
     */
    private val houseSource = HouseBannersSource(
        elephant, httpConnectorFactory, activity, analytics, configManager,
        { bannerManager.getAdaptiveBannerSize() }, this
    )
    private val container = FrameLayout(activity)
    /**
     * Names of the sources currently asking to hide banners. A set, so repeated HIDE calls from
     * one source are undone by a single SHOW from that source.
     */
    private val hideRequests = mutableSetOf<String>()
    private var unityVisible = false
    /**
     * True from the first accepted SHOW until no-ads stops banners. HIDE does not reset it.
     */
    private var requesting = false
    private var showingHouse = false
    /**
     * The first MAX failure loads the house banner. Later failures only re-show it.
     */
    private var houseDisplayedBefore = false

    inner class AdSizeProvider {
        /** The shown banner's height in pixels. */
        fun calculateHeight(): Int =
            if (showingHouse) houseSource.getSize().height else bannerManager.getAdaptiveBannerSize().height
    }

    init {
        // A purchase stops banners. A false value is ignored.
        configManager.noAdsListener = { noAds -> if (noAds) stopBanners() }
        // Posted so the container is added on the main thread, starting hidden at the bottom with
        // full width.
        handler.post {
            container.visibility = View.GONE
            activity.addContentView(
                container,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            )
        }
    }

    /** SHOW is refused once no-ads was bought. */
    fun applyVisibility(action: BannerVisibilityAction): Boolean {
        if (action == BannerVisibilityAction.SHOW) {
            if (configManager.isNoAdsPurchased()) return false
            unityVisible = true
            // The guard keeps repeated SHOW calls from resetting the key or restarting requests.
            if (!requesting) {
                requesting = true
                bannerManager.setAdKey(configManager.config.bannerKey)
                // MAX banners load once the mediation is initialized; until then onMediationInit waits.
                if (adProvider.isMediationInitiated()) bannerManager.startRequesting() else adProvider.register(this)
            }
        } else {
            // HIDE only clears the Unity flag and leaves requesting running.
            unityVisible = false
        }
        updateVisibility()
        return true
    }

    override fun onMediationInit() {
        // Skipped if no-ads stopped banners before mediation finished.
        if (requesting) bannerManager.startRequesting()
    }

    fun onLifecycleEvent(event: BannerLifecycleEvent, sessionNumber: Long) {
        Log.d(TAG, "onLifecycleEvent:: $event session=$sessionNumber")
        when (event) {
            BannerLifecycleEvent.PAUSE -> bannerManager.notifyBannerActive(false)
            BannerLifecycleEvent.RESUME -> bannerManager.notifyBannerActive(true)
            // A new session shows the house banner afresh.
            BannerLifecycleEvent.NEW_SESSION -> if (showingHouse) houseSource.loadBanner()
        }
    }

    /** Each source that asked to hide banners keeps them hidden until it asks to show them. */
    fun requestAction(action: Banners.Action, actionSource: String) {
        // Any action other than HIDE removes the source. For example, HIDE from "a", HIDE from "b"
        // and SHOW from "a" still leave banners hidden until "b" shows.
        if (action == Banners.Action.HIDE) hideRequests.add(actionSource) else hideRequests.remove(actionSource)
        updateVisibility()
    }

    private fun stopBanners() {
        // Cleared first so that later MAX failures no longer bring up the house banner.
        requesting = false
        bannerManager.stopRequesting()
        if (showingHouse) houseSource.onCeasedBeingDisplayedSource()
        updateVisibility()
    }

    private fun updateVisibility() {
        // All three conditions must hold. For example, SHOW from Unity with a single pending hide
        // request keeps the container gone.
        val visible = unityVisible && hideRequests.isEmpty() && !configManager.isNoAdsPurchased()
        handler.post { container.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    private fun display(view: View?) {
        handler.post {
            // A null view leaves the container empty, though the height is still reported.
            container.removeAllViews()
            view?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                // The height depends on showingHouse, so callers set that flag before calling
                // display.
                container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adSizeProvider.calculateHeight()))
            }
            listener?.onHeightChange(secondaryListener?.getAdHeight() ?: adSizeProvider.calculateHeight())
        }
    }

    override fun onAdLoaded(banner: TTPAd, revenue: Double?) {
        // The house source is told it is no longer shown, and the flag flips before display so the
        // MAX size is used.
        if (showingHouse) houseSource.onCeasedBeingDisplayedSource()
        showingHouse = false
        display(bannerManager.getCurrentAdView())
    }

    /** A MAX banner that fails gives way to a house banner. */
    override fun onAdFailedToLoad(banner: TTPAd, message: String) {
        Log.d(TAG, "onAdFailedToLoad:: $message")
        // A failure is ignored while the house banner is already up or after requesting stopped.
        if (showingHouse || !requesting) return
        showingHouse = true
        if (houseDisplayedBefore) houseSource.onBecameDisplayedSource() else houseSource.loadBanner()
        houseDisplayedBefore = true
    }

    override fun onLoadResult(isSuccess: Boolean) {
        Log.d(TAG, "onLoadResult:: house banner success=$isSuccess")
        // A house result is dropped if a MAX banner took over in the meantime.
        if (isSuccess && showingHouse) display(houseSource.getView())
    }

    override fun onILRDData(banner: TTPAd, data: TTPILRDData) {
        // Currency is always USD, and the network comes from the banner's adNetwork.
        listener?.onIlrd(JSONObject().put("adType", "BANNERS").put("network", banner.adNetwork)
            .put("adUnitId", data.adUnitId).put("revenue", data.revenue).put("currency", "USD"))
    }

    override fun sendAdRequestEvent(adKey: String?, adRequestId: String) {
        val params = JSONObject().put("adUnitId", adKey).put("adRequestId", adRequestId)
        // When analytics is null, the event goes to logcat instead.
        analytics?.logEvent(2L, TTPEvents.Banners.AD_REQUEST, params, false, true)
            ?: Log.d(TAG, "${TTPEvents.Banners.AD_REQUEST}: $params")
    }

    private companion object {
        const val TAG = "BannersController"
    }
}
