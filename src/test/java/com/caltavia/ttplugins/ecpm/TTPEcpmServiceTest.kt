/*
 * Tests of TTPEcpmService against a LocalServer. A resume fetches the app's eCPM per ad format,
 * and a non-numeric value reads as 0.0. When the download fails or the JSON is bad, values stored
 * from an earlier fetch are kept.
 */
package com.caltavia.ttplugins.ecpm

import com.caltavia.ttplugins.LocalServer
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.enums.TTPMonetizationType
import com.caltavia.ttplugins.core.interfaces.ECPMService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPEcpmServiceTest {
    /**
     * The path ends with the app's package name.
     */
    private val path = "/ecpms/google/com.caltavia.ttplugins"

    @Test
    fun eachResumeFetchesTheEcpmsOfTheApp() {
        LocalServer().use { server ->
            server.answer(path, """{"interstitialEcpmValue":1.5,"rewardedAdsEcpmValue":2.5,"bannersEcpmValue":0.5,"openAdsEcpmValue":"high"}""")
            val ecpm = TestHost.start().getService(ECPMService::class.java)
            TestHost.waitFor("the eCPMs") { ecpm.getECPM(TTPMonetizationType.TTP_RV) == 2.5 }
            assertEquals(1.5, ecpm.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 0.0)
            assertEquals(0.5, ecpm.getECPM(TTPMonetizationType.TTP_BANNERS), 0.0)
            // The non-numeric "high" reads as 0.0.
            assertEquals(0.0, ecpm.getECPM(TTPMonetizationType.TTP_OPEN_ADS), 0.0)
            // Startup makes exactly one eCPM request.
            assertEquals(listOf(path), server.requests.filter { it.startsWith("/ecpms") })
        }
    }

    @Test
    fun aFailedDownloadOrBadJsonFallsBackToTheStoredValues() {
        LocalServer().use { server ->
            server.answer(path, """{"interstitialEcpmValue":1.5}""")
            val map = TestHost.start()
            val first = map.getService(TTPEcpmService::class.java)
            TestHost.waitFor("the first fetch") { first.interstitialEcpm == 1.5 }
            // Covers a 500 status and a 200 with invalid JSON. Each new service keeps the stored
            // 1.5, while rewarded stays 0.0 because it was never stored.
            for ((status, body) in listOf(500 to "{}", 200 to "not json")) {
                server.answer(path, body, status)
                val service = TTPEcpmService(map, null)
                service.onResume(null)
                TestHost.waitFor("the stored value after $status $body") { service.interstitialEcpm == 1.5 }
                assertEquals(0.0, service.rewardedEcpm, 0.0)
            }
        }
    }
}
