/*
 * Tests the primary mediation path: the unit configuration, the floors the dynamic algorithm asks
 * at, the show, close and reward events, the floor decisions for given histories, and the retry
 * timing. Most tests start the host afresh through TestHost.startAds, which waits for the
 * mediation init. The shared state is the TTPAdHistoryCollector history. The coordinators decide
 * from the rows that trackAdRequest and trackAdResponse record, and the tests read those same rows
 * back to assert on them. Some tests also write rows directly to steer the decisions.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedFloorUnit
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrimaryMediationTest {
    /**
     * This collector is built on the application context; the tests read rows from it and also
     * write rows to it.
     */
    private val history = TTPAdHistoryCollector(RuntimeEnvironment.getApplication())

    /**
     * Returns the recorded "requests" array for that ad type and unit as a list.
     */
    private fun requests(adType: TTPAdType, unit: String): List<JSONObject> {
        var rows = listOf<JSONObject>()
        // rows is filled only if getByAdType calls back before returning; otherwise the empty list
        // is returned.
        history.getByAdType(adType, unit) { json ->
            val array = json.getJSONArray("requests")
            rows = (0 until array.length()).map { array.getJSONObject(it) }
        }
        return rows
    }

    private fun services() = TTPCommunicationInterface.getInstance().serviceManager.serviceMap


    @Test
    fun unitsLoadAtTheAlgorithmsFloorsAndTheHistoryIsKept() {
        val provider = TestHost.startAds()
        // The configured algorithm gives two floor units and one dashboard unit, in that order.
        assertEquals(TTPDynamicModeAdUnitConfiguration(listOf("inter-floor-a", "inter-floor-b"), "inter-dashboard"),
            provider.interAdUnitConfig)
        provider.primaryInterstitials.startCaching()
        TestHost.runUntil("an interstitial") { provider.primaryInterstitials.getLoaded() }
        // The extra idle time lets the remaining unit loads finish and be recorded before the
        // history is read.
        TestHost.idleFor(500)

        val first = requests(TTPAdType.INTERSTITIALS, "inter-floor-a").single()
        // The first floor unit asked once, at floor 4.0, and filled at exactly that CPM.
        assertEquals(4.0, first.getDouble("floor"), 0.0)
        assertTrue(first.getBoolean("success"))
        assertEquals(4.0, first.getDouble("cpm"), 1e-9)
        val dashboard = requests(TTPAdType.INTERSTITIALS, "inter-dashboard").single()
        // The dashboard unit's request row has no floor field.
        assertFalse(dashboard.has("floor"))
        // CPM is priced per thousand impressions, so one ad at 4.0 CPM earns 4.0 / 1000 = 0.004
        // USD.
        assertEquals(0.004, provider.primaryInterstitials.getLoadedAdInfo()!!.revenueUsd, 1e-12)
    }

    @Test
    fun primaryAdsShowCloseRewardAndPayRevenue() {
        val provider = TestHost.startAds()
        val events = mutableListOf<String>()
        provider.primaryInterstitials.setListener(object : TTPInterstitialEventsListener {
            override fun onAdLoaded(network: String?) {}
            override fun onAdFailedToLoad(network: String?, error: String?) {}
            override fun onAdShown(network: String?) { events.add("shown $network") }
            override fun onAdClosed(network: String?) { events.add("closed") }
            override fun onAdClicked(network: String?) {}
            override fun onAdFailedToShow(network: String?, error: String?) { events.add("failed") }
            override fun disableAd() {}
            override fun onAdRevenueReceived(revenue: Double) { events.add("revenue $revenue") }
            override fun onILRD(ilrd: JSONObject?) { events.add("ilrd ${ilrd!!.getString("adUnitId")}") }
        })
        // Showing before anything has loaded must produce only a failure event.
        provider.primaryInterstitials.show("level_end", null)
        TestHost.idleFor(10)
        assertEquals(listOf("failed"), events)

        provider.primaryInterstitials.startCaching()
        TestHost.runUntil("an interstitial") { provider.primaryInterstitials.getLoaded() }
        TestHost.idleFor(500)
        provider.primaryInterstitials.show("level_end", null)
        TestHost.runUntil("the close") { events.contains("closed") }
        // Each load reports the revenue of the best loaded ad, the dashboard unit's 1 CPM fill included.
        assertEquals("revenue 0.004", events[events.indexOf("shown AppLovin") - 1])
        // After dropping the first event and the revenue entries, what remains is the show, the
        // first floor unit's impression data, and the close, in that order.
        assertEquals(listOf("shown AppLovin", "ilrd inter-floor-a", "closed"), events.drop(1).dropWhile { it.startsWith("revenue") })
        TestHost.runUntil("the unit to cache again") { requests(TTPAdType.INTERSTITIALS, "inter-floor-a").size == 2 }
        // After a fill at 4.0, the unit's next request asks at floor 5.0, as in the decide test
        // below.
        assertEquals(5.0, requests(TTPAdType.INTERSTITIALS, "inter-floor-a")[1].getDouble("floor"), 0.0)

        val rewarded = provider.primaryRewarded
        val rv = mutableListOf<String>()
        rewarded.rewardListener = TTPEarnedRewardListener { amount, type, network -> rv.add("reward $amount $type $network") }
        rewarded.setListener(object : TTPRewardedVideoEventsListener {
            override fun disableAd() {}
            override fun onAdClicked(network: String?) {}
            override fun onAdClosed(network: String?, location: String?) { rv.add("closed $location") }
            override fun onAdFailedToLoad(network: String?, error: String?) {}
            override fun onAdFailedToShow(network: String?, error: String?, location: String?) {}
            override fun onAdLoaded(network: String?) {}
            override fun onAdRevenueReceived(revenue: Double) {}
            override fun onAdShown(network: String?, location: String?) { rv.add("shown $location") }
            override fun onILRD(ilrd: JSONObject?) {}
        })
        rewarded.startCaching()
        TestHost.runUntil("a rewarded ad") { rewarded.isLoaded() }
        rewarded.show("shop")
        TestHost.runUntil("the close") { rv.contains("closed shop") }
        // The reward arrives between the show and the close, with amount 1 of type coins from
        // AppLovin.
        assertEquals(listOf("shown shop", "reward 1 coins AppLovin", "closed shop"), rv)
    }

    @Test
    fun decideAnswersFollowTheUnitsHistory() {
        val provider = TestHost.startAds()
        val coordinator = DynamicModeCoordinatorImpl(services(), provider.interFloorConfiguration, history,
            provider.activity, 9)
        val rvCoordinator = DynamicModeCoordinatorImpl(services(), provider.rvFloorConfiguration, history,
            provider.activity, 10)
        // Asks for a unit's floor and steps the looper until the callback supplies (floor, delay,
        // dashboard).
        fun answer(unit: String, from: TTPDynamicModeCoordinator = coordinator): Triple<Double?, Boolean?, Boolean> {
            var result: Triple<Double?, Boolean?, Boolean>? = null
            from.getFloorForAdUnit(unit) { floor, delay, dashboard -> result = Triple(floor, delay, dashboard) }
            TestHost.runUntil("decide") { result != null }
            return result!!
        }
        // With no history, unit u starts at 4.0 with no delay flag.
        assertEquals(Triple(4.0, null, false), answer("u"))
        history.trackAdResponse(history.trackAdRequest(TTPAdType.INTERSTITIALS, null, 4.0, "u"), true, 4.0, "AppLovin")
        // A fill at 4.0 raises the next floor to 5.0.
        assertEquals(Triple(5.0, false, false), answer("u"))
        history.trackAdResponse(history.trackAdRequest(TTPAdType.INTERSTITIALS, null, 5.0, "u"), false, null, null)
        // A miss at 5.0 drops the floor to 2.5 and sets the delay flag.
        assertEquals(Triple(2.5, true, false), answer("u"))
        history.trackAdResponse(history.trackAdRequest(TTPAdType.INTERSTITIALS, null, 0.6, "u"), false, null, null)
        // After a miss at 0.6, no floor is given at all.
        assertEquals(Triple(null, null, false), answer("u"))
        // A fill at the zero floor starts the unit again at START_CPM, in both algorithms.
        for ((adType, from) in listOf(TTPAdType.INTERSTITIALS to coordinator, TTPAdType.REWARDED_ADS to rvCoordinator)) {
            history.trackAdResponse(history.trackAdRequest(adType, null, 0.0, "u"), true, 1.0, "AppLovin")
            assertEquals(Triple(4.0, false, false), answer("u", from))
        }
        // The dashboard unit gets no floor and the dashboard flag.
        assertEquals(Triple(null, false, true), answer("inter-dashboard"))
        var units: TTPDynamicModeAdUnitConfiguration? = null
        // An algorithm file that does not exist yields an empty unit list and no dashboard unit.
        AdUnitsFetcher.fetchAdUnits(provider.activity, "ttp/floors/missing.js") { units = it }
        TestHost.runUntil("getAdUnits of a missing algorithm") { units != null }
        assertEquals(TTPDynamicModeAdUnitConfiguration(emptyList(), null), units)
    }

    @Test
    fun failedLoadsBackOffAndAMissingFloorFallsToZero() {
        val provider = TestHost.startAds()
        var answer = Triple<Double?, Boolean?, Boolean>(20.0, true, false)
        // This stub coordinator answers at once with whatever answer holds at that moment, so the
        // test can switch the floor part way through the run.
        val coordinator = object : TTPDynamicModeCoordinator {
            override fun getFloorForAdUnit(adUnitKey: String, callback: (Double?, Boolean?, Boolean) -> Unit) =
                callback(answer.first, answer.second, answer.third)
        }
        val unit = TTPDynamicRewardedFloorUnit(services(), provider.primaryRewarded, "rv-test", null, history,
            coordinator, provider.primaryRewarded)
        unit.startCaching()
        // The pairs are (idle ms, expected request count). Cumulatively, the first three requests
        // fall between 1.9 and 2.2 s, 6.0 and 6.4 s, and 14.2 and 14.6 s. The gap between unfilled
        // loads at floor 20 therefore roughly doubles, from about 4 s to about 8 s.
        for ((wait, expected) in listOf(1_900L to 0, 300L to 1, 3_800L to 1, 400L to 2, 7_800L to 2, 400L to 3)) {
            TestHost.idleFor(wait)
            assertEquals(expected, requests(TTPAdType.REWARDED_ADS, "rv-test").size)
        }
        answer = Triple(null, null, false)
        TestHost.idleFor(16_500)
        // Once no floor is answered, the next recorded request is marked as a sentinel.
        assertTrue(requests(TTPAdType.REWARDED_ADS, "rv-test").last().getBoolean("sentinel"))
        TestHost.idleFor(32_500)
        // Later requests are recorded at floor 0.0, and after that the unit is ready.
        assertEquals(0.0, requests(TTPAdType.REWARDED_ADS, "rv-test").last().getDouble("floor"), 0.0)
        assertTrue(unit.isReady())
    }
}
