/*
 * Connects an interstitial manager from the injected ads manager to the plugin's interstitial
 * provider interface. The manager is built with this object as its callback listener. Load, show,
 * click, close and revenue callbacks come back through the on* methods, which report request and
 * ready events to adProvider, write logs through adLogger and forward each event to a single
 * downstream listener. That listener must be set through setListener first, because every forward
 * is null-safe and quietly drops events while none is set. Each show call stores a location and
 * mode in adLogger, and onShown reads them back.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdEventLogger
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

internal class CloudXInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val cloudXAdsManager: TTPCloudXAdsManager,
) : TTPInterstitialsProvider, TTPInterstitialAdListener {

    /**
     * The manager is created during construction with this object as its listener, so its
     * callbacks arrive here. loaded(), getLoadedAdInfo() and the shown-ad lookup in onShown all
     * read from it.
     */
    private val interstitialManager: TTPInterstitialManager =
        cloudXAdsManager.createInterstitialManager(this)
    private val adType = TTPAdType.INTERSTITIALS
    /**
     * adLogger is shared state across calls: show writes location and interRvMode into it, and
     * onShown and the ILRD methods read it or build payloads from it.
     */
    private val adLogger: AdEventLogger =
        AdEventLogger(
            serviceMap,
            adType,
            TTPMediationType.CLOUDX,
            cloudXAdsManager.getAdPlatform(),
            cloudXAdsManager.getDefaultNetworkName()
        )

    /**
     * There is one listener slot, so a second setListener call replaces the first listener. Until
     * it is set, every listener?. call below does nothing.
     */
    private var listener: TTPInterstitialEventsListener? = null

    override fun loaded(): Boolean {
        return interstitialManager.isLoaded
    }

    /**
     * Only the listener is told about this; the manager's load state is left as it is.
     */
    override fun disableAd() {
        Log.d("CloudXInterstitialsProvider", "disableAd")
        listener?.disableAd()
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        return interstitialManager.loadedAdInfo
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Revenue-paid data reaches the listener as ILRD JSON built by adLogger, tagged with the
        // ad's network.
        listener?.onILRD(adLogger.buildIlrdJson(ilrdData, ad.adNetwork))
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        adProvider.sendDebugCurrentAdShowEvent(
            adUnitIds,
            adProviders,
            revenues,
            "INTERSTITIAL"
        )
    }

    /**
     * Delegates to the three-argument overload with a null adUnitId, so the data ends in
     * adLogger.processIlrdData with no unit id and no floors.
     */
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    /**
     * shouldNotify is not checked here, unlike in onFailedToLoad. Every successful load sends a
     * success ready event with a null error and notifies the listener.
     */
    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, shouldNotify: Boolean) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onLoaded: network=${ad.adNetwork} revenue=$revenue adUnitId=$adUnitId"
        )
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
        listener?.onAdLoaded(ad.adNetwork)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("CloudXInterstitialsProvider", "onAdRevenueReceived:$revenue")
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdClicked")
        listener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdDismissedFullScreenContent")
        listener?.onAdClosed(ad.adNetwork)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorDetail: String?,
        shouldNotify: Boolean
    ) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        // When shouldNotify is false the failure is only logged. When it is true, the listener
        // always hears about it, but the failed ready event is sent only while this ad type is
        // enabled. For example, shouldNotify=true with the type disabled produces a listener call
        // and no ready event.
        if (shouldNotify) {
            if (cloudXAdsManager.isAdTypeEnabled(adType)) {
                adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
            }
            listener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onShown(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdShowedFullScreenContent")
        // location holds the location passed to the most recent show call.
        Log.d("TTPInterstitialAd", "onAdShown:location=${adLogger.location}")
        Log.d(
            "TTPInterstitialAd",
            "local log - adShow , params - ${adLogger.buildAdShowParams(interstitialManager.getShownInterstitial())}"
        )
        // The shown interstitial is looked up from the manager again here, and impression params
        // are built with a null second argument; the result is only logged.
        val impressionLog = String.format(
            "local log - %s , params - %s",
            "custom_ad_impression",
            adLogger.buildImpressionParams(interstitialManager.getShownInterstitial(), null)
        )
        Log.d("TTPInterstitialAd", impressionLog)
        listener?.onAdShown(ad.adNetwork)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, errorDetail: String?) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToShowFullScreenContent: $errorMessage")
        // Show failures are reported through adLogger along with adType, not through adProvider as
        // load results are.
        adLogger.reportShowFailure(adType, errorMessage, errorDetail)
        listener?.onAdFailedToShow(ad.adNetwork, errorMessage)
    }

    override fun setConfiguration(mode: TTPInterMode) {
        // The mode is passed straight to the manager; this class keeps no copy of it.
        interstitialManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        this.listener = listener
    }

    /**
     * Sends the request event with both minFloor and maxFloor null. The overload below
     * passes them through.
     */
    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, null, null)
    }

    override fun show(location: String) {
        Log.d("CloudXInterstitialsProvider", "show: location=$location")
        // location and interRvMode are set before show() because onShown reads adLogger when it builds
        // its log parameters.
        adLogger.location = location
        // The one-argument show always resets the mode to normal, so a mode from an earlier
        // two-argument show cannot carry over into this show's logs.
        adLogger.interRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        interstitialManager.show()
    }

    override fun startCaching() {
        Log.d("CloudXInterstitialsProvider", "startCaching")
        // Caching is left entirely to the manager; the listener later learns the result through
        // onLoaded or onFailedToLoad.
        interstitialManager.startCaching()
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onILRDDataReceived::adValue=${ilrdData.revenue}"
        )
        // This path passes adUnitId but no floors; the five-argument overload below also forwards
        // minFloor and maxFloor.
        adLogger.processIlrdData(ad, ilrdData, adUnitId)
    }

    override fun sendAdRequest(
        adUnitId: String?,
        adRequestId: String,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        adProvider.sendAdRequestEvent(
            adType,
            adUnitId,
            adRequestId,
            minFloor,
            maxFloor
        )
    }

    /**
     * Same flow as the four-argument onLoaded, and it also ignores shouldNotify, but the floor
     * values go on to the ready event.
     */
    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        adUnitId: String?,
        shouldNotify: Boolean,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onLoaded: network=${ad.adNetwork} revenue=$revenue adUnitId=$adUnitId"
        )
        adProvider.sendAdReadyEvent(
            true, ad.adNetwork, adType, ad, revenue, null, adUnitId, minFloor, maxFloor
        )
        listener?.onAdLoaded(ad.adNetwork)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorDetail: String?,
        shouldNotify: Boolean,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        // Same gating as the four-argument onFailedToLoad: the failed ready event, now with
        // floors, depends on the enabled check, while the listener call depends only on
        // shouldNotify.
        if (shouldNotify) {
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
            listener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String?,
        minFloor: Double?,
        maxFloor: Double?
    ) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onILRDDataReceived::adValue=${ilrdData.revenue}"
        )
        // Unit id and floors are passed unchanged to adLogger, which builds the ILRD record from
        // them.
        adLogger.processIlrdData(ad, ilrdData, adUnitId, minFloor, maxFloor)
    }

    /**
     * Both fields are written before interstitialManager.show() so that onShown, which may be
     * called as a result of that show, logs this call's location and mode.
     */
    override fun show(location: String, interRvMode: TTPInterstitialRvMode) {
        Log.d("CloudXInterstitialsProvider", "show: location=$location interRvMode=$interRvMode")
        adLogger.location = location
        adLogger.interRvMode = interRvMode
        interstitialManager.show()
    }
}
