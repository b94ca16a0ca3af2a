package com.caltavia.ttplugins.core.enums

/**
 * How interstitials are served: not at all, or through the dynamic floor units.
 */
sealed class TTPInterMode {
    object Disabled : TTPInterMode()
    object Dynamic : TTPInterMode()
}
