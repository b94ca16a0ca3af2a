package com.caltavia.ttplugins.banners.interfaces

/** The banner's height (pixels) as the game reads it. */
interface BannerAdApi {
    fun getAdHeight(): Int
}
