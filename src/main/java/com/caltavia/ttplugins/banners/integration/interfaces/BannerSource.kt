package com.caltavia.ttplugins.banners.integration.interfaces

import android.util.Size
import android.view.View

/** A kind of banner that the controller can display. */
interface BannerSource {
    fun getSize(): Size
    fun onCeasedBeingDisplayedSource()
    fun getView(): View?
    fun onBecameDisplayedSource()
}
