package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration

/** Receives the ad units that the floor algorithm's getAdUnits gives. */
typealias AdUnitsCallback = (TTPDynamicModeAdUnitConfiguration) -> Unit
