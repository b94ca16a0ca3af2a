/*
 * Tests of TTPInterstitialImpl through the exact Unity messages TestHost records. They cover
 * loading, the show and close cycle with its background revenue callback, and the no-ads purchase.
 * They also cover the eCPM threshold set through a TTPPopupMgr and enabling or disabling through
 * remote config.
 */
package com.caltavia.ttplugins.interstitials

import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.put
import com.caltavia.ttplugins.popupmgr.TTPPopupMgr
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TTPInterstitialImplTest {
    /**
     * Exact message texts compared against TestHost.unityMessages().
     */
    private val loaded = "OnInterstitialLoaded: {\"loaded\":true}"
    private val notLoaded = "OnInterstitialLoaded: {\"loaded\":false}"

    @Test
    fun cachesShowsAndClosesForUnity() {
        val revenues = CopyOnWriteArrayList<String>()
        // The callback is static and set before start. Its list tolerates writes from another
        // thread, and the test polls it with waitFor.
        TTPInterstitialImpl.setBackgroundRevenueCallback(object : TTPInterstitialImpl.BackgroundRevenueCallback {
            override fun onRevenuePaid(message: String) { revenues.add(message) }
        })
        val map = TestHost.start()
        val interstitials = map.getService(Interstitials::class.java)
        // Nothing is loaded yet, so the first show returns false.
        assertFalse(interstitials.show("level_start"))
        TestHost.runUntil("an interstitial") { TestHost.unityMessages().contains(loaded) }
        assertTrue(interstitials.isReady)

        assertTrue(interstitials.show("level_end"))
        TestHost.runUntil("the close") { TestHost.unityMessages().any { it.startsWith("OnInterstitialClosed") } }
        val messages = TestHost.unityMessages()
        // The shown message must come before the not-loaded message that follows a show.
        assertTrue(messages.indexOf("OnInterstitialShown: ") < messages.indexOf(notLoaded))
        val ilrd = JSONObject(messages.last { it.startsWith("OnInterstitialClosed") }.substringAfter(": "))
        TestHost.waitFor("the revenue callback") { revenues.isNotEmpty() }
        // The revenue callback receives exactly once the same ILRD JSON that the close message
        // carries.
        assertEquals(ilrd.toString(), revenues.single())
        TestHost.runUntil("the next interstitial") { interstitials.isReady }

        // The no-ads purchase makes isReady false and sends the not-loaded message last.
        map.getService(Billing::class.java).setNoAdsItemPurchased(true)
        assertFalse(interstitials.isReady)
        assertEquals(notLoaded, TestHost.unityMessages().last())
    }

    @Test
    fun onlyAnAdThatPaysTheEcpmThresholdShows() {
        // Each call starts fresh, registers a TTPPopupMgr with the given ecpmThreshold, and waits
        // until an ad has loaded as backfill. A threshold of 2 is passed and 50 is not, which
        // decides isReady and show.
        fun interstitials(threshold: Int): TTPInterstitialImpl {
            val map = TestHost.start()
            map.put(TTPPopupMgr(JSONObject().put("ecpmThreshold", threshold)), PopupMgr::class.java)
            return TTPInterstitialImpl(map, null).also { TestHost.runUntil("an interstitial") { it.isReadyAsRVBackfill() } }
        }
        val above = interstitials(2)
        assertTrue(above.isReady)
        assertTrue(above.show("level_1"))
        val below = interstitials(50)
        assertFalse(below.isReady)
        assertFalse(below.show("level_1"))
    }

    @Test
    fun remoteConfigReconfiguresTheService() {
        val map = TestHost.start()
        val interstitials = map.getService(TTPInterstitialImpl::class.java)
        TestHost.runUntil("an interstitial") { interstitials.isReady }
        // Disabling makes the service not ready and refuses show. Enabling again with an empty
        // interKey loads once more.
        interstitials.onRemoteConfigReady(JSONObject("""{"interstitials":{"enabled":false}}"""))
        assertFalse(interstitials.isReady)
        assertFalse(interstitials.show("level_end"))
        interstitials.onRemoteConfigReady(JSONObject("""{"interstitials":{"enabled":true,"interKey":""}}"""))
        TestHost.runUntil("an interstitial again") { interstitials.isReady }
    }
}
