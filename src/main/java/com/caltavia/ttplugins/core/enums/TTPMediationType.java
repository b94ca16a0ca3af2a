/*
 * Lists the two kinds of mediation, MAX and CLOUDX, as enum values.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    MAX,
    CLOUDX
}
