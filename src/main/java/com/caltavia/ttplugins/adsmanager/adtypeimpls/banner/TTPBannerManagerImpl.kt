/*
 * Shows one banner at a time and can preload a replacement when the ad key changes.
 * startRequesting loads the current banner with the stored key; while requests are running,
 * setAdKey with a different key loads a second banner in the background, and swapAds promotes it
 * once it loads or fails. Listener callbacks pass the caller's listener whichever banner is
 * current at that moment, and one lock guards the key, the two banner slots and the swap.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

import java.util.UUID

class TTPBannerManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val bannerAdsListener: TTPBannerAdsListener
) : TTPBannerManager {

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }

    private var currentBanner: TTPBannerAdImpl = TTPBannerAdImpl(serviceMap)
    /**
     * Non-null only while a preload for a new key is pending; swapAds and stopRequesting clear it.
     */
    private var nextBanner: TTPBannerAdImpl? = null

    private var isRequesting = false
    /**
     * Remembered so a banner swapped in later gets the same active state as the one it replaces.
     */
    private var isBannerActive: Boolean = true
    private var currentAdKey: String? = null
    private val currentBannerLock = Any()

    /**
     * Reads currentBanner when each callback fires, so after a swap the events are reported
     * against the new banner.
     */
    private val currentBannerAdListener = object : InternalBannerListener {
        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG, "onAdFailedToLoad:: message = $message")
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }

        override fun onAdLoaded(revenue: Double) {
            Log.d(TAG, "onAdLoaded:: revenue = $revenue")
            bannerAdsListener.onAdLoaded(currentBanner, revenue)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }
    }

    init {
        currentBanner.setListener(currentBannerAdListener)
    }

    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            // With no key yet, the same key, or requests stopped, the key is only stored for the
            // next startRequesting. For example, key A is loading and setAdKey(B) arrives: only
            // that case falls through and preloads B.
            if (currentAdKey == null || currentAdKey == adKey || !isRequesting) {
                currentAdKey = adKey
                return
            }

            Log.d(TAG, "setAdKey:: adKey = $adKey, new key is different from old key, creating next banner ad")

            // Prevents current banner callbacks from interfering with swapping
            currentBanner.setListener(null)
            // A preload still pending for an earlier key is dropped, so only the newest key swaps in.
            nextBanner?.setListener(null)
            nextBanner?.destroyBanner()
            nextBanner = TTPBannerAdImpl(serviceMap)

            // The preload gets its own request id, and the request event is sent with the new key
            // before loading starts.
            val adRequestId = UUID.randomUUID().toString()
            nextBanner?.setAdRequestId(adRequestId)
            bannerAdsListener.sendAdRequestEvent(adKey, adRequestId)

            // A load and a failure both trigger swapAds, so the preloaded banner becomes current
            // either way before the event is forwarded.
            nextBanner?.setListener(object : InternalBannerListener {
                override fun onAdFailedToLoad(message: String) {
                    Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                    swapAds()
                    bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                }

                override fun onAdLoaded(revenue: Double) {
                    Log.d(TAG, "nextBannerAd::onAdLoaded:: revenue = $revenue")
                    swapAds()
                    bannerAdsListener.onAdLoaded(currentBanner, revenue)
                }

                override fun onILRDDataReceived(data: TTPILRDData) {
                    Log.d(TAG, "nextBannerAd::onILRDDataReceived:: ignoring while preloading")
                }
            })

            nextBanner?.loadAd(adKey)
        }
    }

    /**
     * Only logs the interval; the value is not stored or used.
     */
    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
    }

    override fun startRequesting() {
        if (currentAdKey == null) {
            Log.e(TAG, "startRequesting:: trying to request without a key")
            return
        }

        Log.d(TAG, "startRequesting:: starting to request with key = $currentAdKey")
        isRequesting = true
        loadAd()
    }

    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "stopRequesting::")
            nextBanner?.destroyBanner()
            nextBanner = null

            currentBanner.destroyBanner()

            isRequesting = false
            // With the key cleared, startRequesting refuses to load until setAdKey supplies a new
            // one.
            currentAdKey = null
        }
    }

    override fun getAdaptiveBannerSize(): Size {
        return currentBanner.adaptiveBannerSize
    }

    override fun getCurrentAdView(): View? {
        return currentBanner.adView
    }

    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(TAG, "notifyBannerActive:: isActive = $isActive")
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)
        }
    }

    /**
     * Reloads the current banner with the stored key under a fresh request id.
     */
    private fun loadAd() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")
            val adRequestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(adRequestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, adRequestId)
            currentBanner.loadAd(currentAdKey)
        }
    }

    private fun swapAds() {
        synchronized(currentBannerLock) {
            val newBannerAd = nextBanner

            if (newBannerAd != null) {
                Log.d(TAG, "swapAds:: will destroy ad with key = ${currentBanner.getKey()} and replace with ad with key = ${nextBanner?.getKey()}")
                // The manager's key now follows the banner that actually loaded it.
                currentAdKey = newBannerAd.getKey()
                currentBanner.setListener(null)
                currentBanner.destroyBanner()
                currentBanner = newBannerAd

                currentBanner.setListener(currentBannerAdListener)
                currentBanner.setBannerActive(isBannerActive)
            } else {
                Log.d(TAG, "swapAds:: nextBanner is null, nothing to replace current banner with")
            }

            // Cleared in both branches so that a later callback from the same preload finds
            // nothing to swap.
            nextBanner = null
        }
    }
}
