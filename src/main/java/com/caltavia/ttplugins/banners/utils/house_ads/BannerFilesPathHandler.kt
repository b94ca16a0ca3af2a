package com.caltavia.ttplugins.banners.utils.house_ads

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

/** Serves the files of the banner folder; a missing file is left to the web view. */
class BannerFilesPathHandler(private val directory: String) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        val file = File(directory, path)
        if (!file.isFile) return null
        val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
    }
}
