package com.caltavia.ttplugins.adsmanager.adtypeimpls

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs

/** The breadcrumbs that every MAX ad unit writes. */
internal object MaxAdReports {
    fun adLoaded(ad: MaxAd, format: String, waterfall: MaxAdWaterfallInfo?) =
        TTPBreadCrumbs.writeBreadCrumb("$format loaded: unit=${ad.adUnitId} network=${ad.networkName} waterfall=$waterfall")

    /** Mintegral reads the revenue of its own impressions for its ROAS reports; other networks' ads are left out. */
    fun mintegralROASDataPostback(ad: MaxAd) {
        if (ad.networkName.contains("Mintegral", ignoreCase = true)) {
            TTPBreadCrumbs.writeBreadCrumb("mintegralROAS: unit=${ad.adUnitId} revenue=${ad.revenue}")
        }
    }
}
