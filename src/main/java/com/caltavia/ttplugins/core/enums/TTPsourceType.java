package com.caltavia.ttplugins.core.enums;

/**
 * The kind of full-screen ad that the popup manager is asked about or told of.
 */
public enum TTPsourceType {
    TTP_INTERSTITIAL,
    TTP_RV
}
