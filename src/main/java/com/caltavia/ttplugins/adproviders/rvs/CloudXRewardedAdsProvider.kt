/*
 * Adapts a CloudX rewarded-video manager to the plugin's rewarded-ads provider contract and also
 * serves as that manager's callback listener. Calls from the host, such as show, caching and
 * configuration, go down to the manager. The manager's load, show, revenue and reward callbacks
 * come back into this class. Here they are turned into ad-ready and request events on the ad
 * provider, log entries built by the event logger, and calls to whichever events and reward
 * listeners were set last. The show location is kept on the logger and reused by later show,
 * failure and close callbacks.
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdEventLogger
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

class CloudXRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val cloudXAdsManager: TTPCloudXAdsManager
) :
    TTPRewardedAdsProvider, TTPRewardedAdsListener {
    /**
     * The manager is built during construction with this instance as its listener, so every
     * manager callback below comes back to this object.
     */
    private val rewardedVideoManager: TTPRewardedVideoManager =
        cloudXAdsManager.createRewardedVideoManager(this)
    private val adType = TTPAdType.REWARDED_ADS
    /**
     * The logger is tied to rewarded ads and CloudX mediation and holds the current show location
     * across callbacks.
     */
    private val adLogger = AdEventLogger(
        serviceMap, adType, TTPMediationType.CLOUDX,
        cloudXAdsManager.adPlatform, cloudXAdsManager.defaultNetworkName
    )

    /**
     * Both listeners are nullable and are only ever invoked with safe calls, so events that arrive
     * before a listener is set are dropped.
     */
    private var rewardListener: TTPEarnedRewardListener? = null
    private var eventsListener: TTPRewardedVideoEventsListener? = null

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        eventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        rewardListener = listener
    }

    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded
    }

    /**
     * Sets the logger's location and clears its pending show data before showing. Later callbacks
     * such as onShown, onShowFailed and onClosed report this location until the next show call
     * replaces it.
     */
    override fun show(location: String) {
        Log.d(LOG_TAG, "show: location=" + location)
        adLogger.location = location
        adLogger.pendingShowData = null
        // The reward callback reads rewardListener when the reward fires, not when show is called.
        // A listener replaced or cleared in between decides who gets the reward, and a null
        // listener means the reward is only logged.
        rewardedVideoManager.show { amount, type, network ->
            Log.d(
                LOG_TAG, ("onUserEarnedReward: amount=" + amount + " type=" + type
                        + " network=" + network + " hasListener=" + (rewardListener != null))
            )
            rewardListener?.onUserEarnedReward(amount, type, network)
        }
    }

    override fun startCaching() {
        Log.d(LOG_TAG, "startCaching")
        rewardedVideoManager.startCaching()
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    /**
     * This overload sends the request event without floor values; both are passed as null.
     */
    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, null, null)
    }

    // TTP Callbacks

    override fun onLoaded(
        ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean
    ) {
        // The ready event with success true is sent whether or not shouldNotify is set. The events
        // listener then gets the network name.
        Log.d(LOG_TAG, "onLoaded: network=" + ad.adNetwork + " revenue=" + revenue + " adUnitId=" + adUnitId)
        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            revenue,
            null,
            adUnitId
        )
        eventsListener?.onAdLoaded(ad.adNetwork)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorCode: String?,
        shouldNotify: Boolean,
        isFinal: Boolean
    ) {
        Log.d(LOG_TAG, "onAdFailedToLoad:" + errorMessage)
        // A failure is reported only when shouldNotify is true; otherwise it is only logged.
        if (shouldNotify) {
            // The failed ready event also needs the rewarded type to be enabled on the CloudX
            // manager. The events listener is still told of the failure even when that type is
            // disabled.
            if (cloudXAdsManager.isAdTypeEnabled(adType)) {
                adProvider.sendAdReadyEvent(
                    false,
                    ad.adNetwork,
                    adType,
                    ad,
                    null,
                    errorMessage,
                    null
                )
            }
            eventsListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onClick(ad: TTPAd) {
        Log.d(LOG_TAG, "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(LOG_TAG, "onAdShowedFullScreenContent")
        // The show and impression parameters are built from the manager's currently shown ad and
        // only written to the local log under the rewarded-video tag. Nothing here sends them as
        // events.
        Log.d(REWARDED_VIDEO_AD_TAG, "onAdShown:location=" + adLogger.location)
        Log.d(
            REWARDED_VIDEO_AD_TAG,
            "local log - adShow , params - " + adLogger.buildAdShowParams(rewardedVideoManager.shownRewardedAd)
        )
        Log.d(
            REWARDED_VIDEO_AD_TAG,
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                adLogger.buildImpressionParams(rewardedVideoManager.shownRewardedAd, null)
            )
        )
        eventsListener?.onAdShown(ad.adNetwork, adLogger.location)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, errorDetails: String?) {
        Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + errorMessage)
        // The failure goes to the logger first, then to the listener with the location from the
        // last show call.
        adLogger.reportShowFailure(adType, errorMessage, errorDetails)
        eventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage, adLogger.location)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(LOG_TAG, "onAdDismissedFullScreenContent")
        // Uses the location stored by the last show call, so a close after another show reports
        // the newer location.
        eventsListener?.onAdClosed(ad.adNetwork, adLogger.location)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // The logger turns the revenue data and network into JSON, and only that JSON reaches the
        // listener.
        eventsListener?.onILRD(adLogger.buildIlrdJson(ilrdData, ad.adNetwork))
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(LOG_TAG, "onAdRevenueReceived:" + revenue)
        eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        return rewardedVideoManager.loadedAdInfo
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: MutableList<String?>,
        adProviders: MutableList<String?>,
        revenues: MutableList<Double?>
    ) {
        // Forwards the three parallel lists unchanged and tags them with the fixed rewarded-video
        // type string.
        adProvider.sendDebugCurrentAdShowEvent(
            adUnitIds,
            adProviders,
            revenues,
            AD_TYPE_REWARDED_VIDEO
        )
    }

    override fun disableAd() {
        Log.d(LOG_TAG, "disableAd")
        // Only passes the request on to the events listener; the manager is not told.
        eventsListener?.disableAd()
    }

    /**
     * Same as the two-argument overload, but carries the floor values.
     */
    override fun sendAdRequest(
        adUnitId: String?,
        adRequestId: String,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, minFloor, maxFloor)
    }

    /**
     * Same as the four-argument onLoaded, but the ready event also carries minFloor and
     * maxFloor.
     */
    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        adUnitId: String?,
        shouldNotify: Boolean,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d(LOG_TAG, "onLoaded: network=" + ad.adNetwork + " revenue=" + revenue + " adUnitId=" + adUnitId)
        // Same flow as the four-argument onLoaded, with the floors added to the ready event.
        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            revenue,
            null,
            adUnitId,
            minFloor,
            maxFloor
        )
        eventsListener?.onAdLoaded(ad.adNetwork)
    }

    /**
     * Same rules as the five-argument onFailedToLoad, but with the floor values added to the
     * event.
     */
    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorCode: String?,
        shouldNotify: Boolean,
        isFinal: Boolean,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d(LOG_TAG, "onAdFailedToLoad:" + errorMessage)
        if (shouldNotify) {
            // As in the five-argument version, the listener is notified whenever shouldNotify is
            // true, even if the failed event is skipped.
            if (cloudXAdsManager.isAdTypeEnabled(adType)) {
                adProvider.sendAdReadyEvent(
                    false,
                    ad.adNetwork,
                    adType,
                    ad,
                    null,
                    errorMessage,
                    null,
                    minFloor,
                    maxFloor
                )
            }
            eventsListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates with a null ad unit id, so both short overloads share one logging path.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(LOG_TAG, "onILRDDataReceived::adValue=" + ilrdData.revenue)
        adLogger.processIlrdData(ad, ilrdData, adUnitId)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String?,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d(LOG_TAG, "onILRDDataReceived::adValue=" + ilrdData.revenue)
        // Unlike the three-argument overload, this one passes the floor values through to the
        // logger.
        adLogger.processIlrdData(ad, ilrdData, adUnitId, minFloor, maxFloor)
    }

    companion object {
        private const val LOG_TAG = "CloudXRewardedAdsProvider"
        /**
         * Used only for the local show logs in onShown, so they can be filtered apart from the
         * class's own log tag.
         */
        private const val REWARDED_VIDEO_AD_TAG = "TTPRewardedVideoAd"
        private const val AD_TYPE_REWARDED_VIDEO = "REWARDED_VIDEO"
    }
}
