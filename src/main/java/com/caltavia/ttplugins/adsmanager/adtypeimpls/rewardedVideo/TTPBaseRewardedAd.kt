/*
 * Wraps one MAX rewarded ad for a subclass, loading, showing and forwarding its callbacks much as
 * the interstitial base does. It also owns a main-thread retry timer. cacheAdWithDelay schedules
 * one delayed action at a time, with a delay that grows with cachingRetryAttempt. The disabled and
 * shouldBeKilled flags, set through their setters, stop a waiting action from running. A reward
 * reaches only the subclass hook and is not passed to the listener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.caltavia.ttplugins.adsmanager.adtypeimpls.MaxAdReports
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID
import kotlin.math.pow

/**
 * One MAX rewarded ad unit. The MAX callbacks run the template members that subclasses override,
 * then reach the listener as TTP events. Retries wait 2, 4, 8 … 64 s.
 */
abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener,
    private val maxToAmazonMapper: Pair<String, *>?
) : TTPAd, MaxRewardedAdListener, MaxAdRevenueListener {
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    /**
     * On the main looper, so delayed retries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var maxRewarded: MaxRewardedAd? = null
    private var mAdNetwork: String? = null
    private var maxNetworkName: String? = null
    private var maxWaterfall: MaxAdWaterfallInfo? = null
    /**
     * Rises by one for each cacheAdWithDelay call. It changes back only through
     * setCachingRetryAttempt.
     */
    private var cachingRetryAttempt = 0
    /**
     * The retry still waiting, if any, kept so it can be removed from the handler.
     */
    private var pendingCaching: Runnable? = null

    /**
     * Checked when a delayed retry fires rather than when it is scheduled.
     */
    var disabled: Boolean = false
        private set
    var shouldBeKilled: Boolean = false
        private set

    open val tag: String get() = "TTPBaseRewardedAd"

    abstract fun getAdUnitId(): String
    abstract fun startCaching()
    open fun disable() {}
    open fun killObject() {}
    open fun processAdLoaded(ad: MaxAd) {}
    open fun processAdLoadFailed(error: MaxError) {}
    open fun onAdDisplayedInternal(ad: MaxAd) {}
    open fun onAdClickedInternal(ad: MaxAd) {}
    open fun onAdHiddenInternal(ad: MaxAd) {}
    open fun onAdClosed() {}
    open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {}
    open fun onRevenuePaidInternal(ad: MaxAd) {}
    open fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {}

    fun setDisabled(value: Boolean) { disabled = value }
    fun setShouldBeKilled(value: Boolean) { shouldBeKilled = value }
    fun setCachingRetryAttempt(attempt: Int) { cachingRetryAttempt = attempt }
    override fun getAdNetwork(): String? = mAdNetwork
    fun setMAdNetwork(network: String?) { mAdNetwork = network }
    fun extractAdNetwork(ad: MaxAd): String? = ad.networkName
    fun setMaxWaterfall(waterfall: MaxAdWaterfallInfo?) { maxWaterfall = waterfall }
    fun setMaxNetworkName(name: String?) { maxNetworkName = name }

    fun sendAdLoadedBreadcrumb(ad: MaxAd, format: String) = MaxAdReports.adLoaded(ad, format, maxWaterfall)
    fun mintegralROASDataPostback(ad: MaxAd) = MaxAdReports.mintegralROASDataPostback(ad)

    /**
     * Runs the action after the next back-off delay; a new call replaces one still waiting.
     */
    fun cacheAdWithDelay(action: () -> Unit) {
        // The exponent is capped at 6. Attempt 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 or
        // any later attempt waits 64 s.
        cachingRetryAttempt++
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt)).toLong()
        Log.d(tag, "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s")
        // Removing the earlier runnable first keeps at most one retry queued.
        cancelPendingCaching()
        pendingCaching = Runnable {
            // Cleared before the action runs, so a cancel from inside the action finds nothing
            // stale to remove.
            pendingCaching = null
            if (!disabled && !shouldBeKilled) action()
        }.also { handler.postDelayed(it, delaySeconds * 1000) }
    }

    fun cancelPendingCaching() {
        // Nothing happens when no retry is waiting.
        pendingCaching?.let { handler.removeCallbacks(it) }
        pendingCaching = null
    }

    fun isReady(): Boolean = maxRewarded?.isReady == true

    /**
     * Loads an ad of the key's unit. A floor, when given, is the lowest CPM (USD) the request
     * accepts; without one the dashboard floor applies.
     */
    fun loadAdWithKey(key: String, isDynamic: Boolean, sessionId: String? = null, origCpm: Double? = null, maxFloor: Double? = null) {
        // Reuses the current object only when the key matches. Otherwise it destroys the old
        // object and attaches this instance to the new one.
        val ad = maxRewarded?.takeIf { it.adUnitId == key } ?: MaxRewardedAd(key, activity).also {
            maxRewarded?.destroy()
            it.setListener(this)
            it.setRevenueListener(this)
            maxRewarded = it
        }
        Log.d(tag, "loadAdWithKey: key=$key dynamic=$isDynamic session=$sessionId floor=$maxFloor")
        // An empty value when there is no floor keeps a reused object from keeping an earlier
        // floor.
        ad.setExtraParameter(MaxRewardedAd.FLOOR_PARAMETER, maxFloor?.toString() ?: "")
        // Unlike the interstitial, there is no per-call switch here; the mapper's parameter is set
        // whenever the mapper is non-null.
        maxToAmazonMapper?.let { ad.setExtraParameter(it.first, it.second.toString()) }
        // Each request gets a new UUID. sessionId and isDynamic are only logged.
        rewardedAdsListener.sendAdRequest(getAdUnitId(), UUID.randomUUID().toString(), origCpm, maxFloor)
        ad.loadAd()
    }

    fun showAd(location: String) {
        // Without an ad object, the listener gets a show failure with a null code.
        maxRewarded?.showAd(location) ?: rewardedAdsListener.onShowFailed(this, "no ad loaded", null)
    }

    override fun onAdLoaded(ad: MaxAd) {
        processAdLoaded(ad)
        rewardedAdsListener.onLoaded(this, ad.revenue, getAdUnitId(), true)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // The listener hears of the failure before the subclass hook runs.
        rewardedAdsListener.onFailedToLoad(this, error.message, error.code.toString(), true, false)
        processAdLoadFailed(error)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        onAdDisplayedInternal(ad)
        rewardedAdsListener.onShown(this)
    }

    override fun onAdClicked(ad: MaxAd) {
        onAdClickedInternal(ad)
        rewardedAdsListener.onClick(this)
    }

    override fun onAdHidden(ad: MaxAd) {
        onAdHiddenInternal(ad)
        // onAdClosed runs after the hidden hook and before the listener is told.
        onAdClosed()
        rewardedAdsListener.onClosed(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        onAdDisplayFailedInternal(ad, error)
        rewardedAdsListener.onShowFailed(this, error.message, error.code.toString())
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // The reward is not sent to rewardedAdsListener.
        onUserRewardedInternal(ad, reward)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        onRevenuePaidInternal(ad)
        // Revenue is forwarded as ILRD data made from the ad's revenue and unit id.
        rewardedAdsListener.onAdRevenuePaid(this, TTPILRDData(ad.revenue, ad.adUnitId))
    }
}
