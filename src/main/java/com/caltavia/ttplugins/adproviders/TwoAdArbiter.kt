/*
 * Chooses between the primary ad and the CloudX ad. It normalizes the primary bid, passes it to
 * cloudXAdsManager.arbitrate and maps the winner name it returns to an AdSourceType. The name is
 * matched case-insensitively, first against CloudX's adPlatform and then against the primary
 * platform name. Any other answer, including null, falls back to a local revenue comparison.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * The two-ad arbitration. Adapts TTP loaded-ad info + `cloudXAdsManager` outcomes into
 * `decideTwoLoaded` and produces the winner [AdSourceType] via a callback.
 */
class TwoAdArbiter(
    private val cloudXAdsManager: TTPCloudXAdsManager,
    private val primaryPlatformName: String,
    private val primaryBidType: TTPArbiterBidType
) {
    /**
     * With null info or a NaN revenue, the bid gets 0.0 revenue and empty name and ad-unit
     * strings, while revenueSource passes through unchanged and may be null.
     */
    private fun buildPrimaryBid(info: TTPLoadedAdInfo?): TTPLoadedAdInfo {
        val revenue = info?.revenueUsd ?: Double.NaN
        val source = info?.revenueSource
        val name = info?.networkName ?: ""
        val adKey = info?.adUnitId ?: ""
        val safeRev = if (revenue.isNaN()) 0.0 else revenue
        Log.d("TTPArbiterRunner", "buildPrimaryBid: revenue=$safeRev source=$source network=$name")
        return TTPLoadedAdInfo(safeRev, name, adKey, source)
    }

    fun decideTwoLoaded(
        adType: TTPAdType,
        primaryInfo: TTPLoadedAdInfo?,
        cloudXInfo: TTPLoadedAdInfo?,
        callback: (AdSourceType) -> Unit
    ) {
        Log.d(
            "TTPArbiterRunner",
            "decideTwoLoaded: adType=$adType primary(revenue=${primaryInfo?.revenueUsd} network=${primaryInfo?.networkName} source=${primaryInfo?.revenueSource} bidType=$primaryBidType) " +
                    "cloudX(revenue=${cloudXInfo?.revenueUsd} network=${cloudXInfo?.networkName})"
        )
        // A missing CloudX revenue stays NaN, so the fallback comparison is false and the primary
        // wins.
        val cloudXRevenue = cloudXInfo?.revenueUsd ?: Double.NaN
        val primaryBid = buildPrimaryBid(primaryInfo)

        cloudXAdsManager.arbitrate(
            adType, primaryPlatformName, primaryBidType, primaryBid
        ) { winner ->
            val adPlatform = cloudXAdsManager.adPlatform
            when {
                // CloudX is tested first, so if both platform names match the winner, CloudX wins.
                winner?.equals(adPlatform, ignoreCase = true) == true -> {
                    Log.d("TTPArbiterRunner", "decideTwoLoaded: arbiter winner=CLOUDX ($winner)")
                    callback(AdSourceType.CLOUDX)
                }

                winner?.equals(primaryPlatformName, ignoreCase = true) == true -> {
                    Log.d("TTPArbiterRunner", "decideTwoLoaded: arbiter winner=PRIMARY ($winner)")
                    callback(AdSourceType.PRIMARY)
                }

                else -> {
                    // Revenues are compared strictly, so ties go to the primary: CloudX 0.5
                    // against primary 0.3 picks CLOUDX, and 0.3 against 0.3 picks PRIMARY.
                    val localFallback = if (cloudXRevenue > primaryBid.revenueUsd)
                        AdSourceType.CLOUDX else AdSourceType.PRIMARY
                    Log.d(
                        "TTPArbiterRunner",
                        "decideTwoLoaded: arbiter returned $winner — local fallback winner=$localFallback"
                    )
                    callback(localFallback)
                }
            }
        }
    }
}
