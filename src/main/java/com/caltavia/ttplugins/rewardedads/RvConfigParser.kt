/*
 * Reads the rewarded-ads settings through TTPAdConfigSection and gives them rewarded-ad names; the
 * mode depends only on the enabled flag.
 */
package com.caltavia.ttplugins.rewardedads

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAdConfigSection
import com.caltavia.ttplugins.core.enums.TTPRvMode

/** The "rewardedAds" configuration: enabled, "rvKey" and "rvWaterfall". */
class RvConfigParser(serviceMap: TTPServiceManager.ServiceMap) :
    TTPAdConfigSection(serviceMap, "rewardedAds", "rvKey", "rvWaterfall") {
    /**
     * Enabled maps to Dynamic, and anything else maps to Disabled.
     */
    val rvMode: TTPRvMode get() = if (enabled) TTPRvMode.Dynamic else TTPRvMode.Disabled
    val rvKey: String get() = key
    val rvWaterfall: String get() = waterfall
}
