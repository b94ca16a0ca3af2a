package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Reusable dynamic rewarded ad unit state holder.
 *
 * Handles revenue tracking, tracker data collection, delegate callbacks,
 * breadcrumbs, MintegralROAS postback, and caching state management.
 *
 * Extends [TTPBaseRewardedAd] so loading goes through [processAdLoaded] and
 * the base load-failure handling.
 *
 * Lifecycle event callbacks (display, click, hide, revenue) are forwarded
 * to the optional [TTPDynamicRewardedAdUnitDelegate].
 */
abstract class TTPDynamicRewardedAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    val unitKey: String,
    amazonExtras: Pair<String, *>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicRewardedAdUnitDelegate?
) : TTPBaseRewardedAd(
    serviceMap = serviceMap,
    rewardedAdsListener = rewardedAdsListener,
    maxToAmazonMapper = amazonExtras
) {

    /**
     * Stays NaN until the first ad loads, so NaN means no loaded ad yet.
     */
    var loadedRevenue: Double = Double.NaN
    /**
     * Id of the tracked request still awaiting a response; set per load and cleared once that
     * response is reported.
     */
    var currentRowId: Long? = null
    var adUnitCpm: Double? = null

    protected fun resetCachingRetryAttempt() {
        setCachingRetryAttempt(0)
    }

    override fun getAdUnitId(): String {
        return unitKey
    }

    // ─── Abstract ──────────────────────────────────────────────────────

    abstract override fun startCaching()

    // ─── Ad Loaded Override ────────────────────────────────────────────

    override fun processAdLoaded(ad: MaxAd) {
        // Floor adjusted: tag RV_CACHED breadcrumb
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")

        // A successful load ends the retry sequence, so the next failure starts counting from
        // zero.
        setCachingRetryAttempt(0)
        loadedRevenue = ad.revenue

        setMAdNetwork(extractAdNetwork(ad))
        setMaxWaterfall(ad.waterfall)

        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")

        // MAX revenue is per impression, so ×1000 gives CPM: 0.0025 becomes 2.5. Skipped when no
        // request was tracked.
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(
                requestId = rowId,
                isSuccess = true,
                floorCpm = ad.revenue * 1000,
                adNetwork = getAdNetwork()
            )
        }
        // Cleared so a later callback cannot report a second response for the same request.
        currentRowId = null

        unitDelegate?.onUnitLoaded(this, ad)
    }

    // ─── Ad Callbacks — Forward to delegate ────────────────────────────

    override fun onAdDisplayedInternal(ad: MaxAd) {
        // Recorded at display time, taken from the ad that is actually shown.
        setMaxNetworkName(ad.networkName)
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitHidden(this, ad)
        // Clears the cached flag before re-caching, so the breadcrumb reads false until the next
        // ad loads.
        startCaching()
    }

    override fun onAdClosed() {
        /* No-op */
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
        // A failed display uses up the cached ad, so caching restarts just as it does after a
        // hide.
        startCaching()
    }

    override fun onRevenuePaidInternal(ad: MaxAd) {
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    // ─── User Rewarded Hook — Forward to delegate ─────────────────────

    override fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {
        unitDelegate?.onUnitRewardedUser(this, ad, reward)
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────

    /**
     * Disable this ad unit and cancel any pending caching.
     */
    override fun disable() {
        // Set before cancelling, so a floor callback arriving afterwards sees the flag and does
        // not load.
        setDisabled(true)
        cancelPendingCaching()
    }

    /**
     * Mark this ad unit for destruction.
     */
    override fun killObject() {
        // Only sets the flag; the caching callbacks and load paths check it and stop.
        setShouldBeKilled(true)
    }
}
