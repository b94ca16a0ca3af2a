package com.caltavia.ttplugins.banners

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.caltavia.ttplugins.LocalServer
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.banners.control.BannerListener
import com.caltavia.ttplugins.banners.integration.HouseBannersSource
import com.caltavia.ttplugins.banners.integration.fetchHouseAdsConfigAction
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.common.TTPElephant
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HouseBannersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds one app entry per bundle id, with every field derived from that id. For example,
     * "com.example.game" gets the thumbnail path /thumbs/com.example.game.png. The second test
     * calls this again on the same server to change the list served at the same path.
     */
    private fun serve(server: LocalServer, vararg bundleIds: String) {
        val apps = bundleIds.joinToString(",") {
            """{"bundleId":"$it","thumbnail":"http://127.0.0.1:18080/thumbs/$it.png","appUrl":"https://example.com/$it",
               "applicationId":"$it","applicationName":"$it","impressionUrl":"http://127.0.0.1:18080/impression/$it"}"""
        }
        // The "main" at the end of the path matches the placement "main" set in the second test's
        // config.
        server.answer("/houseads/google/main", """{"apps":[$apps],"timeToDisplay":10}""")
        // Each thumbnail body is the text "png". The first test expects it cached as
        // <bundleId>.png next to index.html.
        bundleIds.forEach { server.answer("/thumbs/$it.png", "png") }
    }

    /**
     * Minimal WebResourceRequest where only the URL varies: main frame, with a gesture, GET and no
     * headers. It is fed straight to the WebViewClient below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun houseBannersShowTrackAndOpenTheStore() {
        // use closes the server when the block ends, even if an assertion fails.
        LocalServer().use { server ->
            serve(server, "com.example.game")
            TestHost.startAds()
            val dir = File(app.cacheDir, "ttp/houseads")
            // The download runs in the background, so the cached list is polled until it names the
            // served app.
            TestHost.waitFor("the server's list") { File(dir, "houseAds.json").let { it.exists() && it.readText().contains("com.example.game") } }
            assertTrue(File(dir, "index.html").isFile && File(dir, "com.example.game.png").isFile)

            val map = TTPCommunicationInterface.getInstance().serviceManager.serviceMap
            val banners = map.getService(TTPBannerImpl::class.java)
            // With bannerKey empty, show() is expected to place exactly one WebView in the
            // container rather than another ad view.
            banners.onRemoteConfigReady(JSONObject("""{"banners":{"bannerKey":""}}"""))
            banners.show()
            val container = TestHost.bannerContainer()
            TestHost.runUntil("the house banner") { container.childCount == 1 && container.getChildAt(0) is WebView }
            val webView = container.getChildAt(0) as WebView
            val width = app.resources.configuration.screenWidthDp
            // Height is 50 and width is the screen width in dp, so a 320dp screen gives width=320.
            // The idfa parameter is empty.
            assertEquals("https://com.caltavia.ttplugins.assets/houseads/index.html?height=50&width=$width&idfa=",
                shadowOf(webView).lastLoadedUrl)

            val client = shadowOf(webView).webViewClient
            // The asset-host URL for houseAds.json is answered by the client itself, and its body
            // must contain the downloaded app.
            val served = client.shouldInterceptRequest(webView, request("https://com.caltavia.ttplugins.assets/houseads/houseAds.json"))
            assertTrue(served!!.data.bufferedReader().readText().contains("com.example.game"))
            // The impressionUrl query parameter is requested on the local server, which is why the
            // next line waits for /impression/1 to appear in its log.
            client.shouldOverrideUrlLoading(webView,
                request("ttphouseads://impression?impressionUrl=http://127.0.0.1:18080/impression/1&appId=com.example.game"))
            TestHost.waitFor("the impression") { server.requests.contains("/impression/1") }
            // A click starts an activity whose data is the link parameter, not the app's appUrl
            // from the list.
            client.shouldOverrideUrlLoading(webView, request("ttphouseads://click?appId=com.example.game&link=https://example.com/game"))
            assertEquals(Uri.parse("https://example.com/game"), shadowOf(TestHost.controller.get()).nextStartedActivity.data)

            // Installing the package and broadcasting PACKAGE_ADDED must flip the first app's
            // "installed" flag in the cached list.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")))
            // The status update rewrites the file, which may be read half written: such a read is tried again.
            TestHost.runUntil("the installation status") {
                // Parse errors or a missing key count as false, so polling continues instead of
                // failing.
                runCatching {
                    JSONObject(File(dir, "houseAds.json").readText()).getJSONArray("apps").getJSONObject(0).getBoolean("installed")
                }.getOrDefault(false)
            }
        }
    }

    @Test
    fun aNewListIsWrittenOnlyWhenItDiffers() {
        LocalServer().use { server ->
            serve(server, "com.example.one")
            val map = TestHost.start()
            // Placement "main" and the local baseUrl make the source fetch the same path serve()
            // answers. The cache directory is a separate one of its own.
            val config = BannersConfigManager().apply {
                setConfig(JSONObject("""{"placement":"main","baseUrl":"http://127.0.0.1:18080"}"""), JSONObject())
                cacheDir = File(app.cacheDir, "second").path
            }
            // The null arguments and a listener that ignores results are enough for fetching and
            // caching.
            val source = HouseBannersSource(TTPElephant(app), map.getService(TTPHttpConnectorFactory::class.java),
                TestHost.controller.get(), null, config, null, object : BannerListener { override fun onLoadResult(isSuccess: Boolean) {} })
            val dir = File(source.cacheDir)
            // Building the source starts a first fetch, which writes houseAds.json directly.
            TestHost.waitFor("the first list") { File(dir, "houseAds.json").let { it.exists() && it.readText().contains("com.example.one") } }
            val newList = File(dir, "houseAds_new.json")
            assertFalse(newList.exists())

            // Refetching an identical list must not create houseAds_new.json.
            runBlocking { fetchHouseAdsConfigAction(source, "app") }
            assertFalse(newList.exists())
            // Once the served list gains a second app, the refetch writes it to houseAds_new.json
            // while houseAds.json keeps the old list.
            serve(server, "com.example.one", "com.example.two")
            runBlocking { fetchHouseAdsConfigAction(source, "app") }
            assertTrue(newList.readText().contains("com.example.two"))
            assertFalse(File(dir, "houseAds.json").readText().contains("com.example.two"))
        }
    }
}
