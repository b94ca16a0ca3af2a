package com.caltavia.ttplugins.core.enums

/**
 * How rewarded ads are served: not at all, or through the dynamic floor units.
 */
sealed class TTPRvMode {
    object Disabled : TTPRvMode()
    object Dynamic : TTPRvMode()
}
