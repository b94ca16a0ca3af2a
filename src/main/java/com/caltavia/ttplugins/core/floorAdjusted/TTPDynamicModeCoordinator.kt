package com.caltavia.ttplugins.core.floorAdjusted

/*
 * Interface that defines the coordinator for the dynamic mode strategy.
 * It provides a method to get the floor price for a given ad unit.
 */
interface TTPDynamicModeCoordinator {
    /**
     * The result arrives through the callback rather than a return value.
     */
    fun getFloorForAdUnit(adUnitKey: String, callback: (Double?, Boolean?, Boolean) -> Unit)
}
