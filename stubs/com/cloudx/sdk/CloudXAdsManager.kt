package com.cloudx.sdk

import android.os.Handler
import android.os.Looper
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

/**
 * Stand-in for the CloudX ad SDK (an ad service that can't be had here), as the plug-in's
 * TTPCloudXAdsManager. Its rule:
 * - initialize reports ready INIT_MS later when an app key is given, and failed without one.
 * - A format is enabled when its placement is named. Each placement bids BID_CPM: startCaching
 *   fills LOAD_MS later with an ad that pays BID_CPM / 1000 USD, and reports that revenue as it
 *   fills; without a placement it fails.
 * - show displays the loaded ad at once and pays it (its ILRD); the player watches it for SHOW_MS,
 *   then it closes (a rewarded ad rewards REWARD_AMOUNT of REWARD_TYPE just before) and the
 *   placement caches the next ad. Showing with no ad fails.
 * - arbitrate answers the platform whose bid pays more for the format, its own loaded ad's or
 *   the primary bid; a tie goes to the primary platform.
 * All callbacks arrive on the main thread.
 */
class CloudXAdsManager(
    private val appKey: String,
    private val interstitialPlacement: String,
    private val rewardedPlacement: String
) : TTPCloudXAdsManager {
    private val handler = Handler(Looper.getMainLooper())
    private val placements = mutableListOf<Placement>()

    fun initialize(callback: (Boolean) -> Unit) {
        handler.postDelayed({ callback(appKey.isNotEmpty()) }, INIT_MS)
    }

    override fun getAdPlatform(): String = PLATFORM

    override fun getDefaultNetworkName(): String = NETWORK

    override fun isAdTypeEnabled(adType: TTPAdType): Boolean = placementName(adType).isNotEmpty()

    private fun placementName(adType: TTPAdType) =
        if (adType == TTPAdType.INTERSTITIALS) interstitialPlacement else rewardedPlacement

    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager =
        Interstitial(listener).also { placements.add(it) }

    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        Rewarded(listener).also { placements.add(it) }

    override fun arbitrate(
        adType: TTPAdType, primaryPlatform: String, primaryBidType: TTPArbiterBidType,
        primaryBid: TTPLoadedAdInfo, callback: TTPCloudXAdsManager.ArbitrationCallback
    ) {
        val own = placements.filter { it.adType == adType }.mapNotNull { it.loaded?.revenue }.maxOrNull()
        handler.post { callback.onWinner(if (own != null && own > primaryBid.revenueUsd) PLATFORM else primaryPlatform) }
    }

    class Ad(val placement: String, val revenue: Double) : TTPAd {
        override fun getAdNetwork(): String = NETWORK
    }

    abstract inner class Placement(val adType: TTPAdType) {
        private val name = placementName(adType)
        var loaded: Ad? = null
        var shown: Ad? = null
        private var loading = false
        private var disabled = false

        val isLoaded: Boolean get() = loaded != null
        val loadedAdInfo: TTPLoadedAdInfo? get() = loaded?.let { TTPLoadedAdInfo(it.revenue, NETWORK, name, "bid") }

        abstract fun onLoaded(ad: Ad)
        abstract fun onFailedToLoad(ad: Ad, error: String)
        abstract fun onShown(ad: Ad)
        abstract fun onShowFailed(ad: Ad, error: String)
        abstract fun onClosed(ad: Ad)
        abstract fun onRevenue(ad: Ad)
        open fun onWatched(ad: Ad) {}

        fun setDisabled(value: Boolean) {
            disabled = value
        }

        fun startCaching() {
            if (disabled || loading || loaded != null) return
            loading = true
            handler.postDelayed({
                loading = false
                val ad = Ad(name, BID_CPM / 1000.0)
                if (name.isEmpty()) onFailedToLoad(ad, "no placement") else {
                    loaded = ad
                    onLoaded(ad)
                }
            }, LOAD_MS)
        }

        fun showLoaded() {
            val ad = loaded
            loaded = null
            if (ad == null) {
                handler.post { onShowFailed(Ad(name, 0.0), "no ad loaded") }
                return
            }
            shown = ad
            handler.post {
                onShown(ad)
                onRevenue(ad)
            }
            handler.postDelayed({
                onWatched(ad)
                onClosed(ad)
                startCaching()
            }, SHOW_MS)
        }
    }

    inner class Interstitial(private val listener: TTPInterstitialAdListener) :
        Placement(TTPAdType.INTERSTITIALS), TTPInterstitialManager {
        override fun getShownInterstitial(): TTPAd? = shown
        override fun setConfiguration(mode: TTPInterMode) = setDisabled(mode is TTPInterMode.Disabled)
        override fun show() = showLoaded()
        override fun onLoaded(ad: Ad) {
            listener.onAdRevenueReceived(ad.revenue)
            listener.onLoaded(ad, ad.revenue, ad.placement, true)
        }
        override fun onFailedToLoad(ad: Ad, error: String) = listener.onFailedToLoad(ad, error, null, true)
        override fun onShown(ad: Ad) = listener.onShown(ad)
        override fun onShowFailed(ad: Ad, error: String) = listener.onShowFailed(ad, error, null)
        override fun onClosed(ad: Ad) = listener.onClosed(ad)
        override fun onRevenue(ad: Ad) = listener.onAdRevenuePaid(ad, TTPILRDData(ad.revenue, ad.placement))
    }

    inner class Rewarded(private val listener: TTPRewardedAdsListener) :
        Placement(TTPAdType.REWARDED_ADS), TTPRewardedVideoManager {
        private var reward: ((Int, String, String) -> Unit)? = null
        override val shownRewardedAd: TTPAd? get() = shown
        override fun setConfiguration(mode: TTPRvMode) = setDisabled(mode is TTPRvMode.Disabled)
        override fun show(callback: (Int, String, String) -> Unit) {
            reward = callback
            showLoaded()
        }
        override fun onWatched(ad: Ad) {
            reward?.invoke(REWARD_AMOUNT, REWARD_TYPE, NETWORK)
        }
        override fun onLoaded(ad: Ad) {
            listener.onAdRevenueReceived(ad.revenue)
            listener.onLoaded(ad, ad.revenue, ad.placement, true)
        }
        override fun onFailedToLoad(ad: Ad, error: String) = listener.onFailedToLoad(ad, error, null, true, false)
        override fun onShown(ad: Ad) = listener.onShown(ad)
        override fun onShowFailed(ad: Ad, error: String) = listener.onShowFailed(ad, error, null)
        override fun onClosed(ad: Ad) = listener.onClosed(ad)
        override fun onRevenue(ad: Ad) = listener.onAdRevenuePaid(ad, TTPILRDData(ad.revenue, ad.placement))
    }

    companion object {
        const val PLATFORM = "CloudX"
        const val NETWORK = "CloudX"
        const val BID_CPM = 6.0
        const val INIT_MS = 100L
        const val LOAD_MS = 300L
        const val SHOW_MS = 1000L
        const val REWARD_AMOUNT = 1
        const val REWARD_TYPE = "coins"
    }
}
