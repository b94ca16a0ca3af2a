/*
 * Wraps one MAX interstitial for a subclass. loadAdWithKey creates or reuses the MaxInterstitialAd
 * for a key, sets its floor and optional Amazon parameter, reports the request and starts the
 * load. MAX then calls back into this object, which is registered as both ad listener and revenue
 * listener. Each callback runs the matching open hook and then informs interstitialListener,
 * except load failure, where the listener hears first. isReady and showAd act on the object
 * created by the last loadAdWithKey.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.caltavia.ttplugins.adsmanager.adtypeimpls.MaxAdReports
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import java.util.UUID

/**
 * One MAX interstitial ad unit. The MAX callbacks run the template members that subclasses
 * override, then reach the listener as TTP events.
 */
abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any>?
) : TTPAd, MaxAdListener, MaxAdRevenueListener {
    /**
     * Read once at construction from TTPAppInfo and used to build every MaxInterstitialAd.
     */
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    /**
     * Holds at most one MAX ad object, which is replaced when a different key is loaded.
     */
    private var maxInterstitial: MaxInterstitialAd? = null
    private var mAdNetwork: String? = null
    private var maxNetworkName: String? = null
    private var maxWaterfall: MaxAdWaterfallInfo? = null

    abstract fun getAdUnitId(): String
    /**
     * This id goes to the listener for requests and loads, so a subclass can report under an id
     * other than the one it loads.
     */
    open fun getEventsAdUnitId(): String = getAdUnitId()
    open fun getTag(): String = "TTPBaseInterstitialAd"
    abstract fun loadAd(onLoadingFinished: (isPreloadCacheUsed: Boolean) -> Unit)
    open fun disable() {}
    open fun processAdLoaded(ad: MaxAd) {}
    open fun processAdLoadFailed(error: MaxError) {}
    open fun onAdHiddenInternal(ad: MaxAd) {}
    open fun onAdDisplayedInternal(ad: MaxAd) {}
    open fun onAdClickedInternal(ad: MaxAd) {}
    open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {}
    open fun onRevenuePaidInternal(ad: MaxAd) {}

    /**
     * Whatever setMAdNetwork stored last, or null before any call.
     */
    override fun getAdNetwork(): String? = mAdNetwork
    fun setMAdNetwork(network: String?) { mAdNetwork = network }
    fun extractAdNetwork(ad: MaxAd): String? = ad.networkName
    /**
     * The stored waterfall is passed along with each load breadcrumb.
     */
    fun setMaxWaterfall(waterfall: MaxAdWaterfallInfo?) { maxWaterfall = waterfall }
    fun setMaxNetworkName(name: String?) { maxNetworkName = name }

    fun sendAdLoadedBreadcrumb(ad: MaxAd, format: String) = MaxAdReports.adLoaded(ad, format, maxWaterfall)
    fun mintegralROASDataPostback(ad: MaxAd) = MaxAdReports.mintegralROASDataPostback(ad)

    /**
     * False while no ad object exists yet.
     */
    fun isReady(): Boolean = maxInterstitial?.isReady == true

    /**
     * Loads an ad of the key's unit. A floor, when given, is the lowest CPM (USD) the request
     * accepts; without one the dashboard floor applies.
     */
    fun loadAdWithKey(
        key: String,
        disableAmazon: Boolean,
        customCacheTimeOut: Long? = null,
        overriddenFloorPrice: Double? = null,
        srFloorPrice: Double? = null
    ) {
        // The current object is reused only when its unit id equals the key. Otherwise a new one
        // is built, the old one is destroyed and this instance is attached as its listeners. For
        // example, loading "A" twice reuses one object, and then loading "B" destroys A's object.
        val ad = maxInterstitial?.takeIf { it.adUnitId == key } ?: MaxInterstitialAd(key, activity).also {
            maxInterstitial?.destroy()
            it.setListener(this)
            it.setRevenueListener(this)
            maxInterstitial = it
        }
        Log.d(getTag(), "loadAdWithKey: key=$key floor=$overriddenFloorPrice cacheTimeOut=$customCacheTimeOut")
        // An empty value is set when there is no floor, so a floor from an earlier request on a
        // reused object does not carry over.
        ad.setExtraParameter(MaxInterstitialAd.FLOOR_PARAMETER, overriddenFloorPrice?.toString() ?: "")
        // The Amazon parameter is added only when extras exist and the caller does not disable it.
        // Its value is sent as the result of toString.
        if (!disableAmazon && amazonExtras != null) {
            ad.setExtraParameter(amazonExtras.first, amazonExtras.second.toString())
        }
        // Each request gets a fresh random UUID as its id. srFloorPrice is only reported here and
        // is never set on the ad.
        interstitialListener.sendAdRequest(getEventsAdUnitId(), UUID.randomUUID().toString(), overriddenFloorPrice, srFloorPrice)
        ad.loadAd()
    }

    fun showAd(location: String) {
        // With no ad object, MAX is not called and the listener gets a show failure with a null
        // code.
        maxInterstitial?.showAd(location) ?: interstitialListener.onShowFailed(this, "no ad loaded", null)
    }

    override fun onAdLoaded(ad: MaxAd) {
        // The hook runs before the listener, so subclass state is updated by the time the listener
        // sees the load.
        processAdLoaded(ad)
        interstitialListener.onLoaded(this, ad.revenue, getEventsAdUnitId(), true)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Unlike the other callbacks, the listener is told before the subclass hook runs.
        interstitialListener.onFailedToLoad(this, error.message, error.code.toString(), true)
        processAdLoadFailed(error)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        onAdDisplayedInternal(ad)
        interstitialListener.onShown(this)
    }

    override fun onAdHidden(ad: MaxAd) {
        onAdHiddenInternal(ad)
        interstitialListener.onClosed(this)
    }

    override fun onAdClicked(ad: MaxAd) {
        onAdClickedInternal(ad)
        interstitialListener.onClick(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        onAdDisplayFailedInternal(ad, error)
        interstitialListener.onShowFailed(this, error.message, error.code.toString())
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        onRevenuePaidInternal(ad)
        // Revenue is forwarded as ILRD data built from the ad's revenue and unit id.
        interstitialListener.onAdRevenuePaid(this, TTPILRDData(ad.revenue, ad.adUnitId))
    }
}
