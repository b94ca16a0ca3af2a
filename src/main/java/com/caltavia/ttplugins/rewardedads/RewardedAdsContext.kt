package com.caltavia.ttplugins.rewardedads

import com.caltavia.ttplugins.core.interfaces.Interstitials

class RewardedAdsContext(
    val rewardedAdsService: TTPRewardedAdsServiceImpl,
    val interstitials: Interstitials
) {
    /**
     * Both revenues stay null until assigned; nothing here gives a default.
     */
    var interRevenue: Double? = null
    var rvRevenue: Double? = null
}
