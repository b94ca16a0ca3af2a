package com.caltavia.ttplugins.core.floorAdjusted

/*
 *  Data class that holds the configuration for the ad units used in dynamic mode
 */
data class TTPDynamicModeAdUnitConfiguration(
    val floorAdUnits: List<String>,
    val noFloorAdUnit: String?,
    val hardFloorAdUnits: List<String> = emptyList()
)
