package com.caltavia.ttplugins.banners.control

/** Told whether a banner source's load was handed on. */
interface BannerListener {
    fun onLoadResult(isSuccess: Boolean)
}
