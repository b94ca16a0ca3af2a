package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/**
 * One ad format's dynamic floors: the floor algorithm (a JavaScript file in the assets) that
 * gives its ad units and each unit's floor.
 */
data class TTPFloorAdjustedConfiguration(val adType: TTPAdType, val algorithmPath: String)
