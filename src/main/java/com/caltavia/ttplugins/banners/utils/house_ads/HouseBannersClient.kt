/*
 * Wires a house-ads web view to the cache folder and to its banner source. Every resource request
 * goes through the asset loader. Navigations on the ttphouseads scheme are turned into calls on
 * houseAdListener and never loaded, while other navigations go on as the web view would.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.HouseBannersSource

/**
 * Serves the house-ads page from the cache folder, and takes the page's reports, which it makes by
 * opening "ttphouseads://impression?impressionUrl=…&appId=…" and "ttphouseads://click?appId=…&link=…".
 */
internal class HouseBannersClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
    /**
     * Set after construction; while it is null, ttphouseads reports are still swallowed but reach
     * no one.
     */
    var houseAdListener: HouseBannersSource? = null

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // Returning false lets the web view load http(s) and any other link itself.
        if (url.scheme != SCHEME) return false
        when (url.host) {
            "impression" -> houseAdListener?.trackImpression(url.getQueryParameter("impressionUrl"), url.getQueryParameter("appId"))
            "click" -> houseAdListener?.openStore(url.getQueryParameter("appId"), url.getQueryParameter("link"))
        }
        // True for every ttphouseads URL, including unknown hosts, so the web view never tries to
        // open the custom scheme itself.
        return true
    }

    private companion object {
        const val SCHEME = "ttphouseads"
    }
}
