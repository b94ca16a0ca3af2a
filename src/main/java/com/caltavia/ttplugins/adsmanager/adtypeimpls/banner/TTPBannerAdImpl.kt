/*
 * Wraps one MaxAdView that it creates, replaces and destroys, and turns the view's load and
 * revenue callbacks into InternalBannerListener calls. loadAd reuses the current view when its
 * unit matches the key, otherwise builds a new one and destroys the old one before loading.
 * destroyBanner drops the view, so the next loadAd builds a fresh one. The network of the latest
 * successful load is kept for getAdNetwork.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/**
 * One MAX banner: its view, the key it loads and the request id of its latest load. Its events go
 * to the listener set last, if any.
 */
class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAd, MaxAdListener, MaxAdRevenueListener {
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    private var listener: InternalBannerListener? = null
    /**
     * The request id is only written to the load log. A new id has to be set before loadAd for the
     * log to show it.
     */
    private var adRequestId: String? = null
    private var key: String? = null
    /**
     * Null until the first successful load, and kept after a failed load.
     */
    private var network: String? = null
    private var maxAdView: MaxAdView? = null

    fun setListener(listener: InternalBannerListener?) {
        this.listener = listener
    }

    fun setAdRequestId(adRequestId: String) {
        this.adRequestId = adRequestId
    }

    fun getKey(): String? = key

    fun loadAd(adKey: String?) {
        key = adKey
        // A view is reused only when its unit id equals the key, with a null key read as empty.
        // Otherwise the new view is wired to this object for both callbacks, and the old view is
        // destroyed before it is replaced. For example, key A then A reuses the view, while A then
        // B destroys A's view.
        val view = maxAdView?.takeIf { it.adUnitId == adKey.orEmpty() } ?: MaxAdView(adKey.orEmpty(), activity).also {
            maxAdView?.destroy()
            it.setListener(this)
            it.setRevenueListener(this)
            maxAdView = it
        }
        Log.d(TAG, "loadAd:: key=$adKey requestId=$adRequestId")
        view.loadAd()
    }

    fun destroyBanner() {
        maxAdView?.destroy()
        maxAdView = null
    }

    /** The adaptive banner size in pixels. */
    val adaptiveBannerSize: Size
        get() {
            // getAdaptiveSize is in dp, and multiplying by the density converts to pixels,
            // truncated by toInt. For example, 360×50 dp at density 2.75 gives 990×137 px.
            val dp = MaxAdView.getAdaptiveSize(activity)
            val density = activity.resources.displayMetrics.density
            return Size((dp.width * density).toInt(), (dp.height * density).toInt())
        }

    /**
     * Null before the first loadAd and after destroyBanner.
     */
    val adView: View? get() = maxAdView

    fun setBannerActive(active: Boolean) {
        // Does nothing when no view exists yet.
        if (active) maxAdView?.startAutoRefresh() else maxAdView?.stopAutoRefresh()
    }

    override fun getAdNetwork(): String? = network

    override fun onAdLoaded(ad: MaxAd) {
        // The network is stored before the listener runs, so getAdNetwork already returns it
        // inside that callback.
        network = ad.networkName
        listener?.onAdLoaded(ad.revenue)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        listener?.onAdFailedToLoad(error.message)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // The revenue report is built from MAX's revenue and ad unit id for this ad.
        listener?.onILRDDataReceived(TTPILRDData(ad.revenue, ad.adUnitId))
    }

    // A banner is displayed and hidden with its view; only its clicks are reported here.
    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdHidden(ad: MaxAd) {}
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    /**
     * Clicks are only logged and do not reach the banner listener.
     */
    override fun onAdClicked(ad: MaxAd) {
        Log.d(TAG, "onAdClicked:: key=$key")
    }

    private companion object {
        const val TAG = "TTPBannerAdImpl"
    }
}
