package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/** One banner's events, as its manager hears them. */
interface InternalBannerListener {
    fun onAdFailedToLoad(message: String)
    fun onAdLoaded(revenue: Double)
    fun onILRDDataReceived(data: TTPILRDData)
}
