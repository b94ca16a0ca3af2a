package com.caltavia.ttplugins.banners.interfaces

import org.json.JSONObject

/** Told of the shown banner's height (pixels) and of its impression-level revenue. */
interface BannerCallbacks {
    fun onHeightChange(height: Int)
    fun onIlrd(ilrd: JSONObject?)
}
