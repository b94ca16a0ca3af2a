package com.caltavia.ttplugins.core.enums;

/**
 * UA: unanswered, NE: not needed (outside GDPR), PA: personalised ads, NPA: non-personalised ads.
 */
public enum ConsentType {
    UA,
    NE,
    PA,
    NPA;

    /**
     * Unknown or null names give UA.
     */
    public static ConsentType fromString(String name) {
        for (ConsentType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UA;
    }
}
