package com.caltavia.ttplugins.rewardedads

import com.caltavia.ttplugins.core.interfaces.Interstitials

class RewardedAdsContext(
    val rewardedAdsService: TTPRewardedAdsServiceImpl,
    val interstitials: Interstitials
) {
    /**
     * Both amounts stay null until assigned; nothing here gives a default.
     */
    var rewardAmount: Double? = null
    var previousRewardAmount: Double? = null
}
