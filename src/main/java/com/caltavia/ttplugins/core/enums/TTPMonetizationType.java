/*
 * The four ad formats whose eCPM ECPMService.getECPM is asked for.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMonetizationType {
    TTP_INTERSTITIAL,
    TTP_RV,
    TTP_BANNERS,
    TTP_OPEN_ADS
}
