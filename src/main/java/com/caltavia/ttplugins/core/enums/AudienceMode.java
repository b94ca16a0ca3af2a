package com.caltavia.ttplugins.core.enums;

/**
 * The MIXED_ modes belong to games with a mixed audience: MIXED_UNKNOWN until the player's age is
 * known, then MIXED_CHILDREN or MIXED_NON_CHILDREN.
 */
public enum AudienceMode {
    CHILDREN,
    NON_CHILDREN,
    MIXED_CHILDREN,
    MIXED_NON_CHILDREN,
    MIXED_UNKNOWN
}
