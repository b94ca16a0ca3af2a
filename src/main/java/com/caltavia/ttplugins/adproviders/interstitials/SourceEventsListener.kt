package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdSourceType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener

import org.json.JSONObject

/**
 * Listener installed in each source provider. Show, close and show-failure events are
 * forwarded to the downstream only for the side that is currently presenting an ad;
 * clicks and ILRD also for the side that presented most recently.
 */
internal class SourceEventsListener(
    private val owner: MultiInterstitialsProvider,
    private val source: AdSourceType,
) : TTPInterstitialEventsListener {

    override fun onAdLoaded(adUnitId: String?) {
        // The owner's load state for this side is updated before the downstream listener reacts to
        // onAdLoaded.
        owner.onSideLoaded(source)
        owner.listener?.onAdLoaded(adUnitId)
    }

    override fun onAdFailedToLoad(errorMessage: String?, errorDetail: String?) {
        // Load failures from either side are forwarded without filtering.
        owner.listener?.onAdFailedToLoad(errorMessage, errorDetail)
    }

    override fun onAdShown(adUnitId: String?) {
        if (owner.presentingSide != source) {
            Log.d("TTPMultiInterstitialsProvider", "onAdShown from $source ignored — presenting=${owner.presentingSide}")
            return
        }
        owner.listener?.onAdShown(adUnitId)
    }

    override fun onAdClosed(adUnitId: String?) {
        if (owner.presentingSide != source) {
            Log.d("TTPMultiInterstitialsProvider", "onAdClosed from $source ignored — presenting=${owner.presentingSide}")
            return
        }
        // presentingSide is cleared before forwarding, so repeated close or failure events from
        // this side are ignored.
        owner.presentingSide = null
        owner.listener?.onAdClosed(adUnitId)
    }

    override fun onAdClicked(adUnitId: String?) {
        // lastPresentedSide lets clicks through after onAdClosed has cleared presentingSide.
        if (owner.presentingSide == source || owner.lastPresentedSide == source) {
            owner.listener?.onAdClicked(adUnitId)
        }
    }

    override fun onAdFailedToShow(errorMessage: String?, errorDetail: String?) {
        if (owner.presentingSide != source) {
            Log.d("TTPMultiInterstitialsProvider", "onAdFailedToShow from $source ignored — presenting=${owner.presentingSide}")
            return
        }
        owner.presentingSide = null
        owner.listener?.onAdFailedToShow(errorMessage, errorDetail)
    }

    override fun disableAd() {
        // Swallowed while another mediation still has a loaded ad.
        if (owner.loaded()) {
            Log.d(
                "TTPMultiInterstitialsProvider",
                "disableAd from $source swallowed — other mediation still has an ad"
            )
            return
        }
        // Nothing is loaded: end arbitration with no winner before forwarding.
        owner.winner = AdSourceType.NONE
        owner.epoch.incrementAndGet()
        owner.arbitrationInFlight.set(false)
        owner.listener?.disableAd()
    }

    override fun onAdRevenueReceived(revenue: Double) {
        owner.listener?.onAdRevenueReceived(revenue)
    }

    override fun onILRD(ilrd: JSONObject?) {
        // ILRD is accepted from the last presented side too, so data that arrives after close is
        // still forwarded.
        if (owner.presentingSide == source || owner.lastPresentedSide == source) {
            owner.listener?.onILRD(ilrd)
        }
    }
}
