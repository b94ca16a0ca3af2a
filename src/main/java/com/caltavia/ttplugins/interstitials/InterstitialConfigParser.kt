/*
 * Reads the interstitial section through TTPAdConfigSection. An enabled section maps to Dynamic
 * mode and a disabled one to Disabled, while interKey and interWaterfall pass the section's key
 * and waterfall through, recomputed on each read.
 */
package com.caltavia.ttplugins.interstitials

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAdConfigSection
import com.caltavia.ttplugins.core.enums.TTPInterMode

/** The "interstitials" configuration: enabled, "interKey" and "interWaterfall". */
class InterstitialConfigParser(serviceMap: TTPServiceManager.ServiceMap) :
    TTPAdConfigSection(serviceMap, "interstitials", "interKey", "interWaterfall") {
    val mode: TTPInterMode get() = if (enabled) TTPInterMode.Dynamic else TTPInterMode.Disabled
    val interKey: String get() = key
    val interWaterfall: String get() = waterfall
}
