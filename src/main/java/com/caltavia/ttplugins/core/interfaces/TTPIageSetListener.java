/*
 * A callback with no arguments, for an age set while the audience is mixed.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTPIageSetListener {
    void ageWasSetInMixedMode();
}
