/*
 * Assembles the ad stack: two floor configurations, one shared history collector, the CloudX
 * manager and arbiter, and a primary and a CloudX provider per format, each pair joined into the
 * multi-provider that callers receive. Construction only builds objects. initialize() starts
 * CloudX when enabled, then launches a background coroutine that loads both formats' ad units and
 * calls initializeMax with their ids. The top-level functions fetch one format's units from its
 * floor algorithm, with the dashboard key as a fallback. Ready, request and debug-show events all
 * go through one logEvent path.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.caltavia.ttplugins.adproviders.interstitials.CloudXInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.MultiInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.PrimaryInterstitialProvider
import com.caltavia.ttplugins.adproviders.rvs.CloudXRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rvs.MultiRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rvs.PrimaryRewardedMediation
import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPEvents
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.cloudx.sdk.CloudXAdsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume

/**
 * The ad mediations. initialize() asks each format's floor algorithm for its ad units, then
 * initializes MAX with them; once MAX is ready, the primary providers get their units, the shared
 * [initState] turns primaryInitialized and the mediation listeners are told. The CloudX side
 * initializes too when its "cloudx" configuration enables it. Each format's provider joins both
 * sides, with one arbiter for when both hold an ad.
 */
class TTPAdProviderImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdProvider {
    /**
     * The activity is read once at construction. The history collector, the coordinators, the
     * ad-unit fetch and the MAX init all use it.
     */
    val activity: Activity = serviceMap.getService(TTPAppInfo::class.java).activity
    private val configuration = serviceMap.getService(TTPConfiguration::class.java)
    /**
     * Both configs are read inside MAX's init callback. A config that is still null by then leaves
     * that format's primary provider with no units, so it never reports a loaded ad.
     */
    var interAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null
    var rvAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null

    /** loaded: the primary mediation is initialized; showing/failed: CloudX's init ended so. */
    internal val initState = ProviderState(true)
    /**
     * A copy-on-write list lets register and the init callback's iteration run on different
     * threads without a concurrent-modification error.
     */
    private val mediationListeners = CopyOnWriteArrayList<TTPMediationListener>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope.
     * Dispatchers.Default keeps the ad-unit loading off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A missing floorAdjusted section becomes an empty object, so optString below yields an empty
     * algorithm path instead of throwing.
     */
    private val floorConfig = configuration.getConfiguration("floorAdjusted") ?: JSONObject()
    internal val interFloorConfiguration =
        TTPFloorAdjustedConfiguration(TTPAdType.INTERSTITIALS, floorConfig.optString("interAlgorithm"))
    internal val rvFloorConfiguration =
        TTPFloorAdjustedConfiguration(TTPAdType.REWARDED_ADS, floorConfig.optString("rvAlgorithm"))
    /**
     * One collector feeds both coordinators and both primary providers, so interstitial and
     * rewarded history share it.
     */
    private val collector = TTPAdHistoryCollector(activity)
    private val cloudXConfig = configuration.getConfiguration("cloudx") ?: JSONObject()
    /**
     * App key and placements default to empty strings when the cloudx section or a key is missing.
     * The manager is built even when CloudX is disabled.
     */
    private val cloudXAdsManager = CloudXAdsManager(
        cloudXConfig.optString("appKey"),
        cloudXConfig.optString("interstitialPlacement"),
        cloudXConfig.optString("rewardedPlacement")
    )
    /**
     * One arbiter instance serves both the interstitial and the rewarded multi-provider.
     */
    private val arbiter = TwoAdArbiter(cloudXAdsManager, PRIMARY_PLATFORM, TTPArbiterBidType.EXACT)
    /**
     * This is a lambda, so the flag is read from the configuration each time a provider asks, not
     * fixed at construction.
     */
    private val waitForBothAdsCached = { cloudXConfig.optBoolean("waitForBothAdsCached", false) }
    /**
     * Each format gets its own coordinator and script slot but the same collector. Passing this
     * lets the provider send its events through sendAdReadyEvent and sendAdRequestEvent.
     */
    internal val primaryInterstitials = PrimaryInterstitialProvider(
        serviceMap, this,
        DynamicModeCoordinatorImpl(serviceMap, interFloorConfiguration, collector, activity, INTER_SLOT), collector
    )
    internal val primaryRewarded = PrimaryRewardedMediation(
        serviceMap, this,
        DynamicModeCoordinatorImpl(serviceMap, rvFloorConfiguration, collector, activity, RV_SLOT), collector
    )

    /**
     * The last lambda asks the CloudX manager on every call whether CloudX serves this format.
     */
    private val interstitialsProvider = MultiInterstitialsProvider(
        primaryInterstitials, CloudXInterstitialsProvider(serviceMap, this, cloudXAdsManager), initState, arbiter,
        waitForBothAdsCached, { cloudXAdsManager.isAdTypeEnabled(TTPAdType.INTERSTITIALS) }
    )
    private val rewardedAdsProvider = MultiRewardedAdsProvider(
        primaryRewarded, CloudXRewardedAdsProvider(serviceMap, this, cloudXAdsManager), initState, arbiter,
        waitForBothAdsCached, { cloudXAdsManager.isAdTypeEnabled(TTPAdType.REWARDED_ADS) }
    )

    override fun getInterstitialAdsProvider(): TTPInterstitialsProvider = interstitialsProvider

    override fun getRewardedAdsProvider(): TTPRewardedAdsProvider = rewardedAdsProvider

    /**
     * CloudX's init and MAX's init run independently, and their callbacks can arrive in either
     * order. Each callback updates its own part of initState, then notifies.
     */
    fun initialize() {
        if (cloudXConfig.optBoolean("enabled", false)) {
            // This is set before the asynchronous init starts, so it is already true whenever the
            // callback runs.
            initState.cloudXRequested = true
            cloudXAdsManager.initialize { ready ->
                Log.d(TAG, "CloudX init ready=$ready")
                initState.cloudXInitialized = ready
                // The two flags are set as each other's negation, so exactly one of them is true
                // after the callback.
                initState.cloudXInitFailed = !ready
                initState.notifyListeners()
            }
        }
        // A missing section or key yields an empty string. fetchAdUnitConfig then adds no
        // dashboard fallback unit.
        val interKey = configuration.getConfiguration("interstitials")?.optString("interKey").orEmpty()
        val rvKey = configuration.getConfiguration("rewardedAds")?.optString("rvKey").orEmpty()
        // The loader receives initializeMax as a function reference, to call with the ad unit ids
        // once it has them.
        scope.launch { AdUnitConfigsLoader(this@TTPAdProviderImpl, ::initializeMax, interKey, rvKey).load() }
    }

    private fun initializeMax(adUnitIds: List<String>) {
        Log.d(TAG, "initializeMax: $adUnitIds")
        // The order inside the completion matters. Units reach the primary providers first, then
        // primaryInitialized turns true and listeners are told, so anything reacting to the init
        // finds the providers already holding their units.
        AppLovinSdk.getInstance(activity).initialize(adUnitIds) {
            interAdUnitConfig?.let { primaryInterstitials.setAdUnits(it) }
            rvAdUnitConfig?.let { primaryRewarded.setAdUnits(it) }
            initState.primaryInitialized = true
            initState.notifyListeners()
            mediationListeners.forEach { it.onMediationInit() }
        }
    }

    override fun createBannerManager(listener: TTPBannerAdsListener): TTPBannerManager =
        TTPBannerManagerImpl(serviceMap, listener)

    /**
     * This turns true only in MAX's init callback. CloudX's state plays no part in it.
     */
    override fun isMediationInitiated(): Boolean = initState.primaryInitialized

    override fun register(listener: TTPMediationListener) {
        // A listener registered twice is kept once. One registered after MAX's init is not called
        // back for the init that already happened.
        mediationListeners.addIfAbsent(listener)
    }

    /**
     * A null network, revenue, error, unit id or floor drops that key from the event.
     */
    fun sendAdReadyEvent(
        isReady: Boolean, network: String?, adType: TTPAdType, ad: TTPAd, revenue: Double?, error: String?,
        adUnitId: String?, minFloor: Double? = null, maxFloor: Double? = null
    ) = logEvent(TTPEvents.AdEvents.AD_IS_READY, JSONObject()
        .put("adType", adType.name).put("isReady", isReady).put("network", network).put("revenue", revenue)
        .put("error", error).put("adUnitId", adUnitId).put("minFloor", minFloor).put("maxFloor", maxFloor))

    /**
     * Every request carries its request id. The unit id and floors are dropped when null.
     */
    fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String, minFloor: Double?, maxFloor: Double?) =
        logEvent(TTPEvents.AdEvents.AD_REQUEST, JSONObject()
            .put("adType", adType.name).put("adUnitId", adUnitId).put("adRequestId", adRequestId)
            .put("minFloor", minFloor).put("maxFloor", maxFloor))

    /**
     * Each list becomes one JSON array in its own order, next to the format label given by the
     * caller.
     */
    fun sendDebugCurrentAdShowEvent(adUnitIds: List<String?>, adProviders: List<String?>, revenues: List<*>, adType: String) =
        logEvent(TTPEvents.AdEvents.DEBUG_CURRENT_AD_SHOW, JSONObject()
            .put("adType", adType).put("adUnitIds", JSONArray(adUnitIds)).put("adProviders", JSONArray(adProviders))
            .put("revenues", JSONArray(revenues)))

    /** To the analytics module when it is registered, else to the log. */
    private fun logEvent(name: String, params: JSONObject) {
        serviceMap.getService(Analytics::class.java)?.logEvent(2L, name, params, false, true)
            ?: Log.d(TAG, "$name: $params")
    }

    private companion object {
        const val TAG = "TTPAdProviderImpl"
        const val PRIMARY_PLATFORM = "MAX"
        /**
         * Separate script slots let the interstitial and rewarded algorithms be loaded side by
         * side.
         */
        const val INTER_SLOT = 2
        const val RV_SLOT = 3
    }
}

/** The interstitial algorithm's ad units; the dashboard key stands in when it gives none. */
suspend fun fetchInterAdUnitConfig(impl: TTPAdProviderImpl, interAdUnitKey: String): TTPDynamicModeAdUnitConfiguration? =
    fetchAdUnitConfig(impl, impl.interFloorConfiguration.algorithmPath, interAdUnitKey)

/** The rewarded algorithm's ad units; the dashboard key stands in when it gives none. */
suspend fun fetchRvAdUnitConfig(impl: TTPAdProviderImpl, rvAdUnitKey: String): TTPDynamicModeAdUnitConfiguration? =
    fetchAdUnitConfig(impl, impl.rvFloorConfiguration.algorithmPath, rvAdUnitKey)

/**
 * Suspends until the fetcher calls back, then resumes with its configuration. When the algorithm
 * gave no floor, hard-floor or no-floor unit and a dashboard key exists, that key becomes the
 * no-floor unit. For example, empty lists, a null no-floor unit and key "abc" give a config whose
 * only unit is "abc". An empty key leaves the config empty.
 */
private suspend fun fetchAdUnitConfig(impl: TTPAdProviderImpl, algorithmPath: String, dashboardKey: String) =
    suspendCancellableCoroutine { continuation ->
        AdUnitsFetcher.fetchAdUnits(impl.activity, algorithmPath) { continuation.resume(it) }
    }.let { config ->
        if (config.floorAdUnits.isEmpty() && config.hardFloorAdUnits.isEmpty() && config.noFloorAdUnit == null &&
            dashboardKey.isNotEmpty()) config.copy(noFloorAdUnit = dashboardKey) else config
    }
