/*
 * Abstract base for interstitial units that load under one fixed unit key and report every MAX ad
 * event to a unitDelegate. Subclasses start loading through startCaching and may schedule retries
 * with cacheAdWithDelay, which backs off exponentially on the main looper and keeps at most one
 * pending retry. A successful load resets the backoff counter, stores revenue and closes the
 * collector row held in currentRowId. disable cancels any pending retry and blocks retries that
 * have not run yet. The inherited loadAd entry point throws.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import kotlin.math.pow

abstract class TTPDynamicInterstitialAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    val unitKey: String,
    amazonExtras: Pair<String, Any>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicInterstitialAdUnitDelegate?
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {

    override fun getAdUnitId(): String = unitKey
    override fun getEventsAdUnitId(): String = unitKey

    var currentRowId: Long? = null
    var adUnitCpm: Double? = null
    /**
     * NaN until the first successful load sets it from the ad's revenue.
     */
    var loadedRevenue: Double = Double.NaN
    var disabled = false

    private var retryRunnable: Runnable? = null
    private var cachingRetryAttempt = 0
    /**
     * Retries are posted to the main looper, so retry actions run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    protected fun resetCachingRetryAttempt() {
        cachingRetryAttempt = 0
    }

    protected fun cacheAdWithDelay(action: () -> Unit) {
        cachingRetryAttempt++
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt)).toLong()
        Log.d(getTag(), "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$unitKey")
        // Cancels any earlier pending retry, so only the newest action runs.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable {
            // Cleared before the action runs so that the action can schedule a fresh retry without
            // removing itself.
            retryRunnable = null
            // A unit disabled during the wait drops the retry.
            if (!disabled) {
                action()
            }
        }
        handler.postDelayed(retryRunnable!!, delaySeconds * 1000)
    }

    /** Each subclass must implement its own starting logic. */
    abstract fun startCaching()

    override fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        // Success resets the backoff, so the next failure waits 2s again.
        cachingRetryAttempt = 0
        loadedRevenue = ad.revenue
        setMAdNetwork(extractAdNetwork(ad))
        setMaxWaterfall(ad.waterfall)
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")

        // ---- track response ----
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(rowId, true, ad.revenue * 1_000.0, ad.networkName)
            // Clearing the row id ensures that the same request row is not answered twice.
            currentRowId = null
        }

        unitDelegate?.onUnitLoaded(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        unitDelegate?.onUnitHidden(this, ad)
    }

    override fun onAdDisplayedInternal(ad: MaxAd) {
        setMaxNetworkName(ad.networkName)
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
    }

    override fun onRevenuePaidInternal(ad: MaxAd) {
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    override fun disable() {
        disabled = true
        // Removing the pending runnable together with setting disabled stops further retries from
        // this unit.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
        cachingRetryAttempt = 0
    }

    /**
     * Dynamic units must be driven through startCaching. Calling this entry point is a hard error.
     */
    override fun loadAd(onLoadingFinished: (isPreloadCacheUsed: Boolean) -> Unit) {
        throw IllegalStateException("loadAd(onLoadingFinished) is not supported for dynamic units — use startCaching()")
    }
}
