/*
 * Coordinates rewarded ads between an ad provider, a popup manager, an optional interstitial
 * backfill context and a Unity messenger. The init block wires the provider callbacks to this
 * object and builds a readiness state machine. It then applies the rewarded mode either
 * immediately or once remote config arrives, and starts caching once mediation is initialised.
 * Provider events update the shared flags showing, rewarded and ilrdData, and each close path
 * turns them into one JSON result for Unity before clearing them. The show method picks between
 * the rewarded ad and an interstitial backfill, using the popup manager's two backfill switches
 * and the last known revenues.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.clikinfo.ClikOffer
import com.caltavia.ttplugins.core.common.TTPAdReadinessStateMachine
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.unity.UnityRewardedAdsBridge
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.json.JSONException
import org.json.JSONObject

/**
 * Rewarded ads service implementation.
 *
 */
class TTPRewardedAdsServiceImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : RewardedAds, TTPService, RemoteConfig.Listener,
    TTPMediationListener, TTPRewardedVideoEventsListener, TTPEarnedRewardListener, TTPInterBackfillAdListener {

    /**
     * Asked both whether mediation has been initiated and, when it has not, to register this
     * object so that onMediationInit can start caching later.
     */
    private val adProvider: TTPAdProvider
    /**
     * Obtained from adProvider during init; it receives this object as both its event listener and
     * its reward listener.
     */
    private val rewardedAdsProvider: TTPRewardedAdsProvider
    private val healthManager: TTPIHealthEventsManager?
    private val clikInfoOfferService: ClikOffer?
    private val rvParser: RvConfigParser
    /**
     * Given computeReadiness as its readiness test and two Unity callbacks; evaluate, onAdShown,
     * onAdDismissed and onDisabled are forwarded to it from the provider events below.
     */
    private val readinessStateMachine: TTPAdReadinessStateMachine
    /**
     * Latest ILRD from onILRD; dismissAds and one onAdFailedToShow overload merge it into the
     * close result and then clear it to null.
     */
    private var ilrdData: JSONObject?
    private var showing: Boolean
    /**
     * Set only by onUserEarnedReward; reset by onAdShown, dismissAds and
     * onAdFailedToShow(adNetwork) so a reward never carries over to the next ad.
     */
    private var rewarded: Boolean
    /**
     * Stays null until setInterstitialService receives a non-null service; while it is null, show
     * and computeReadiness look at the rewarded ad alone.
     */
    private var interRVBackfillManager: RewardedAdsContext?

    /**
     * Callback notified with the serialized ILRD of a rewarded ad.
     */
    interface BackgroundRevenueCallback {
        /**
         * Receives the ILRD object as a string.
         */
        fun onRevenuePaid(message: String)
    }

    /**
     * The external listener property
     */
    private val externalListener: ExternalRvListener
    /**
     * When null, popupMgrReady allows showing and getInterRvMode treats both backfill switches as
     * off, so the mode is TTP_INTER_NORMAL.
     */
    private var popupMgr: PopupMgr? = null

    init {
        this.showing = false
        this.rewarded = false
        this.ilrdData = null
        this.interRVBackfillManager = null
        this.adProvider = serviceMap.getService(TTPAdProvider::class.java)
        this.rewardedAdsProvider = adProvider.getRewardedAdsProvider()
        this.healthManager =
            serviceMap.getService(TTPIHealthEventsManager::class.java)
        this.clikInfoOfferService =
            serviceMap.getService(ClikOffer::class.java)
        this.rvParser = RvConfigParser(serviceMap)
        // The lambdas read externalListener lazily, so the field only needs to be assigned before
        // the state machine first fires a ready or not-ready callback.
        this.readinessStateMachine = TTPAdReadinessStateMachine(
            TAG,
            { this.computeReadiness() },
            {
                // Both readiness callbacks send OnRewardedAdsReady, with loaded true here and
                // false in the second callback.
                val listener = this.externalListener as UnityRewardedAdsBridge
                Log.d("TTPUnityRVDelegate", "adIsReady:location=default")
                val result = JSONObject()
                try {
                    result.put("loaded", true)
                } catch (e: JSONException) {
                }
                listener.messenger.unitySendMessage("OnRewardedAdsReady", result.toString())
            },
            {
                val listener = this.externalListener as UnityRewardedAdsBridge
                Log.d("TTPUnityRVDelegate", "adIsNotReady:location=default")
                val result = JSONObject()
                try {
                    result.put("loaded", false)
                } catch (e: JSONException) {
                }
                listener.messenger.unitySendMessage("OnRewardedAdsReady", result.toString())
            }
        )
        Log.d(TAG, "Rewarded Ads start.")
        // Registering before any caching starts means load and show events reach this object from
        // the first request onwards.
        this.rewardedAdsProvider.setListener(this)
        this.rewardedAdsProvider.setRewardListener(this)

        // These values come from the parser's state at construction; onRemoteConfigReady parses
        // again and applies fresh values later.
        val rvMode: TTPRvMode = rvParser.rvMode
        val rvKey = rvParser.rvKey
        if (this.healthManager != null) {
            this.healthManager.setRvKey(rvKey)
            this.healthManager.setRVWaterfall(rvParser.rvWaterfall)
        }

        popupMgr = serviceMap.getService(PopupMgr::class.java)
        // Uses !!, so construction fails with a NullPointerException when the service map has no
        // TTPUnityMessenger.
        this.externalListener = UnityRewardedAdsBridge(
            serviceMap.getService(
                TTPUnityMessenger::class.java
            )!!
        )

        // When an enabled RemoteConfig exists, configuring and caching wait for
        // onRemoteConfigReady. The run branch executes when the chain yields null, which covers a
        // missing or disabled RemoteConfig, and then applies the current mode right away.
        serviceMap.getService(RemoteConfig::class.java)?.let {
            if (it.isEnabled()) it else null
        }?.let {
            it.addListener(this)
        } ?: run {
            if (this.isEnabled()) {
                this.rewardedAdsProvider.setConfiguration(rvMode)
                this.startCaching()
            }
        }
    }

    /**
     * An overloaded method notifying that the provider failed to load a rewarded ad.
     */
    override fun onAdFailedToLoad(error: String, adNetwork: String) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad code: $error")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: RV")
        // A failed load can turn readiness off, or leave it on through a ready interstitial
        // backfill, so the state machine recomputes instead of assuming not-ready.
        this.readinessStateMachine.evaluate()
    }

    /**
     * An overloaded method notifying that the provider failed to load a rewarded ad.
     */
    override fun onAdFailedToLoad() {
        // Both onAdFailedToLoad overloads re-evaluate readiness, but only the overload that takes
        // an error logs it and writes a breadcrumb.
        this.readinessStateMachine.evaluate()
    }


    /**
     * An overloaded method notifying that the provider finished to load a rewarded ad.
     */
    override fun onAdLoaded() {
        this.readinessStateMachine.evaluate()
    }

    /**
     * An overloaded method notifying that the provider finished to load a rewarded ad.
     */
    override fun onAdLoaded(adNetwork: String) {
        Log.d(TAG, ": onRewardedVideoAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("adCached: RV")
        this.readinessStateMachine.evaluate()
    }

    /**
     * An overloaded method notifying that the provider is about to present a full screen
     * rewarded ad.
     */
    override fun onAdShown(adNetwork: String, location: String) {
        // Each new rewarded show starts unrewarded. It also drops the last RV revenue, so
        // max-value comparisons wait for the next ad's revenue, which onAdRevenueReceived brings as it loads.
        this.showing = true
        this.rewarded = false
        interRVBackfillManager?.rvRevenue = null
        Log.d(TAG, "onRewardedVideoAdOpened:")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedVideoAdOpened:adNetwork=$adNetwork")
        adShown(adNetwork, location)
        val listener = this.externalListener as UnityRewardedAdsBridge
        Log.d("TTPUnityRVDelegate", "adWillShow")
        listener.messenger.unitySendMessage("OnRewardedAdsShown", "")
        // Called after Unity has been told OnRewardedAdsShown, so the state machine learns of the
        // show only after Unity does.
        this.readinessStateMachine.onAdShown()
        popupMgr?.onDidShow(TTPsourceType.TTP_RV)
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }

    /**
     * An overloaded method notifying that the provider has recorded a click occurs.
     */
    override fun onAdClicked(adNetwork: String) {
        Log.d(TAG, "onAdClicked=$adNetwork")
    }

    /**
     * An overloaded method notifying that the rewarded ad was closed.
     */
    override fun onAdClosed(adNetwork: String, location: String) {
        Log.d(TAG, "onRewardedVideoAdClosed:adNetwork=$adNetwork mRewarded=$rewarded")
        this.dismissAds()
    }

    /**
     * Unlike dismissAds, this overload always sends shouldReward true, whatever the rewarded flag
     * says. It merges the ILRD passed in rather than the stored one, and leaves ilrdData and
     * rewarded unchanged.
     */
    override fun onAdClosed(ilrdData: JSONObject?) {
        val result = JSONObject()
        try {
            result.put("shouldReward", true)
            if (ilrdData != null) {
                val keys = ilrdData.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A key in the ILRD named shouldReward would overwrite the true set above,
                    // because keys are copied after it.
                    result.put(key, ilrdData[key])
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        this.showing = false
        this.onClosedWithResult(result)
        this.readinessStateMachine.onAdDismissed()
    }

    /**
     * An overloaded method notifying that the provider failed to present a full screen content.
     */
    override fun onAdFailedToShow(adNetwork: String, adError: String, location: String) {
        Log.d(
            TAG,
            "onRewardedAdFailedToShow:adNetwork=$adNetwork  code=$adError location=$location"
        )
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedAdFailedToShow:adNetwork=$adNetwork error=$adError")
        // onShowFailed reports the failure to popupMgr first; dismissAds then resets the flags and
        // sends OnRewardedAdsClosed with the current rewarded value.
        this.onShowFailed()
        this.dismissAds()
    }

    /**
     * Sends the stored ILRD, or an empty object, as the close result without adding a shouldReward
     * key, then clears the same state that dismissAds clears.
     */
    override fun onAdFailedToShow(adNetwork: String?) {
        this.showing = false
        this.onClosedWithResult(this.ilrdData ?: JSONObject())
        this.ilrdData = null
        this.rewarded = false
        this.readinessStateMachine.onAdDismissed()
    }

    /**
     * An overloaded method notifying that a backfill ad is shown in place of the rewarded ad.
     */
    override fun onAdShownBFAD(adNetwork: String?) {
        // Unlike onAdShown, this leaves rewarded and rvRevenue as they are and does not call
        // popupMgr.onDidShow.
        this.showing = true
        val listener = this.externalListener as UnityRewardedAdsBridge
        Log.d("TTPUnityRVDelegate", "adWillShow")
        listener.messenger.unitySendMessage("OnRewardedAdsShown", "")
        this.readinessStateMachine.onAdShown()
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }


    /**
     * An overloaded method notifying that the user earned a reward.
     */
    override fun onUserEarnedReward(rewardAmount: Int, rewardType: String, adNetwork: String) {
        Log.d(TAG, "onRewarded: rewardItem=$rewardType amount=$rewardAmount")
        // Only read when the ad closes through dismissAds, where it becomes the shouldReward value
        // of the close result.
        this.rewarded = true
    }

    /**
     * A method notifying that the ILRD has changed.
     */
    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onPaidEvent: $ilrdParams")
        this.ilrdData = ilrdParams
        // The static callback is read here without the lock; notifyRevenuePaid reads it again
        // under the lock before calling it.
        if (backgroundRevenueCallback == null) {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
            return
        }

        val runnable = Runnable {
            Log.d(TAG, "onPaidEvent:runnable run")
            this.notifyRevenuePaid(ilrdParams?.toString() ?: "")
        }

        // When called on the main thread, the callback is moved to the three-thread pool so it
        // never runs on the main thread. Any other thread runs it inline.
        if (TTPUtils.isMainThread()) {
            sThreadPoolExecutor.execute(runnable)
        } else {
            runnable.run()
        }
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("0.0.0.0.469")
    }

    /**
     * True from onAdShown or onAdShownBFAD until a close or show-failure path sets showing back to
     * false.
     */
    override fun isViewVisible(): Boolean {
        return this.showing
    }


    /**
     * Marks the ad as disabled in the readiness state machine.
     */
    override fun disableAd() {
        this.readinessStateMachine.onDisabled()
    }

    /**
     * Set the interstitials service
     * @param interServices The interstitials service
     */
    override fun setInterstitialService(interServices: Interstitials?) {
        if (interServices != null) {
            // A fresh context is created on every non-null call, which replaces any stored
            // interRevenue and rvRevenue. A null argument keeps the existing context.
            interRVBackfillManager = RewardedAdsContext(this, interServices)
        }
    }

    /**
     * Clears the interstitial revenue and re-evaluates readiness.
     */
    override fun disableInters() {
        // Clearing interRevenue disables the max-value comparison in show until a new interstitial
        // revenue arrives; evaluate then recomputes readiness, since the backfill modes also
        // depend on interstitial state.
        interRVBackfillManager?.interRevenue = null
        this.readinessStateMachine.evaluate()
    }

    /**
     * Stores the rewarded ad revenue for backfill comparison and forwards it to Unity.
     */
    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
        // The max-value modes compare rvRevenue against interRevenue.
        interRVBackfillManager?.rvRevenue = revenue

        val listener = this.externalListener as UnityRewardedAdsBridge
        Log.d("TTPUnityRVDelegate", "onRevenueReceived: $revenue")
        val result = JSONObject()
        try {
            result.put("revenue", revenue)
        } catch (e: JSONException) {

        }

        // The Unity message is sent whether or not a backfill context exists.
        listener.messenger.unitySendMessage("OnRewardedAdsRevenueReceived", result.toString())
    }

    /**
     * Stores the latest interstitial revenue for backfill comparison.
     */
    override fun onInterRevenueReceived(revenue: Double?) {
        // A null revenue also disables the max-value comparison until a non-null value arrives.
        interRVBackfillManager?.interRevenue = revenue
    }

    override fun onMediationInit() {
        Log.d(TAG, "startCaching::admobInitialized:")
        // Reached only after startCaching registered this object because mediation was not yet
        // initiated.
        this.rewardedAdsProvider.startCaching()
    }

    /**
     * Clears the stored interstitial revenue like disableInters does, but without re-evaluating
     * readiness.
     */
    override fun resetInterRevenue() {
        interRVBackfillManager?.interRevenue = null
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $parameters")
        // The mode is passed to the provider even when it is Disabled; caching starts only when
        // the parsed mode is enabled.
        rvParser.parse(parameters)
        val rvKey = rvParser.rvKey
        if (this.healthManager != null) {
            this.healthManager.setRvKey(rvKey)
            this.healthManager.setRVWaterfall(rvParser.rvWaterfall)
        }
        val rvMode: TTPRvMode = rvParser.rvMode
        Log.d(TAG, "onRemoteConfigReady configuration = " + rvParser.describe())
        this.rewardedAdsProvider.setConfiguration(rvMode)
        if (this.isEnabled()) {
            this.startCaching()
        }
        Log.d(TAG, "onRemoteConfigReady: key=$rvKey")
    }

    /**
     * Shows a rewarded ad, or an interstitial as backfill depending on the current mode.
     *
     * @return True if a show was requested.
     */
    override fun show(location: String?): Boolean {
        // A disabled mode returns false before any backfill logic runs, so no interstitial is
        // shown either.
        if (!this.isEnabled()) {
            Log.d(TAG, "show skipped: rv is disabled in configuration")
            return false
        }

        // With no backfill context, internalShow decides alone, using isReady and then the
        // provider.
        if (interRVBackfillManager == null) {
            return internalShow(location)
        }

        val mode: TTPInterstitialRvMode = getInterRvMode()
        Log.d(TAG_RV_BF, "show called for mode: $mode and location: $location")
        // These two flags are sampled once, and every branch below decides from these snapshots.
        val isRvReady = interRVBackfillManager!!.rewardedAdsService.adIsLoaded()
        val isInterReady = interRVBackfillManager!!.interstitials.isReadyAsRVBackfill()
        Log.d(TAG_RV_BF, "show called; isRVReady: $isRvReady; isInterReady: $isInterReady")

        when (mode) {
            // NORMAL never falls back to an interstitial; an RV that is not loaded simply returns
            // false.
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRvReady) return interRVBackfillManager!!.rewardedAdsService.internalShow(
                    location
                )
                else {
                    Log.e(TAG_RV_BF, "show: RV is not ready")
                    return false
                }
            }

            // RV comes first; the interstitial is shown with the TTP_INTER_RV_BACKFILL mode only
            // when the RV is not loaded.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                if (isRvReady) {
                    Log.d(TAG_RV_BF, "show: RV is ready")
                    return interRVBackfillManager!!.rewardedAdsService.internalShow(location)
                } else if (isInterReady) {
                    Log.d(TAG_RV_BF, "show: inter is ready")
                    return interRVBackfillManager!!.interstitials.showAsRVBackfill(
                        location,
                        TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                    )
                } else {
                    Log.e(TAG_RV_BF, "show: inter and RV not ready")
                    return false
                }
            }

            // Example: interRevenue 0.05 and rvRevenue 0.02 shows the interstitial if it is ready
            // and otherwise the RV. If either revenue is null, or inter is not higher, only the RV
            // is tried and the interstitial is never used.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                val interRevenue = interRVBackfillManager!!.interRevenue
                val rvRevenue = interRVBackfillManager!!.rvRevenue
                if (interRevenue != null && rvRevenue != null) {
                    Log.d(
                        TAG_RV_BF,
                        "show: inter revenue: " + interRevenue + "; rv revenue: " + rvRevenue
                    )
                    if (interRevenue > rvRevenue) {
                        Log.d(TAG_RV_BF, "show: inter revenue > rv revenue")
                        if (isInterReady) {
                            Log.d(TAG_RV_BF, "show: showing inter")
                            return interRVBackfillManager!!.interstitials.showAsRVBackfill(
                                location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                            )
                        } else if (isRvReady) {
                            Log.d(TAG_RV_BF, "show: inter not ready, showing rv")
                            return interRVBackfillManager!!.rewardedAdsService.internalShow(location)
                        } else {
                            return false
                        }
                    }
                }
                // Reached on a tie, when RV revenue is higher, or when either revenue is null; the
                // log text covers only the second case.
                Log.d(TAG_RV_BF, "show: rv revenue > inter revenue")
                if (isRvReady) {
                    return interRVBackfillManager!!.rewardedAdsService.internalShow(location)
                } else {
                    return false
                }
            }

            // Combines both rules. When inter revenue wins, as with 0.05 against 0.02, inter is
            // tried first and the RV second. Otherwise the RV is tried first, and the interstitial
            // follows with the TTP_INTER_RV_BACKFILL mode.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                val interRevenue = interRVBackfillManager!!.interRevenue
                val rvRevenue = interRVBackfillManager!!.rvRevenue
                if (interRevenue != null && rvRevenue != null && interRevenue > rvRevenue) {
                    if (isInterReady) return interRVBackfillManager!!.interstitials.showAsRVBackfill(
                        location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                    )
                    else if (isRvReady) return interRVBackfillManager!!.rewardedAdsService.internalShow(
                        location
                    )
                } else {
                    if (isRvReady) return interRVBackfillManager!!.rewardedAdsService.internalShow(
                        location
                    )
                    if (isInterReady) return interRVBackfillManager!!.interstitials.showAsRVBackfill(
                        location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                    )
                }
                // Reached when neither ad is ready for the branch taken, for example when inter
                // revenue wins but both flags are false.
                return false
            }
        }
    }

    //region private
    private fun isEnabled(): Boolean {
        // Any TTPRvMode other than Disabled counts as enabled.
        return rvParser.rvMode !is TTPRvMode.Disabled
    }

    /**
     * Get the current mode of the rv
     */
    private fun getInterRvMode(): TTPInterstitialRvMode {
        // Example: backfill switch on and max-value switch off gives TTP_INTER_RV_BACKFILL; both
        // on gives TTP_INTER_RV_BACKFILL_AND_MAX_VALUE.
        val isInterBackfillEnabled = popupMgr?.interBackfillEnabled() ?: false

        val isMaxValueEnabled = popupMgr?.interBackfillMaxValueEnabled() ?: false

        if (!isInterBackfillEnabled && !isMaxValueEnabled) return TTPInterstitialRvMode.TTP_INTER_NORMAL
        else if (isInterBackfillEnabled && !isMaxValueEnabled) return TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
        else if (!isInterBackfillEnabled && isMaxValueEnabled) return TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
        else return TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
    }

    private fun startCaching() {
        Log.d(TAG, "startCaching")
        // When mediation is not initiated, no caching request is made here; onMediationInit makes
        // it after registration.
        if (this.adProvider.isMediationInitiated()) {
            Log.d(TAG, "startCaching::admobInitialized:")
            TTPBreadCrumbs.writeBreadCrumb("cachingAd: RV")
            this.rewardedAdsProvider.startCaching()
        } else {
            this.adProvider.register(this)
        }
    }

    private fun adShown(adNetwork: String, location: String) {
        this.popupMgr?.onShow(TTPsourceType.TTP_RV, location, adNetwork)
    }

    /**
     * Reports only the provider's load state and ignores popupMgr and backfill, unlike isReady.
     */
    fun adIsLoaded(): Boolean {
        return this.rewardedAdsProvider.loaded()
    }

    private fun popupMgrReady(): Boolean {
        // Defaults to true, so a missing popupMgr never blocks a show.
        var canShow = true
        this.popupMgr?.let {
            if (!it.shouldShow(TTPsourceType.TTP_RV)) {
                canShow = false
            }
        }
        Log.d(TAG, "popupMgrReady:: popupMgr can show RV: $canShow")
        return canShow
    }

    /**
     * Serves as the state machine's readiness test and as the second gate inside isReady.
     */
    private fun computeReadiness(): Boolean {
        if (!isEnabled()) {
            Log.d(TAG, "computeReadiness returning false: rv is disabled in configuration")
            return false
        }

        interRVBackfillManager?.let { bfManager ->
            val mode: TTPInterstitialRvMode = getInterRvMode()

            val isRvReady = bfManager.rewardedAdsService.adIsLoaded()
            val isInterReady = bfManager.interstitials.isReadyAsRVBackfill()
            Log.d(
                TAG_RV_BF,
                "isReady called for mode: $mode; isRVReady: $isRvReady; isInterReady: $isInterReady"
            )

            // MAX_VALUE counts as ready only when the RV is loaded, even though show can pick the
            // interstitial in that mode. The two backfill modes also accept a ready interstitial.
            when (mode) {
                TTPInterstitialRvMode.TTP_INTER_NORMAL -> return isRvReady
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> return (
                        isRvReady || isInterReady
                        )

                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> return isRvReady
                else -> {}
            }

            // Any mode not matched above records a backfill error code and counts as not ready.
            TTPErrorCenter.sharedInstance()
                .recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
            Log.e(TAG_RV_BF, "isReady unknown mode!")
            return false
        }

        // Without a backfill context, readiness is just the provider's load state.
        return adIsLoaded()
    }

    private fun notifyRevenuePaid(ilrdAsString: String) {
        val callback: BackgroundRevenueCallback?
        synchronized(Companion) {
            callback = backgroundRevenueCallback
        }
        if (callback != null) {
            callback.onRevenuePaid(ilrdAsString)
        } else {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
        }
    }

    private fun onClosedWithResult(result: JSONObject) {
        // Each close path reports to popupMgr before telling Unity OnRewardedAdsClosed.
        popupMgr?.onClose(TTPsourceType.TTP_RV)
        val listener = this.externalListener as UnityRewardedAdsBridge
        Log.d("TTPUnityRVDelegate", "onClosedWithResult result: $result")
        listener.messenger.unitySendMessage("OnRewardedAdsClosed", result.toString())
    }

    private fun onShowFailed() {
        popupMgr?.onShowFailed(TTPsourceType.TTP_RV)
        val listener = this.externalListener as UnityRewardedAdsBridge
        try {
            val result = JSONObject("\"shouldReward\":false")
            Log.d("TTPUnityRVDelegate", "onClosedWithResult result: $result")
            listener.messenger.unitySendMessage("OnRewardedAdsClosed", result.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun actualShow(location: String): Boolean {
        // Returns true once the request is handed to the provider; a later failure arrives through
        // onAdFailedToShow.
        this.rewardedAdsProvider.show(location)
        return true
    }

    private fun dismissAds() {
        // Result example: rewarded true plus stored ILRD keys gives shouldReward true merged with
        // those keys, and any ILRD key named shouldReward overwrites that flag.
        this.showing = false
        val result = JSONObject()
        try {
            result.put("shouldReward", rewarded)
            this.ilrdData?.let { ilrdDataJSON ->
                for (key in ilrdDataJSON.keys()) {
                    result.put(key, ilrdDataJSON.get(key))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The result is sent before ilrdData and rewarded are cleared, because it was built from
        // both of them.
        this.onClosedWithResult(result)
        this.ilrdData = null
        this.rewarded = false
        this.readinessStateMachine.onAdDismissed()
    }

    /**
     * Internal show
     */
    fun internalShow(location: String?): Boolean {
        Log.d(TAG, "show: $location")
        // Both a null and a blank location become "default" before it reaches the provider.
        var location = location ?: "default"
        if (location.isBlank()) {
            location = "default"
        }

        // isReady applies the popupMgr gate and then computeReadiness. In the backfill modes
        // computeReadiness can be true because of the interstitial alone, while show only calls
        // this method after checking that the RV is loaded.
        if (!this.isReady()) {
            return false
        } else {
            // popupMgr is told about the show request only after the readiness check passes.
            popupMgr?.onRequestShow(TTPsourceType.TTP_RV)
            return this.actualShow(location)
        }
    }

    /**
     * The popupMgr gate is checked first, so computeReadiness and its mode logging are skipped
     * whenever popupMgr declines.
     */
    override fun isReady(): Boolean {
        if (!this.popupMgrReady()) {
            return false
        }
        return this.computeReadiness()
    }

    companion object {
        private const val TAG = "TTPRewardedAdsServiceImpl"
        private const val TAG_RV_BF = "TTPInterRVBackfill"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
        /**
         * Shared by all instances, and both written and read under the companion's monitor.
         */
        private var backgroundRevenueCallback: BackgroundRevenueCallback? = null
        /**
         * Only onILRD uses this pool, to deliver the revenue callback away from the main thread.
         */
        private val sThreadPoolExecutor = ScheduledThreadPoolExecutor(3)

        /**
         * Sets the callback notified when ad revenue is paid.
         */
        @JvmStatic
        @Synchronized
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback) {
            // A later call replaces the earlier callback; revenue events that arrive before the
            // first call only log and are dropped.
            backgroundRevenueCallback = callback
        }
    }
}
