package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdSourceType
import com.caltavia.ttplugins.adproviders.ProviderState
import com.caltavia.ttplugins.adproviders.TwoAdArbiter
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * UNIFIED multi-mediation interstitial provider with arbitration.
 *
 * Presentation is driven by ONE authority: [winner], an [AdSourceType]
 *  - On a side loading, if the *other* side is not loaded the winner IS that side.
 *  - When BOTH sides have a loaded ad, the selector is consulted once per available pair and
 *    the reported winner becomes [winner].
 *
 * [show] falls back to a loaded side if the standing winner is not loaded, and presents the chosen side.
 */
internal class MultiInterstitialsProvider(
  private val primary: PrimaryInterstitialProvider,
  private val cloudX: CloudXInterstitialsProvider,
  private val initState: ProviderState,
  private val arbiter: TwoAdArbiter,
  /**
   * true = show only when both mediations are cached (while CloudX may still load),
   * false = show whichever is cached.
   */
  private val waitForBothAdsCached: () -> Boolean,
  /**
   * CloudX placement exists in the config. When false, the hold does not wait for a CloudX ad.
   */
  private val cloudXFormatEnabled: () -> Boolean
) : TTPInterstitialsProvider {

  internal var listener: TTPInterstitialEventsListener? = null

  // Side chosen by the latest show.
  @Volatile internal var presentingSide: AdSourceType? = null

  /** Last side actually presented. */
  @Volatile internal var lastPresentedSide: AdSourceType? = null

  /**
   * True when the configuration disables the primary mediation. While set, no caching starts
   * and no ad counts as showable.
   */
  @Volatile private var primaryDisabled = false

  /**
   * [startCaching] arrived before the provider finished initializing,
   * so its startCaching() was deferred. Replayed by [flushPendingCaching]
   * once [initState] reports that side initialized.
   */
  private var primaryCachePending = false
  private var cloudXCachePending = false

  // One async selection pass at a time.
  internal val arbitrationInFlight = AtomicBoolean(false)

  // The CURRENT standing answer: which side the arbitration chooses to present when
  // the player's show arrives (winner-only model).
  @Volatile internal var winner: AdSourceType = AdSourceType.NONE

  // Bumped whenever the loaded pair is consumed or reset; stale arbiter decisions are dropped.
  internal val epoch = AtomicInteger(0)

  init {
    primary.setListener(SourceEventsListener(this, AdSourceType.PRIMARY))
    cloudX.setListener(SourceEventsListener(this, AdSourceType.CLOUDX))
    // Every init state change retries the deferred caching and rechecks readiness.
    initState.addListener { flushPendingCaching() }
  }

  /**
   * Primary's info wins when both sides have an ad.
   */
  override fun getLoadedAdInfo(): TTPLoadedAdInfo? = primary.getLoadedAdInfo() ?: cloudX.getLoadedAdInfo()

  /** True when an ad may be shown according to [isShowable]. */
  override fun loaded(): Boolean =
    isShowable(primary.getLoaded(), cloudX.loaded())

  /**
   * Set the provider configuration.
   */
  override fun setConfiguration(mode: TTPInterMode) {
    primaryDisabled = mode is TTPInterMode.Disabled
    Log.d(
      TAG, "setConfiguration: mode=${mode::class.java.simpleName} " +
          "primaryConfiguredDisabled=$primaryDisabled"
    )
    // Disabling drops the standing winner and any pending arbiter decision, so nothing stale is
    // presented if the mode is later re-enabled.
    if (primaryDisabled) {
      winner = AdSourceType.NONE
      epoch.incrementAndGet()
      arbitrationInFlight.set(false)
    }
    // configure both subs unconditionally.
    cloudX.setConfiguration(mode)
    primary.setConfiguration(mode)
    // A mode change can release a hold, so the listener may need to hear that an ad is now
    // available.
    requestReadinessEvaluation()
  }

  override fun setListener(listener: TTPInterstitialEventsListener) {
    this.listener = listener
  }

  /** Show a normal interstitial that is ready to be shown */
  override fun show(location: String) {
    show(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)
  }

  /** Start caching in both mediations, deferring any whose init is not ready. */
  @Synchronized
  override fun startCaching() {
    if (primaryDisabled) {
      Log.d(TAG, "startCaching: primary mediation disabled by configuration — skipping both mediations")
      return
    }
    Log.d(TAG, "startCaching: canStartPrimary=${initState.primaryInitialized} canStartCloudX=${initState.cloudXInitialized}")
    // Primary caching waits on initState.primaryInitialized while CloudX waits on
    // initState.cloudXInitialized. Each deferred side is replayed separately by flushPendingCaching.
    if (initState.primaryInitialized) {
      primary.startCaching()
    } else {
      Log.d(TAG, "startCaching: primary init not ready — caching deferred")
      primaryCachePending = true
    }
    if (initState.cloudXInitialized) {
      cloudX.startCaching()
    } else {
      Log.d(TAG, "startCaching: CloudX init not ready — caching deferred")
      cloudXCachePending = true
    }
  }


  /**
   * Present the standing [winner], falling back to a loaded side when it is not showable.
   */
  override fun show(location: String, mode: TTPInterstitialRvMode?) {
    val primaryHasAd = primary.getLoaded()
    val cloudXHasAd = cloudX.loaded()
    Log.d(
      TAG, "show: location=$location primaryLoaded=$primaryHasAd cloudXLoaded=$cloudXHasAd " +
          "winner=$winner"
    )
    if (!primaryHasAd && !cloudXHasAd) {
      Log.d(TAG, "show: no interstitial to show in any mediation")
      return
    }
    if (!isShowable(primaryHasAd, cloudXHasAd)) {
      Log.d(TAG, "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
      return
    }
    val winnerLoaded = when (winner) {
      AdSourceType.PRIMARY -> primaryHasAd
      AdSourceType.CLOUDX -> cloudXHasAd
      else -> false
    }
    val side = if (winnerLoaded) {
      winner
    } else {
      // Fall back to a showable side when the standing winner is not showable.
      val fallback = when {
        // Reached when the winner is NONE or not cached, such as while an arbiter pass is pending.
        // Primary is preferred when both are cached.
        primaryHasAd -> AdSourceType.PRIMARY  // prefer primary when both are cached
        cloudXHasAd -> AdSourceType.CLOUDX
        else -> AdSourceType.PRIMARY
      }
      if (fallback != winner) {
        Log.d(TAG, "show: standing winner=$winner is not showable — falling back to $fallback")
      }
      fallback
    }
    Log.d(TAG, "present: $side location=$location")
    presentingSide = side
    lastPresentedSide = side
    val loser = if (side == AdSourceType.PRIMARY) AdSourceType.CLOUDX else AdSourceType.PRIMARY
    // Hand the standing answer to the other side only if it still has a cached ad. Otherwise reset
    // to NONE so the next load makes its side the winner directly.
    winner = if (side == AdSourceType.PRIMARY) {
      if (cloudX.loaded()) loser else AdSourceType.NONE
    } else {
      if (primary.getLoaded()) loser else AdSourceType.NONE
    }
    // Invalidates any arbiter callback started for the pair just consumed. Clearing the in-flight
    // flag lets the next load of both sides start a fresh pass.
    epoch.incrementAndGet()
    arbitrationInFlight.set(false)
    Log.d(TAG, "present: winner after the show is $winner")
    when (side) {
      AdSourceType.PRIMARY -> primary.show(location, mode)
      AdSourceType.CLOUDX -> cloudX.show(location, mode ?: TTPInterstitialRvMode.TTP_INTER_NORMAL)
      else -> Log.d(TAG, "present: NONE — nothing to show")
    }
  }

  /**
   * Decides whether an ad may be shown given which mediations have a cached ad.
   *
   * With the [waitForBothAdsCached] switch OFF, either cached ad is enough.
   * With it ON, primary must be cached, plus CloudX when its format is enabled,
   * but only while CloudX may still load; otherwise either cached ad is enough.
   */
  private fun isShowable(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
    // Nothing is showable while primary is disabled by configuration.
    if (primaryDisabled) return false
    if (!waitForBothAdsCached()) {
      // waitForBothAdsCached=false choose either.
      return primaryLoaded || cloudXLoaded
    }
    // waitForBothAdsCached=true: hold only when the second side may still arrive.
    val cloudXMayStillLoad =
      (initState.cloudXRequested && !initState.cloudXInitialized && !initState.cloudXInitFailed) || initState.cloudXInitialized
    // When CloudX can no longer load, waiting for both would hold forever, so either cached ad is
    // enough.
    return if (!cloudXMayStillLoad) {
      // Single-ad flow. We are not going to have both of them.
      primaryLoaded || cloudXLoaded
    } else {
      // Example with the hold on and CloudX still able to load: primary cached and CloudX not
      // gives false. If the CloudX format is disabled, primary alone gives true.
      primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
    }
  }

  /** Replays deferred [startCaching] calls once provider initialization completes. */
  private fun flushPendingCaching() {
    // Uses the same monitor as startCaching so the pending flags are not read and written
    // concurrently. The listener is notified outside the lock.
    synchronized(this) {
      if (!primaryDisabled) {
        if (primaryCachePending && initState.primaryInitialized) {
          Log.d(TAG, "flushPendingCaching: starting deferred primary caching")
          primaryCachePending = false
          primary.startCaching()
        }
        if (cloudXCachePending && initState.cloudXInitialized) {
          Log.d(TAG, "flushPendingCaching: starting deferred CloudX caching")
          cloudXCachePending = false
          cloudX.startCaching()
        }
      }
    }
    // Notify the listener if an ad became available.
    requestReadinessEvaluation()
  }

  /**
   * Re-reasons readiness from the current state.
   */
  private fun requestReadinessEvaluation() {
    // The listener hears onAdLoaded only when an ad is showable, so an ad held by the
    // wait-for-both rule wakes nobody.
    if (!loaded()) return // still holding (or truly empty) — nothing to wake
    Log.d(TAG, "requestReadinessEvaluation: an ad is available — notifying agent")
    listener?.onAdLoaded(getLoadedAdInfo()?.networkName)
  }

  /**
   * Called when a side finished loading an interstitial ad.
   * The function that drives the winner arbitration.
   */
  @Synchronized
  fun onSideLoaded(side: AdSourceType) {
    // With only this side cached there is nothing to arbitrate, so it wins directly with no
    // arbiter call.
    val otherLoaded = if (side === AdSourceType.PRIMARY) cloudX.loaded() else primary.getLoaded()
    if (!otherLoaded) {
      // Only this side has a cached ad.
      Log.d(TAG, "onSideLoaded: $side is the only mediation with a cached ad — winner=$side")
      winner = side
      return
    }
    // Only one selection pass at a time. A second load while a pass is pending keeps the current
    // winner until that pass answers.
    if (!arbitrationInFlight.compareAndSet(false, true)) {
      Log.d(TAG, "onSideLoaded: arbitration already in flight — not starting another")
      return
    }
    val epochAtStart = epoch.get()
    Log.d(TAG, "onSideLoaded: both mediations loaded — running arbiter (epoch=$epochAtStart)")
    arbiter.decideTwoLoaded(
      TTPAdType.INTERSTITIALS, primary.getLoadedAdInfo(), cloudX.getLoadedAdInfo()
    ) { decided ->
      // Ignore decisions for a pair that a show or reconfiguration has since consumed.
      if (epochAtStart != epoch.get()) {
        Log.d(TAG, "onSideLoaded: arbiter decided $decided for a pair that is gone — ignored")
        return@decideTwoLoaded
      }
      // The flag is cleared only when the epoch still matches. On a stale decision whoever bumped
      // the epoch already cleared it, and clearing again could release a newer pass.
      arbitrationInFlight.set(false)
      Log.d(TAG, "onSideLoaded: arbiter winner=$decided")
      winner = decided
    }
  }

  private companion object { const val TAG = "TTPMultiInterstitialsProvider" }
}
