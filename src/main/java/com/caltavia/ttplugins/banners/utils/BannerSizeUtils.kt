package com.caltavia.ttplugins.banners.utils

import android.app.Activity

/** Banner sizes in dp: standard 320x50, leader 728x90, adaptive the screen's width by 50. */
object BannerSizeUtils {
    fun calculateSize(activity: Activity?, sizeType: String): Pair<Int, Int> = when (sizeType) {
        "leader" -> 728 to 90
        "adaptive" -> (activity?.resources?.configuration?.screenWidthDp ?: 320) to 50
        else -> 320 to 50
    }
}
