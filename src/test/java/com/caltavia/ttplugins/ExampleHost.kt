/*
 * Runs the whole plug-in end to end against a local HTTP server and prints each result. It first
 * registers canned answers, then starts the host. After that it walks through banners, eCPMs,
 * privacy, ads, the banner view, the house-ads file and billing. The answers are registered before
 * TestHost.start(), so any request made from setup onward finds them. Each later step goes on only
 * once a wait on the step before it has succeeded, and a wait that times out after 10 s ends the
 * run.
 */
package com.caltavia.ttplugins

import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.enums.TTPMonetizationType
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.interfaces.ECPMService
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Unity game's part, run by name (see README): it starts an activity, calls setup() as the game
 * does on each resume, uses the services and prints what reached Unity. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // use stops the server when the block ends, even if a step throws, which frees the fixed
        // port 18080 for the next test.
        LocalServer().use { server ->
            server.answer("/houseads/google/main", """{"apps":[{"bundleId":"com.example.game","thumbnail":
                "http://127.0.0.1:18080/thumbs/game.png","appUrl":"https://example.com/game","applicationId":"1",
                "applicationName":"Example Game"}]}""")
            // The thumbnail URL in the house-ads list points back at this server, so both the list
            // and its image are served locally; any path without an answer gets a 404 with no
            // body.
            server.answer("/thumbs/game.png", "png")
            server.answer("/ecpms/google/com.caltavia.ttplugins",
                """{"interstitialEcpmValue":1.25,"rewardedAdsEcpmValue":3.0,"bannersEcpmValue":0.4}""")
            val facade = TTPCommunicationInterface.getInstance()
            println("before setup: " + facade.packageInfo)
            // start() clears the facade's service manager by reflection, builds a new activity and
            // calls setup(), so every run begins with no services.
            val services = TestHost.start()
            println("after setup: " + facade.packageInfo)
            val banners = services.getService(BannersUnityBridge::class.java)
            println("show banners at start: " + banners.show())

            val ecpm = services.getService(ECPMService::class.java)
            // waitFor only sleeps and rechecks; it does not run main-looper work. The positive
            // eCPM answers registered above are what let this wait end.
            TestHost.waitFor("eCPMs") { ecpm.getECPM(TTPMonetizationType.TTP_RV) > 0 }
            TTPMonetizationType.values().forEach { println("eCPM $it: " + ecpm.getECPM(it)) }

            val privacy = services.getService(PrivacySettings::class.java)
            println("consent ${privacy.consent}, age gate ${privacy.shouldShowAgeGate()}, audience ${privacy.audienceMode}")
            privacy.setAge(9)
            privacy.setConsent(ConsentType.PA)
            println("after age 9 and PA: audience ${privacy.audienceMode}, can track ${privacy.canTrackUser()}, map ${privacy.privacyMap}")

            val ads = services.getService(TTPAdProviderImpl::class.java)
            // runUntil steps the main looper 50 ms at a time between checks, so main-thread
            // callbacks such as the mediation init can complete.
            TestHost.runUntil("MAX init") { ads.isMediationInitiated }
            println("interstitial units: ${ads.interAdUnitConfig}, rewarded units: ${ads.rvAdUnitConfig}")
            val interstitials = services.getService(Interstitials::class.java)
            val rewarded = services.getService(RewardedAds::class.java)
            TestHost.runUntil("both formats") { interstitials.isReady && rewarded.isReady }
            // idleFor moves the looper clock forward by a fixed time, so queued delayed work runs
            // before the show calls.
            TestHost.idleFor(1_000)
            println("show interstitial at level_end: " + interstitials.show("level_end"))
            TestHost.idleFor(1_500)
            println("show rewarded at shop: " + rewarded.show("shop"))
            TestHost.idleFor(1_500)

            // The banner container is the last child of the activity's content; the wait ends once
            // a banner view has been added to it.
            TestHost.runUntil("a banner") { TestHost.bannerContainer().childCount > 0 }
            println("banner view: " + TestHost.bannerContainer().getChildAt(0).javaClass.simpleName)
            println("house ads list: " + java.io.File(ads.activity.cacheDir, "ttp/houseads/houseAds.json").readText())

            val billing = services.getService(Billing::class.java)
            // Readiness is printed again after the purchase to show what the no-ads flag changes.
            billing.setNoAdsItemPurchased(true)
            println("no-ads purchased: " + billing.isNoAdsItemPurchased + ", interstitial ready: " + interstitials.isReady)
            println("purchase validation: " + billing.purchaseValidationParams)

            // setup() runs a second time, as the game calls it on each resume; the request log
            // printed next covers the whole run, query strings included.
            facade.setup()
            println("server requests: " + server.requests)
            // Each entry is the UnityPlayer log text after its first '.', which gives the form
            // "method: message".
            TestHost.unityMessages().forEach { println("to Unity: $it") }
        }
    }
}
