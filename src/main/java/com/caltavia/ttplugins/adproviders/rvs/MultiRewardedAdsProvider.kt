package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdSourceType
import com.caltavia.ttplugins.adproviders.ProviderState
import com.caltavia.ttplugins.adproviders.TwoAdArbiter
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Combines a primary mediated provider and a CloudX rewarded ads provider into a
 * single [TTPRewardedAdsProvider]. When both sides hold an ad, [TwoAdArbiter] picks
 * the winner that [show] presents.
 *
 * Caching on each side starts only once that side's init is ready; otherwise it is
 * deferred until [flushPendingCaching] runs on an init event.
 */
internal class MultiRewardedAdsProvider(
    private val primary: PrimaryRewardedMediation,
    private val cloudX: CloudXRewardedAdsProvider,
    private val initState: ProviderState,
    private val arbiter: TwoAdArbiter,
    private val waitForBothAdsCached: () -> Boolean,
    private val cloudXFormatEnabled: () -> Boolean
) : TTPRewardedAdsProvider {

    /**
     * Receives onAdLoaded when configuration or a deferred caching start leaves an ad ready; while
     * null those notifications are dropped.
     */
    internal var listener: TTPRewardedVideoEventsListener? = null

    /**
     * Written only by show, together with rewardSide, to the same side that was presented.
     */
    @Volatile internal var shownSide: AdSourceType? = null
    // Side that presented the last ad.
    @Volatile internal var rewardSide: AdSourceType? = null

    // Set by [setConfiguration]; while true nothing is cached or shown.
    @Volatile private var primaryDisabled: Boolean = false

    // Caching requested before the side's init was ready; started later by
    // [flushPendingCaching].
    private var pendingPrimaryCaching: Boolean = false
    /**
     * Read and written only under this object's monitor, so a request deferred by startCaching
     * cannot be lost to a concurrent flush.
     */
    private var pendingCloudXCaching: Boolean = false

    // Guards against running the arbiter twice for the same pair of loads.
    // The epoch changes on [show] and on a disabling [setConfiguration], so a
    // late decision for an older pair never touches the current one.
    internal val arbitrationInFlight = AtomicBoolean(false)
    /**
     * Bumped before arbitrationInFlight is cleared, so a late arbiter callback always sees a
     * changed epoch.
     */
    internal val epoch = AtomicInteger(0)

    // Side that [show] prefers, decided when ads load.
    @Volatile internal var winner: AdSourceType = AdSourceType.NONE

    init {
        primary.setListener(MediationEventsListener(this, AdSourceType.PRIMARY))
        cloudX.setListener(MediationEventsListener(this, AdSourceType.CLOUDX))
        // Runs on every init event; the pending flags keep a side from being started twice.
        initState.addListener { flushPendingCaching() }
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.listener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        primary.rewardListener = listener
        cloudX.setRewardListener(listener)
    }

    override fun setConfiguration(mode: TTPRvMode) {
        // Any mode other than Disabled re-enables caching and showing.
        primaryDisabled = mode is TTPRvMode.Disabled
        Log.d(TAG, "setConfiguration: mode=${mode.javaClass.simpleName} primaryConfiguredDisabled=$primaryDisabled")
        if (primaryDisabled) {
            // Drop any standing winner and invalidate a pending arbitration.
            winner = AdSourceType.NONE
            epoch.incrementAndGet()
            // A stale arbiter callback returns without clearing this flag, so it must be reset
            // here or no later pair could be arbitrated.
            arbitrationInFlight.set(false)
        }
        // Forward to both sides.
        cloudX.setConfiguration(mode)
        primary.setConfiguration(mode)
        // Notify the agent if an ad is already available.
        if (loaded()) {
            Log.d(TAG, "requestReadinessEvaluation: an ad is available — notifying agent")
            listener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        // Primary info is reported first whenever it has an ad, even when the standing winner is
        // CloudX.
        return primary.getLoadedAdInfo() ?: cloudX.getLoadedAdInfo()
    }

    override fun loaded(): Boolean {
        // Readiness follows the show rule (honoring [primaryDisabled]).
        return isShowable(primary.isLoaded(), cloudX.loaded())
    }

    override fun startCaching() {
        synchronized(this) {
            // Nothing is cached while the primary is disabled by configuration.
            if (primaryDisabled) {
                Log.d(TAG, "startCaching: primary mediation disabled by configuration — skipping both mediations")
                return
            }
            Log.d(TAG, "startCaching: canStartPrimary=${initState.primaryInitialized} " +
                    "canStartCloudX=${initState.cloudXInitialized}")
            // Each side starts caching only once its init is ready; otherwise
            // the request is deferred to [flushPendingCaching].
            if (initState.primaryInitialized) {
                primary.startCaching()
            } else {
                Log.d(TAG, "startCaching: primary init not ready — caching deferred")
                pendingPrimaryCaching = true
            }
            if (initState.cloudXInitialized) {
                cloudX.startCaching()
            } else {
                Log.d(TAG, "startCaching: CloudX init not ready — caching deferred")
                pendingCloudXCaching = true
            }
        }
    }

    /**
     * The single readiness rule for both ad systems. A disabled primary never shows.
     * With [waitForBothAdsCached] on and CloudX in play, the primary ad is required,
     * plus the CloudX ad when the CloudX format is enabled. Otherwise any single
     * loaded ad is enough.
     */
    private fun isShowable(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
        if (primaryDisabled) return false
        // The hold applies while CloudX init is requested and still pending, or once it is ready.
        // If CloudX init failed, any single ad is enough. Example: hold on, CloudX pending,
        // primary loaded, CloudX not loaded, format enabled → not showable.
        if (waitForBothAdsCached() && (initState.cloudXRequested && !initState.cloudXInitialized && !initState.cloudXInitFailed || initState.cloudXInitialized)) {
            // A CloudX ad alone never satisfies the hold; with the CloudX format disabled the
            // primary alone does.
            return primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
        }
        return primaryLoaded || cloudXLoaded
    }

    override fun show(location: String) {
        // Sampled once so the hold check and the target choice see the same state.
        val primaryCached = primary.isLoaded()
        val cloudXCached = cloudX.loaded()
        Log.d(TAG, "show: location=$location primaryLoaded=$primaryCached " +
                "cloudXLoaded=$cloudXCached winner=$winner")
        if (!primaryCached && !cloudXCached) {
            Log.d(TAG, "show: no rewarded ad to show in any mediation")
            return
        }
        if (!isShowable(primaryCached, cloudXCached)) {
            Log.d(TAG, "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
            return
        }
        // Prefer the standing winner if it can show, else whichever side is loaded.
        val target = when {
            winner == AdSourceType.PRIMARY && primaryCached -> AdSourceType.PRIMARY
            winner == AdSourceType.CLOUDX && cloudXCached -> AdSourceType.CLOUDX
            primaryCached -> AdSourceType.PRIMARY
            cloudXCached -> AdSourceType.CLOUDX
            else -> AdSourceType.NONE
        }
        if (target != winner) {
            Log.d(TAG, "show: standing winner=$winner is not showable — falling back to $target")
        }
        Log.d(TAG, "present: $target location=$location")
        shownSide = target
        rewardSide = target
        // The other side becomes the winner if it still holds an ad.
        val other = if (target == AdSourceType.PRIMARY) AdSourceType.CLOUDX else AdSourceType.PRIMARY
        // Queried again rather than reusing the earlier sample.
        val otherCanShow = if (other == AdSourceType.PRIMARY) primary.isLoaded() else cloudX.loaded()
        winner = if (otherCanShow) other else AdSourceType.NONE
        // Invalidate any pending arbitration so the next pair arbitrates fresh.
        epoch.incrementAndGet()
        arbitrationInFlight.set(false)
        Log.d(TAG, "present: winner after the show is $winner")
        // The winner and epoch are updated before the ad is shown, so callbacks from the shown
        // side see the post-show state.
        when (target) {
            AdSourceType.NONE ->  Log.d(TAG, "present: NONE — nothing to show")
            AdSourceType.PRIMARY -> primary.show(location)
            AdSourceType.CLOUDX ->  cloudX.show(location)
        }
    }

    /**
     * Called when one side reports a loaded ad. If it is the only side holding an ad
     * it wins outright; otherwise the [TwoAdArbiter] decides, at most once per pair
     * of loads thanks to [arbitrationInFlight] and [epoch].
     */
    internal fun onSideLoaded(side: AdSourceType) {
        synchronized(this) {
            // Only one side has an ad: it wins outright.
            val onlyThisSideLoaded = if (side == AdSourceType.PRIMARY) !cloudX.loaded() else !primary.isLoaded()
            if (onlyThisSideLoaded) {
                Log.d(TAG, "onSideLoaded: $side is the only mediation with a cached ad — winner=$side")
                winner = side
                return
            }
            // Both sides hold an ad: arbitrate once per pair.
            if (!arbitrationInFlight.compareAndSet(false, true)) {
                Log.d(TAG, "onSideLoaded: arbitration already in flight — not starting another")
                return
            }
            val arbitratedEpoch = epoch.get()
            Log.d(TAG, "onSideLoaded: both mediations loaded — running arbiter " +
                    "(epoch=$arbitratedEpoch)")
            // The callback touches only atomic and volatile fields, so it does not depend on this
            // lock being held.
            arbiter.decideTwoLoaded(
                adType = TTPAdType.REWARDED_ADS,
                primaryInfo = primary.getLoadedAdInfo(),
                cloudXInfo = cloudX.getLoadedAdInfo()
            ) { decided ->
                // Ignore a decision for a pair that a later show() or
                // configuration has replaced.
                if (arbitratedEpoch != epoch.get()) {
                    Log.d(TAG, "onSideLoaded: arbiter decided $decided for a pair that is gone — ignored")
                    return@decideTwoLoaded
                }
                // Only a decision for the current epoch releases the flag.
                arbitrationInFlight.set(false)
                Log.d(TAG, "onSideLoaded: arbiter winner=$decided")
                winner = decided
            }
        }
    }

    // Starts caching deferred by [startCaching] once the side's init is ready,
    // then re-evaluates readiness.
    private fun flushPendingCaching() {
        synchronized(this) {
            // While disabled the pending flags are kept, so a later init event can still start
            // them.
            if (primaryDisabled) return@synchronized
            if (pendingPrimaryCaching && initState.primaryInitialized) {
                Log.d(TAG, "flushPendingCaching: starting deferred primary caching")
                pendingPrimaryCaching = false
                primary.startCaching()
            }
            if (pendingCloudXCaching && initState.cloudXInitialized) {
                Log.d(TAG, "flushPendingCaching: starting deferred CloudX caching")
                pendingCloudXCaching = false
                cloudX.startCaching()
            }
        }
        // Runs outside the lock and even when nothing was flushed, so the agent can hear about an
        // ad cached earlier.
        if (loaded()) {
            Log.d(TAG, "requestReadinessEvaluation: an ad is available — notifying agent")
            listener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    companion object {
        private const val TAG = "TTPMultiRewardedAdsProvider"
    }
}
