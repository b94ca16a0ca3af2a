package com.caltavia.ttplugins.core.interfaces;

/**
 * Why an interstitial is shown: as itself, or in place of a rewarded ad (backfill), by the
 * backfill modes that the popup manager's flags select.
 */
public enum TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE,
    TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
}
