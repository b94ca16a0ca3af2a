/*
 * Robolectric tests that start the plug-in through TestHost, drive the rewarded-ads service and
 * judge it by the messages it sends to Unity. The first test shows a loaded rewarded ad and reads
 * the JSON of the close message. The second builds the rewarded, interstitial and popup-manager
 * services by hand and disables the rewarded provider once both formats have loaded. It then
 * checks which popup flags let the interstitial stand in.
 */
package com.caltavia.ttplugins.rewardedads

import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.put
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl
import com.caltavia.ttplugins.popupmgr.TTPPopupMgr
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPRewardedAdsServiceImplTest {
    /**
     * Parses the JSON after ": " in the latest close message, so a later close in the same test
     * replaces an earlier one.
     */
    private fun closedResult() =
        JSONObject(TestHost.unityMessages().last { it.startsWith("OnRewardedAdsClosed") }.substringAfter(": "))

    @Test
    fun showsRewardsAndClosesForUnity() {
        val map = TestHost.start()
        val rewarded = map.getService(RewardedAds::class.java)
        TestHost.runUntil("a rewarded ad") { TestHost.unityMessages().contains("OnRewardedAdsReady: {\"loaded\":true}") }
        assertTrue(rewarded.show("shop"))
        TestHost.runUntil("the close") { TestHost.unityMessages().any { it.startsWith("OnRewardedAdsClosed") } }
        val messages = TestHost.unityMessages()
        // Expects revenue to reach Unity before the ad is announced ready, not only when it is
        // shown.
        assertTrue(messages.indexOfFirst { it.startsWith("OnRewardedAdsRevenueReceived") } < messages.indexOf("OnRewardedAdsReady: {\"loaded\":true}"))
        val result = closedResult()
        assertTrue(result.getBoolean("shouldReward"))
        assertTrue(result.getDouble("revenue") > 0)

        // Calling the failure callback directly must give a close that carries only shouldReward
        // false, with no revenue field.
        map.getService(TTPRewardedAdsServiceImpl::class.java).onAdFailedToShow("AppLovin", "expired", "shop")
        assertEquals("{\"shouldReward\":false}", closedResult().toString())
    }

    /** Services joined as the program joins them, with the popup manager's flags given. */
    private fun backfillServices(flags: String): TTPRewardedAdsServiceImpl {
        val map = TestHost.start()
        map.put(TTPPopupMgr(JSONObject(flags)), PopupMgr::class.java)
        val rewarded = TTPRewardedAdsServiceImpl(map, null)
        map.put(rewarded, TTPInterBackfillAdListener::class.java)
        val interstitials = TTPInterstitialImpl(map, null)
        rewarded.setInterstitialService(interstitials)
        // Both formats must have loaded before the rewarded provider is disabled, so only the
        // interstitial is left to serve the checks below.
        TestHost.runUntil("both formats") { rewarded.adIsLoaded() && interstitials.isReadyAsRVBackfill() }
        map.getService(TTPAdProvider::class.java).rewardedAdsProvider.setConfiguration(TTPRvMode.Disabled)
        return rewarded
    }

    @Test
    fun theBackfillModesPickTheInterstitialWhenNoRewardedAdIsReady() {
        val normal = backfillServices("{}")
        assertFalse(normal.isReady)
        assertFalse(normal.show("shop"))

        val backfill = backfillServices("""{"interBackfill":true}""")
        assertTrue(backfill.isReady)
        assertTrue(backfill.show("shop"))
        TestHost.runUntil("the backfill close") { TestHost.unityMessages().any { it.startsWith("OnRewardedAdsClosed") } }
        // The backfill still reports a rewarded show, with an empty payload.
        assertTrue(TestHost.unityMessages().contains("OnRewardedAdsShown: "))
        assertTrue(closedResult().getBoolean("shouldReward"))

        val maxValue = backfillServices("""{"interBackfillMaxValue":true}""")
        // The loaded interstitial's revenue (a floor of 4 CPM or more) came as it loaded.
        assertFalse(maxValue.isReady)
        // A rewarded revenue of 1.0 is above the interstitial's, so show is refused; at 0.0001,
        // below its 0.004 or more, the interstitial is shown.
        maxValue.onAdRevenueReceived(1.0)
        assertFalse(maxValue.show("shop"))
        maxValue.onAdRevenueReceived(0.0001)
        assertTrue(maxValue.show("shop"))

        val both = backfillServices("""{"interBackfill":true,"interBackfillMaxValue":true}""")
        // With both flags the plain backfill rule decides: the service is ready at once, with no
        // revenue reported.
        assertTrue(both.isReady)
        assertTrue(both.show("shop"))
    }
}
