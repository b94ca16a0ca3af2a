/*
 * Tests the two-source interstitial setup, where a primary provider and a CloudX provider each
 * load and TwoAdArbiter picks the one to show. The first test checks that only the winner's show
 * events reach the listener and that the winner is PRIMARY again afterwards. The second drives
 * ProviderState by hand: caching waits for each side's init, and the combined provider reports
 * loaded only when both sides hold an ad. The third checks the fallback comparison when
 * arbitration names no known winner.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.adproviders.interstitials.CloudXInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.MultiInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.PrimaryInterstitialProvider
import com.caltavia.ttplugins.adproviders.interstitials.SourceEventsListener
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.cloudx.sdk.CloudXAdsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoMediationTest {
    /**
     * Listener callbacks are stored as strings so that whole sequences can be compared.
     */
    private val events = mutableListOf<String>()
    private val recorder = object : TTPInterstitialEventsListener {
        override fun onAdLoaded(network: String?) {}
        override fun onAdFailedToLoad(network: String?, error: String?) {}
        override fun onAdShown(network: String?) { events.add("shown $network") }
        override fun onAdClosed(network: String?) { events.add("closed $network") }
        override fun onAdClicked(network: String?) {}
        override fun onAdFailedToShow(network: String?, error: String?) {}
        override fun disableAd() {}
        override fun onAdRevenueReceived(revenue: Double) { events.add("revenue $revenue") }
        // The network field shows which side's impression data arrived.
        override fun onILRD(ilrd: JSONObject?) { events.add("ilrd ${ilrd!!.getString("network")}") }
    }


    @Test
    fun theArbitersWinnerIsShownAndTheOtherSidesEventsAreDropped() {
        // The cast assumes the default configuration builds a MultiInterstitialsProvider.
        val multi = TestHost.startAds().interstitialAdsProvider as MultiInterstitialsProvider
        multi.setListener(recorder)
        TestHost.runUntil("CloudX to win the arbitration") { multi.winner == AdSourceType.CLOUDX }
        multi.show("level_end", null)
        TestHost.runUntil("the close") { events.contains("closed CloudX") }
        // A close from the primary side is fed in directly after the CloudX show, and it must not
        // appear in the events.
        SourceEventsListener(multi, AdSourceType.PRIMARY).onAdClosed("AppLovin")
        assertTrue(events.contains("revenue 0.006"))
        // With the revenue entries skipped, only the CloudX show, its impression data and its
        // close remain.
        assertEquals(listOf("shown CloudX", "ilrd CloudX", "closed CloudX"), events.dropWhile { it.startsWith("revenue") })
        // After the show, the winner is PRIMARY again.
        assertEquals(AdSourceType.PRIMARY, multi.winner)
    }

    @Test
    fun cachingWaitsForEachSidesInitAndTheHoldWaitsForBothAds() {
        val provider = TestHost.startAds()
        val map = TTPCommunicationInterface.getInstance().serviceManager.serviceMap
        val collector = TTPAdHistoryCollector(provider.activity)
        // The providers are built by hand here, so their init state comes only from the
        // ProviderState below.
        val primary = PrimaryInterstitialProvider(map, provider,
            DynamicModeCoordinatorImpl(map, provider.interFloorConfiguration, collector, provider.activity, 7), collector)
        primary.setAdUnits(provider.interAdUnitConfig!!)
        val cloudX = CloudXInterstitialsProvider(map, provider, CloudXAdsManager("key", "cx-interstitial", ""))
        // cloudXRequested is set, but neither side is marked as initialized yet.
        val state = ProviderState(true).apply { cloudXRequested = true }
        val multi = MultiInterstitialsProvider(primary, cloudX, state, TwoAdArbiter(CloudXAdsManager("key", "", ""), "MAX",
            TTPArbiterBidType.EXACT), { true }, { true })

        multi.startCaching()
        TestHost.idleFor(2_000)
        // Two seconds after startCaching, neither side has loaded, because no init has been
        // reported.
        assertFalse(primary.getLoaded() || cloudX.loaded())
        // Each init is signalled by setting its flag and then calling notifyListeners.
        state.primaryInitialized = true
        state.notifyListeners()
        TestHost.runUntil("the primary ad") { primary.getLoaded() }
        TestHost.idleFor(1_000)
        // With only the primary ad loaded, the combined provider still reports that it is not
        // loaded.
        assertFalse(multi.loaded())
        state.cloudXInitialized = true
        state.notifyListeners()
        TestHost.runUntil("both ads") { multi.loaded() }
        assertTrue(cloudX.loaded())
    }

    @Test
    fun withoutAnArbitrationAnswerTheHigherRevenueWinsAndTiesGoToPrimary() {
        // This CloudX manager always answers arbitration with "unknown", so TwoAdArbiter falls
        // back to its own comparison.
        val noAnswer = object : TTPCloudXAdsManager {
            override fun getAdPlatform() = "CloudX"
            override fun getDefaultNetworkName() = "CloudX"
            override fun createInterstitialManager(listener: TTPInterstitialAdListener) = throw UnsupportedOperationException()
            override fun createRewardedVideoManager(listener: TTPRewardedAdsListener) = throw UnsupportedOperationException()
            override fun isAdTypeEnabled(adType: TTPAdType) = true
            override fun arbitrate(adType: TTPAdType, primaryPlatform: String, primaryBidType: TTPArbiterBidType,
                                   primaryBid: TTPLoadedAdInfo, callback: TTPCloudXAdsManager.ArbitrationCallback) =
                callback.onWinner("unknown")
        }
        val arbiter = TwoAdArbiter(noAnswer, "MAX", TTPArbiterBidType.EXACT)
        // winner stays NONE unless decideTwoLoaded calls back before returning.
        fun decide(primary: Double?, cloudX: Double): AdSourceType {
            var winner = AdSourceType.NONE
            arbiter.decideTwoLoaded(TTPAdType.INTERSTITIALS, primary?.let { TTPLoadedAdInfo(it, "AppLovin", "a", "max") },
                TTPLoadedAdInfo(cloudX, "CloudX", "b", "bid")) { winner = it }
            return winner
        }
        // 0.005 beats 0.004 for CloudX.
        assertEquals(AdSourceType.CLOUDX, decide(0.004, 0.005))
        // Equal revenues go to PRIMARY.
        assertEquals(AdSourceType.PRIMARY, decide(0.005, 0.005))
        // With no primary ad, CloudX wins even at 0.001.
        assertEquals(AdSourceType.CLOUDX, decide(null, 0.001))
    }
}
