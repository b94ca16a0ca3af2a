/*
 * Shows house-ad banners in a WebView whose page and files come from bannerFilesDir. A
 * WebViewAssetLoader maps the path /houseads/ on the virtual host "<package>.assets" to
 * BannerFilesPathHandler, and HouseBannersClient, which also carries the listener, serves those
 * requests. WebView creation, page loading and teardown are all posted to the main looper. webView
 * therefore stays null until setup runs, and calls made before that do nothing. Because posts to
 * the main looper run in order, a loadHouseAds made after construction runs after setupWebView.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.HouseBannersSource

internal class HouseBannersWebView(
    ctx: Activity,
    bannerFilesDir: String,
    listener: HouseBannersSource,
) {
    /**
     * The same prefix builds both the loader's domain and the host in loadHouseAds. The two must
     * match, or requests are not intercepted.
     */
    private val domainPrefix: String = ctx.packageName.lowercase()
    private val assetClient: HouseBannersClient
    var webView: WebView? = null

    init {
        Log.d(TAG, "init::")
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("$domainPrefix.assets")
            .addPathHandler(
                "/houseads/",
                BannerFilesPathHandler(bannerFilesDir),
            )
            .build()

        assetClient = HouseBannersClient(assetLoader)
        assetClient.houseAdListener = listener

        // WebView has to be created on the main thread, so setup is posted rather than run in
        // whichever thread constructs this class.
        Handler(Looper.getMainLooper()).post {
            setupWebView(ctx)
        }
    }

    private fun setupWebView(ctx: Context) {
        webView = WebView(ctx).apply {
            settings?.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                builtInZoomControls = false
                // Local file and content-provider access are off, so the page reaches its files
                // only through the asset loader host.
                setAllowFileAccess(false)
                setAllowContentAccess(false)
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setBackgroundColor(Color.TRANSPARENT)
            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
            webViewClient = assetClient
        }
    }

    fun loadHouseAds(widthDp: Int, heightDp: Int, advertisingId: String) {
        // For example, width 320 and height 50 give "index.html?height=50&width=320&idfa="
        // followed by the advertising id.
        val url = "https://$domainPrefix.assets/houseads/index.html?height=$heightDp&width=$widthDp&idfa=$advertisingId"
        Log.d(TAG, "loadHouseAds:: url = $url")
        Handler(Looper.getMainLooper()).post {
            loadUrlOnMain(url)
        }
    }

    private fun loadUrlOnMain(url: String) {
        webView?.loadUrl(url)
    }

    fun destroy() {
        Log.d(TAG, "destroy::")
        Handler(Looper.getMainLooper()).post {
            clearWebView()
        }
    }

    /**
     * Clears the cache and history and shows a blank page. The WebView object and the webView
     * reference remain in place afterwards.
     */
    private fun clearWebView() {
        webView?.apply {
            clearCache(true)
            clearHistory()
            loadUrl("about:blank")
        }
    }

    private companion object {
        const val TAG = "HouseBannersWebView"
    }
}
