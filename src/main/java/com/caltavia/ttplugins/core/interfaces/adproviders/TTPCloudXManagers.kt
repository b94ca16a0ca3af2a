package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPRvMode

/** One CloudX interstitial placement; it reports to the listener it was created with. */
interface TTPInterstitialManager {
    val isLoaded: Boolean
    val loadedAdInfo: TTPLoadedAdInfo?
    fun getShownInterstitial(): TTPAd?
    fun setConfiguration(mode: TTPInterMode)
    fun show()
    fun startCaching()
}

/** One CloudX rewarded placement; show's callback gets the reward's amount, type and network. */
interface TTPRewardedVideoManager {
    val isLoaded: Boolean
    val loadedAdInfo: TTPLoadedAdInfo?
    val shownRewardedAd: TTPAd?
    fun setConfiguration(mode: TTPRvMode)
    fun show(callback: (Int, String, String) -> Unit)
    fun startCaching()
}
