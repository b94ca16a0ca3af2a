package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdSourceType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import org.json.JSONObject

// Forwards one mediation's rewarded-video events to the MultiRewardedAdsProvider's listener, dropping those from a side that isn't involved.
internal class MediationEventsListener(
    private val multiProvider: MultiRewardedAdsProvider,
    private val source: AdSourceType
) : TTPRewardedVideoEventsListener {

    /**
     * A disable from one side is swallowed while the composite still reports a loaded ad. Only
     * when nothing is loaded does it reset the composite and forward.
     */
    override fun disableAd() {
        if (multiProvider.loaded()) {
            Log.d(LOG_TAG, "disableAd from " + source + " swallowed — other mediation still has an ad")
        } else {
            // The winner, epoch and arbitrationInFlight are reset before the listener is called.
            // The listener therefore sees the reset state.
            multiProvider.winner = AdSourceType.NONE
            multiProvider.epoch.incrementAndGet()
            multiProvider.arbitrationInFlight.set(false)
            multiProvider.listener?.disableAd()
        }
    }

    override fun onAdClicked(adNetwork: String?) {
        // Forward clicks only from the shown side or the reward side.
        if (multiProvider.shownSide == source || multiProvider.rewardSide == source) {
            multiProvider.listener?.onAdClicked(adNetwork)
        }
    }

    override fun onAdClosed(adNetwork: String?, location: String?) {
        // Only the currently shown side may close the ad; it is cleared afterwards.
        if (multiProvider.shownSide != source) {
            Log.d(LOG_TAG, "onAdClosed from " + source + " ignored — presenting=" + multiProvider.shownSide)
            return
        }
        // Clearing shownSide makes any repeated close or show failure from this side take the
        // ignored branch.
        multiProvider.shownSide = null
        multiProvider.listener?.onAdClosed(adNetwork, location)
    }

    override fun onAdFailedToLoad(adNetwork: String?, errorMessage: String?) {
        // Load failures from either side are forwarded unfiltered.
        multiProvider.listener?.onAdFailedToLoad(adNetwork, errorMessage)
    }

    override fun onAdFailedToShow(adNetwork: String?, errorMessage: String?, location: String?) {
        // Only the currently shown side's show failure is forwarded.
        if (multiProvider.shownSide != source) {
            Log.d(LOG_TAG, "onAdFailedToShow from " + source + " ignored — presenting=" + multiProvider.shownSide)
            return
        }
        multiProvider.shownSide = null
        multiProvider.listener?.onAdFailedToShow(adNetwork, errorMessage, location)
    }

    override fun onAdLoaded(adNetwork: String?) {
        // The composite records this side's load before the listener is told. A listener that
        // checks loaded() therefore already sees it.
        multiProvider.onSideLoaded(source)
        multiProvider.listener?.onAdLoaded(adNetwork)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        multiProvider.listener?.onAdRevenueReceived(revenue)
    }

    override fun onAdShown(adNetwork: String?, location: String?) {
        // Only the currently shown side's ad-shown event is forwarded.
        if (multiProvider.shownSide != source) {
            Log.d(LOG_TAG, "onAdShown from " + source + " ignored — presenting=" + multiProvider.shownSide)
            return
        }
        // shownSide is kept here, so this side's later close or show failure is still accepted.
        multiProvider.listener?.onAdShown(adNetwork, location)
    }

    override fun onILRD(ilrdData: JSONObject) {
        // Forward impression-level data from the shown side or the reward side.
        if (multiProvider.shownSide == source || multiProvider.rewardSide == source) {
            multiProvider.listener?.onILRD(ilrdData)
        }
    }

    companion object {
        private const val LOG_TAG = "TTPMultiRewardedAdsProvider"
    }
}
