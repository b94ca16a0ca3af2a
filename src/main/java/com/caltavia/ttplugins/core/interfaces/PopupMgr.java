package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

/**
 * Decides whether a full-screen ad may show now, from what its callers pass and report, and holds
 * the interstitial backfill flags of rewarded ads.
 */
public interface PopupMgr {
    enum ShouldShowStatus {
        SHOULD_SHOW,
        SHOULD_SHOW_ECPM_THRESHOLD,
        BELOW_ECPM_THRESHOLD,
        AD_SHOWING,
        COOLDOWN
    }

    ShouldShowStatus shouldShowStatus(TTPsourceType sourceType, String location, double ecpm);

    boolean shouldShow(TTPsourceType sourceType, double ecpm);

    boolean shouldShow(TTPsourceType sourceType);

    void onRequestShow(TTPsourceType sourceType);

    void onShow(TTPsourceType sourceType, String location, String adNetwork);

    void onDidShow(TTPsourceType sourceType);

    void onShowFailed(TTPsourceType sourceType);

    void onClose(TTPsourceType sourceType);

    boolean interBackfillEnabled();

    boolean interBackfillMaxValueEnabled();
}
