/*
 * Sends the banner height to Unity as a string in an OnBannersHeightChanged message.
 */
package com.caltavia.ttplugins.banners.unity

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

/** What reaches Unity of banners. */
class UnityBannerDelegate(val messenger: TTPUnityMessenger) {
    fun sendHeight(height: Int) = messenger.unitySendMessage("OnBannersHeightChanged", height.toString())
}
