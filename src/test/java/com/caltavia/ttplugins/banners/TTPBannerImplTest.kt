/*
 * Robolectric tests of banners through TTPBannerImpl, the provider's banner manager and the Unity
 * messages TestHost records. The first test follows show and hide, per-reason hide requests,
 * refresh across pause and resume, and the no-ads purchase. The second checks a show issued right
 * at startup. The third drives the manager's key changes directly and records each listener call
 * in order. Time is advanced with TestHost.idleFor, sized from MaxAdView.LOAD_MS and REFRESH_MS.
 */
package com.caltavia.ttplugins.banners

import android.view.View
import com.applovin.mediation.ads.MaxAdView
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPBannerImplTest {
    private fun container() = TestHost.bannerContainer()

    /**
     * Idles 10 ms before reading, so a visibility change queued on the looper takes effect first.
     */
    private fun visible(): Boolean {
        TestHost.idleFor(10)
        return container().visibility == View.VISIBLE
    }

    /**
     * Each OnBannersILRD message counts as one revenue report, so the count tracks loads and
     * refreshes.
     */
    private fun ilrdCount() = TestHost.unityMessages().count { it.startsWith("OnBannersILRD") }

    @Test
    fun unityShowsAndHidesBannersThatFollowTheLifeCycle() {
        val provider = TestHost.startAds()
        val map = TTPCommunicationInterface.getInstance().serviceManager.serviceMap
        val banners = map.getService(TTPBannerImpl::class.java)
        // After startup the ready message carries an empty payload.
        assertTrue(TestHost.unityMessages().contains("OnBannersReady: "))

        assertTrue(banners.show())
        TestHost.runUntil("the banner's revenue") { ilrdCount() == 1 }
        val density = provider.activity.resources.displayMetrics.density
        // Height is reported in pixels as 50dp times density, truncated. For example, density 1.5
        // gives 75.
        assertTrue(TestHost.unityMessages().contains("OnBannersHeightChanged: ${(50 * density).toInt()}"))
        // The ILRD payload is the JSON after ": ", and its revenue must be 0.001.
        assertEquals(0.001, JSONObject(TestHost.unityMessages().last { it.startsWith("OnBannersILRD") }
            .substringAfter(": ")).getDouble("revenue"), 1e-12)
        assertTrue(container().getChildAt(0) is MaxAdView)
        assertTrue(visible())

        // A hide with reason "popup" is undone by a show with the same reason. hide() itself
        // returns true.
        banners.requestBannerAction(Banners.Action.HIDE, "popup")
        assertFalse(visible())
        banners.requestBannerAction(Banners.Action.SHOW, "popup")
        assertTrue(visible())
        assertTrue(banners.hide())
        assertFalse(visible())
        banners.show()

        // While paused, a full refresh interval plus a second adds no revenue report. setup() then
        // acts as a resume, and the next interval adds the second report.
        TestHost.controller.pause()
        TestHost.idleFor(MaxAdView.REFRESH_MS + 1_000)
        assertEquals(1, ilrdCount())
        TTPCommunicationInterface.getInstance().setup()
        TestHost.idleFor(MaxAdView.REFRESH_MS + 1_000)
        assertEquals(2, ilrdCount())

        // The no-ads purchase hides the container, and any later show() returns false.
        map.getService(Billing::class.java).setNoAdsItemPurchased(true)
        assertFalse(visible())
        assertFalse(banners.show())
    }

    @Test
    fun aShowAtStartGetsTheMaxBannerOnceMaxIsInitialized() {
        val banners = TestHost.start().getService(TTPBannerImpl::class.java)
        // The existing comment's point is that LOAD_MS passes before MAX is ready, yet the MAX
        // banner must still arrive afterwards.
        assertTrue(banners.show())
        // A banner's load time passes at once, while the floor algorithms still run ahead of MAX's init.
        TestHost.idleFor(MaxAdView.LOAD_MS + 50)
        TestHost.runUntil("the MAX banner") { container().childCount == 1 && container().getChildAt(0) is MaxAdView }
        TestHost.runUntil("the banner's revenue") { ilrdCount() == 1 }
    }

    @Test
    fun theBannerManagerPreloadsAKeyChangeAndSwapsItIn() {
        val provider = TestHost.startAds()
        val events = mutableListOf<String>()
        // Every callback is recorded as a string, so the order of requests, loads and revenue can
        // be compared as one list.
        val manager = provider.createBannerManager(object : TTPBannerAdsListener {
            override fun onAdFailedToLoad(banner: TTPAd, message: String) { events.add("failed $message") }
            override fun onAdLoaded(banner: TTPAd, revenue: Double?) { events.add("loaded $revenue") }
            override fun onILRDData(banner: TTPAd, data: TTPILRDData) { events.add("ilrd ${data.adUnitId}") }
            override fun sendAdRequestEvent(adKey: String?, adRequestId: String) { events.add("request $adKey") }
        })
        // The first startRequesting runs before any key exists and records nothing; the expected
        // list starts at "request k1".
        manager.startRequesting()
        manager.setAdKey("k1")
        manager.startRequesting()
        TestHost.idleFor(300)
        // Changing the key while requesting preloads the new key, then swaps it in as the current
        // view.
        manager.setAdKey("k2")
        TestHost.idleFor(300)
        assertEquals(listOf("request k1", "loaded 0.001", "ilrd k1", "request k2", "loaded 0.001", "ilrd k2"), events)
        assertEquals("k2", (manager.getCurrentAdView() as MaxAdView).adUnitId)
        // A second change before the first preload loads: only the newest key swaps in.
        events.clear()
        manager.setAdKey("k3")
        // k4 is set 50 ms after k3, before k3 loads, so k3 never reports a load.
        TestHost.idleFor(50)
        manager.setAdKey("k4")
        TestHost.idleFor(300)
        assertEquals(listOf("request k3", "request k4", "loaded 0.001", "ilrd k4"), events)
        assertEquals("k4", (manager.getCurrentAdView() as MaxAdView).adUnitId)

        // Stopping clears the current view.
        manager.stopRequesting()
        assertNull(manager.getCurrentAdView())
        // With an empty key, a restart ends in a "No Fill" failure.
        manager.setAdKey("")
        manager.startRequesting()
        TestHost.idleFor(300)
        assertEquals("failed No Fill", events.last())
    }
}
