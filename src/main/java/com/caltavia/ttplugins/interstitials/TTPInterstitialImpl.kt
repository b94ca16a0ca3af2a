/*
 * Runs interstitial ads for a Unity host. It takes its collaborators from a service map. It
 * decides readiness from the configured mode, the no-ads purchase flag and whether the provider
 * holds a loaded ad. Provider events for load, show, close and revenue are relayed to Unity, the
 * popup manager, analytics and an optional backfill listener. Caching starts at construction when
 * remote config is missing or disabled; otherwise it waits for onRemoteConfigReady. Each show goes
 * through the popup manager's decision before actualShow hands it to the provider. The shownAsRv
 * flag set there decides which source type and callbacks the later shown, closed and failed events
 * use.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAdReadinessStateMachine
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import java.util.concurrent.ScheduledThreadPoolExecutor

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class TTPInterstitialImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : Interstitials, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener,
    TTPMediationListener, TTPInterstitialEventsListener {
    /**
     * Receives the ILRD payload as a JSON string. It is stored in the companion object, so one
     * callback serves every instance.
     */
    interface BackgroundRevenueCallback {
        fun onRevenuePaid(message: String)
    }

    private val adProvider: TTPAdProvider
    private val connectivityManager: TTPConnectivityManager
    private val interstitialAdsProvider: TTPInterstitialsProvider
    private val interParser: InterstitialConfigParser
    private val readinessStateMachine: TTPAdReadinessStateMachine
    /**
     * True from onAdShown until onAdClosed or onAdFailedToShow. isViewVisible reports it.
     */
    private var showing = false
    /**
     * Set by actualShow on each show. It is true for any mode other than TTP_INTER_NORMAL, meaning
     * a rewarded-video backfill show. It is cleared only after the close or show-failure handlers
     * have read it.
     */
    private var shownAsRv = false
    /**
     * NaN until onAdRevenueReceived, and set back to NaN when an ad is shown or fails to show.
     * Popup manager checks get it multiplied by 1000, so 0.0025 is passed as 2.5, and NaN stays
     * NaN.
     */
    private var loadedAdRevenue = Double.NaN
    /**
     * Last location given to show or showAsRVBackfill. The shown and failed-to-show handlers read
     * it.
     */
    private var location: String? = null
    /**
     * Latest ILRD payload. It is sent to Unity on a normal close and to the backfill listener on a
     * backfill close.
     */
    private var ilrdData: JSONObject? = null
    private var interBackfillAdListener: TTPInterBackfillAdListener? = null

    // health
    private val healthManager: TTPIHealthEventsManager?

    // analytics
    private val analytics: Analytics?
    private val appsFlyer: AppsFlyer?

    // popupMgr
    private val popupMgr: PopupMgr?

    // interstitials is disabled due to noAds purchase
    private var noAdsPurchased: Boolean = false

    // unity interstitial delegate
    private var externalListener: UnityInterstitialDelegate

    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java)
        connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)

        interstitialAdsProvider = adProvider.getInterstitialAdsProvider()
        interParser = InterstitialConfigParser(serviceMap)

        // The state machine gets computeReadiness as its check and two callbacks. Both callbacks
        // send OnInterstitialLoaded to Unity, the first with loaded true and the second with
        // loaded false.
        readinessStateMachine = TTPAdReadinessStateMachine(
            TAG,
            { computeReadiness() },
            {
                Log.d("TTPUnityInterstitialDelegate", "adIsReady")
                val message = JSONObject()
                // If the put throws, the exception is swallowed and the message is still sent.
                try {
                    message.put("loaded", true)
                } catch (e: JSONException) {
                }
                externalListener.unityMessenger.unitySendMessage("OnInterstitialLoaded", message.toString())
            },
            {
                Log.d("TTPUnityInterstitialDelegate", "adIsNotReady")
                val message = JSONObject()
                try {
                    message.put("loaded", false)
                } catch (e: JSONException) {
                }
                externalListener.unityMessenger.unitySendMessage("OnInterstitialLoaded", message.toString())
            }
        )

        Log.d(TAG, "Interstitials start.")
        ilrdData = null
        interBackfillAdListener =
            serviceMap.getService(TTPInterBackfillAdListener::class.java)

        // Registers this object for provider events, which land in the onAd* overrides below.
        interstitialAdsProvider.setListener(this)

        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        val currMode: TTPInterMode = interParser.mode

        // Key and waterfall come from the parser's current state here. onRemoteConfigReady pushes
        // them again after it re-parses.
        healthManager?.let {
            it.setInterKey(interParser.interKey)
            it.setInterWaterfall(interParser.interWaterfall)
        }

        // init analytics
        analytics = serviceMap.getService(Analytics::class.java)
        appsFlyer = serviceMap.getService(AppsFlyer::class.java)

        // init popupMgr
        popupMgr = serviceMap.getService(PopupMgr::class.java)

        // init billing
        val billing: Billing? = serviceMap.getService(Billing::class.java)

        // Without a billing service the no-ads flag stays false, so interstitials stay available.
        // With one, the current purchase state is read and later changes arrive through
        // noAdsPurchased.
        billing?.let {
            it.registerNoAdsItemPurchasedListener(this)
            this.noAdsPurchased = it.isNoAdsItemPurchased()
        } ?: run {
            this.noAdsPurchased = false
        }

        // init unity interstitial delegate
        externalListener = UnityInterstitialDelegate(
            serviceMap.getService(TTPUnityMessenger::class.java)
        )

        // init remote config
        val rcManager: RemoteConfig? = serviceMap.getService(RemoteConfig::class.java)
        // When remote config is enabled, setting the mode and starting caching wait for
        // onRemoteConfigReady. Otherwise the parsed mode is applied now, and Disabled mode skips
        // both.
        if (rcManager != null && rcManager.isEnabled()) {
            rcManager.addListener(this)
        } else if (currMode !is TTPInterMode.Disabled) {
            // register to AdProvider for Mediation initialization
            interstitialAdsProvider.setConfiguration(currMode)
            startCaching()
        }
    }

    override fun disableAd() {
        readinessStateMachine.onDisabled()
        // The backfill listener is told only when a backfill option is enabled on the popup
        // manager.
        if (isInterBackfillOrMaxValueEnabled()) interBackfillAdListener?.disableInters()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("BuildConfig.VERSION_NAME")
    }

    /**
     * The popup manager can veto before the readiness check runs. The revenue it receives is
     * scaled by 1000, as described at loadedAdRevenue.
     */
    override fun isReady(): Boolean {
        popupMgr?.let {
            if (!it.shouldShow(TTPsourceType.TTP_INTERSTITIAL, loadedAdRevenue * 1000)) {
                return false
            }
        }
        return computeReadiness()
    }

    override fun isReadyAsRVBackfill(): Boolean {
        // Checks only that the provider has an ad loaded. It ignores Disabled mode, the no-ads
        // flag and the popup manager.
        return interstitialAdsProvider.loaded()
    }

    private fun isReadyActualShow(popupMgrDecision: PopupMgr.ShouldShowStatus): Boolean {
        // Only SHOULD_SHOW and SHOULD_SHOW_ECPM_THRESHOLD let the show go on. Without a popup
        // manager the decision is ignored entirely.
        if (popupMgr != null
            && popupMgrDecision != PopupMgr.ShouldShowStatus.SHOULD_SHOW
            && popupMgrDecision != PopupMgr.ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD
        ) {
            return false
        }

        return computeReadiness()
    }

    override fun isViewVisible(): Boolean {
        return showing
    }

    /**
     * Clearing the flag restarts caching. Setting it only logs, because computeReadiness already
     * returns false while it is set. In both cases evaluate lets the state machine report any
     * change to Unity.
     */
    override fun noAdsPurchased(value: Boolean) {
        noAdsPurchased = value
        if (!value) {
            startCaching()
        } else {
            Log.v(TAG, "disabling due to noAds purchase")
        }

        readinessStateMachine.evaluate()
    }

    override fun onAdClicked(adNetwork: String?) {
        Log.d(TAG, "onAdClicked")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClicked:adNetwork=" + adNetwork)
    }

    override fun onAdClosed(adNetwork: String?) {
        Log.d(TAG, "interstitialDidDismissScreen")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClosed:adNetwork=" + adNetwork)

        // Order matters here. onClosed and the backfill check both read shownAsRv, so it is reset
        // only at the end.
        showing = false
        onClosed()

        readinessStateMachine.onAdDismissed()

        if (shownAsRv && isInterBackfillOrMaxValueEnabled()) {
            interBackfillAdListener?.onAdClosed(ilrdData)
        }

        shownAsRv = false
    }

    override fun onAdFailedToLoad(
        loadAdError: String?,
        adNetwork: String?
    ) {
        Log.d(TAG, "onAdFailedToLoad: $loadAdError")
        TTPBreadCrumbs.writeBreadCrumb(
            "TTPInterstitials:onAdFailedToLoad:adNetwork=" + adNetwork + " error="
                    + loadAdError
        )

        // Re-evaluating lets a loss of readiness reach Unity as loaded=false.
        readinessStateMachine.evaluate()

        if (isInterBackfillOrMaxValueEnabled()) {
            interBackfillAdListener?.onAdFailedToLoad()
        }
    }

    override fun onAdFailedToShow(adNetwork: String?, adError: String?) {
        // Runs before anything is reset, so it still sees this show's shownAsRv and picks the
        // right source type.
        onShowFailed()

        showing = false
        loadedAdRevenue = Double.NaN

        readinessStateMachine.onAdDismissed()


        if (shownAsRv && isInterBackfillOrMaxValueEnabled()) {
            // Backfill failures carry the location of the failed show.
            interBackfillAdListener?.onAdFailedToShow(location)
        }

        shownAsRv = false
    }

    override fun onAdLoaded(adNetwork: String?) {
        Log.d(TAG, ": interstitialDidReceiveAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdLoaded")

        readinessStateMachine.evaluate()

        if (isInterBackfillOrMaxValueEnabled()) {
            interBackfillAdListener?.onAdLoaded()
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
        // The stored value feeds the popup manager checks in isReady and show until the next shown
        // or failed show.
        loadedAdRevenue = revenue
        externalListener.sendAdRevenue(revenue)
        interBackfillAdListener?.onInterRevenueReceived(revenue)
    }

    override fun onAdShown(adNetwork: String?) {
        Log.d(TAG, "interstitialWillPresentScreen")
        showing = true
        // The loaded ad is used up, so its revenue no longer applies to the next decision. The
        // backfill listener's copy is reset as well.
        loadedAdRevenue = Double.NaN
        interBackfillAdListener?.resetInterRevenue()
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdOpened")

        // A null location is reported as an empty string.
        adShown(adNetwork, location ?: "")

        // Send to external listener
        Log.d("TTPUnityInterstitialDelegate", "onShown")
        externalListener.unityMessenger.unitySendMessage("OnInterstitialShown", "")

        readinessStateMachine.onAdShown()

        popupMgr?.onDidShow(TTPsourceType.TTP_INTERSTITIAL)

        if (shownAsRv && isInterBackfillOrMaxValueEnabled()) {
            interBackfillAdListener?.onAdShownBFAD(adNetwork)
        }
    }

    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onPaidEvent: $ilrdParams")
        // The payload is kept even without a callback, because onClosed and the backfill close use
        // it.
        ilrdData = ilrdParams
        if (backgroundRevenueCallback == null) {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
            return
        }
        val runnable =
            Runnable {
                Log.d(TAG, "onPaidEvent:runnable run")
                notifyRevenuePaid(
                    if (ilrdParams != null) ilrdParams.toString() else ""
                )
            }
        // On the main thread the callback runs on the shared pool. On any other thread it runs
        // inline on the calling thread.
        if (TTPUtils.isMainThread()) {
            sThreadPoolExecutor.execute(runnable)
        } else {
            runnable.run()
        }
    }

    override fun onMediationInit() {
        Log.d(TAG, "startCaching::admobInitialized:")
        interstitialAdsProvider.startCaching()
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $parameters")
        // Re-parses settings from the remote parameters. The mode is then pushed to the provider
        // even when it is Disabled, but caching starts only for other modes.
        interParser.parse(parameters)

        val currInterKey: String = interParser.interKey
        healthManager?.let {
            it.setInterKey(currInterKey)
            it.setInterWaterfall(interParser.interWaterfall)
        }

        Log.d(TAG, "onRemoteConfigReady configuration = " + interParser.describe())

        val currMode: TTPInterMode = interParser.mode
        interstitialAdsProvider.setConfiguration(currMode)

        if (currMode !is TTPInterMode.Disabled) {
            startCaching()
        }
        Log.d(TAG, "onRemoteConfigReady: key=" + currInterKey)
    }

    override fun show(location: String): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("$TAG:show:location=$location")
        Log.d(TAG, "show: $location")
        // no inter key configured: report a fake impression
        if (interParser.interKey.isEmpty()) {
            sendFakeImpression(location)
        }

        // Captured before the decision and logged as "cached".
        val loaded: Boolean = interstitialAdsProvider.loaded();

        this.location = location

        // Stays SHOULD_SHOW when there is no popup manager.
        var popupMgrDecision: PopupMgr.ShouldShowStatus = PopupMgr.ShouldShowStatus.SHOULD_SHOW
        popupMgr?.let {
            popupMgrDecision = it.shouldShowStatus(
                TTPsourceType.TTP_INTERSTITIAL,
                location,
                loadedAdRevenue * 1000
            )
        }

        // onRequestShow is called only when the show actually goes ahead.
        val ret = if (isReadyActualShow(popupMgrDecision)) {
            popupMgr?.onRequestShow(TTPsourceType.TTP_INTERSTITIAL)
            actualShow(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)
        } else false

        // Logged for every call, whether or not an ad was shown.
        sendGameAdLocation(location, popupMgrDecision.toString(), loaded)
        return ret
    }

    private fun actualShow(
        location: String,
        shownInterAsRVMode: TTPInterstitialRvMode
    ): Boolean {

        shownAsRv = shownInterAsRVMode !== TTPInterstitialRvMode.TTP_INTER_NORMAL
        // Returns true once the request is handed off. The real outcome arrives later through
        // onAdShown or onAdFailedToShow.
        interstitialAdsProvider.show(location, shownInterAsRVMode)
        return true
    }

    override fun showAsRVBackfill(
        location: String,
        mode: TTPInterstitialRvMode
    ): Boolean {
        Log.d(TAG, "showAsRVBackfill: $location")

        // Unlike show, only the popup manager's TTP_RV check applies here, and computeReadiness is
        // not consulted.
        popupMgr?.let {
            if (!it.shouldShow(TTPsourceType.TTP_RV)) {
                return false
            }
        }

        this.location = location
        return actualShow(location, mode)
    }

    private fun notifyRevenuePaid(ilrdData: String) {
        val callback: BackgroundRevenueCallback?
        synchronized(Companion) {
            callback = backgroundRevenueCallback
        }
        if (callback != null) {
            callback.onRevenuePaid(ilrdData)
        } else {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
        }
    }

    private fun adShown(adNetwork: String?, location: String) {
        // Backfill shows are reported to the popup manager as TTP_RV, and normal shows as
        // TTP_INTERSTITIAL.
        popupMgr?.onShow(if (shownAsRv) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL, location, adNetwork)
    }

    private fun onShowFailed() {
        popupMgr?.onShowFailed(if (shownAsRv) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL)
        // Unity gets OnInterstitialClosed only for normal shows. Backfill failures go to the
        // backfill listener in onAdFailedToShow instead.
        if (!shownAsRv) {
            Log.d("TTPUnityInterstitialDelegate", "onClosed")
            externalListener.unityMessenger.unitySendMessage("OnInterstitialClosed", "")
        }
    }

    private fun onClosed() {
        if (!shownAsRv) {
            popupMgr?.onClose(TTPsourceType.TTP_INTERSTITIAL)
            Log.d("TTPUnityInterstitialDelegate", "onClosed")
            // Sends the latest ILRD payload, or an empty string if there is none.
            externalListener.unityMessenger.unitySendMessage("OnInterstitialClosed", ilrdData?.toString() ?: "")
        }
    }

    private fun isEnabled(): Boolean {
        return interParser.mode !is TTPInterMode.Disabled
    }

    /**
     * Checks in order: the mode is not Disabled, no-ads is not purchased, and the provider has an
     * ad loaded. The state machine and both show paths rely on this.
     */
    private fun computeReadiness(): Boolean {
        // If feature is disabled, return false
        if (!isEnabled()) {
            Log.d(TAG, "computeReadiness returning false: inters are disabled in configuration")
            return false
        }

        if (noAdsPurchased) {
            return false
        }

        return interstitialAdsProvider.loaded()
    }

    private fun startCaching() {
        Log.d(TAG, "startCaching")

        // After a no-ads purchase, caching still runs when a backfill option is enabled. This
        // keeps ads loaded for showAsRVBackfill, which skips computeReadiness.
        if (noAdsPurchased && !isInterBackfillOrMaxValueEnabled()) {
            Log.d(TAG, "startCaching: disabled due to noAds purchase")
            return
        }

        // Until mediation is initiated, this registers as a mediation listener. onMediationInit
        // then starts caching on the provider.
        if (adProvider.isMediationInitiated()) {
            Log.d(TAG, "startCaching::admobInitialized:")
            interstitialAdsProvider.startCaching()
        } else {
            adProvider.register(this)
        }
    }

    private fun isInterBackfillOrMaxValueEnabled(): Boolean {
        // popupMgr is a val, so the null check smart-casts it for both calls.
        return popupMgr != null && (popupMgr.interBackfillEnabled() || popupMgr.interBackfillMaxValueEnabled())
    }

    private fun sendFakeImpression(location: String?) {
        val params: JSONObject = JSONObject()
        params.put("location", location)

        analytics?.let {
            it.logEvent(2L, "fakeImpression", params, false, true)
        }

        appsFlyer?.let {
            it.logEvent("fakeImpression", params)
        }
    }

    private fun sendGameAdLocation(location: String?, popupMgrDecision: String, cached: Boolean) {
        try {
            val params: JSONObject = JSONObject()
            params.put("adType", INTERSTITIAL_AD_TYPE);
            params.put("location", location);
            params.put("popupMgrDecision", popupMgrDecision);
            params.put("cached", cached);
            // A JSONException from any put skips the analytics event entirely. The exception is
            // only printed.
            params.put("internetConnection", connectivityManager.isConnectedToTheInternet());

            analytics?.let {
                it.logEvent(2L, "gameAdLocation", params, false, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val TAG = "TTPInterstitialImpl"
        private const val INTERSTITIAL_AD_TYPE = "INTERSTITIAL"

        /**
         * Three threads shared by all instances. They are used only to run revenue callbacks off
         * the main thread.
         */
        private val sThreadPoolExecutor = ScheduledThreadPoolExecutor(3)
        private var backgroundRevenueCallback: BackgroundRevenueCallback? = null

        /**
         * Exposed as a static method for Java callers. Passing null stops delivery: onILRD then
         * returns early without scheduling anything.
         */
        @JvmStatic
        @Synchronized
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback?) {
            backgroundRevenueCallback = callback
        }
    }

}
