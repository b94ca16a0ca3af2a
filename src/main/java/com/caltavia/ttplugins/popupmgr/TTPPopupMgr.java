/*
 * Keeps two pieces of state under the instance lock: which ad kind is on screen, and when the last
 * interstitial closed. onShow sets the on-screen kind, and onShowFailed or onClose clears it.
 * shouldShowStatus checks, in order, whether an ad is on screen, then for interstitials only the
 * cooldown and then the eCPM threshold; rewarded ads face only the on-screen check. The shouldShow
 * overloads fold the status into a yes or no, while onRequestShow and onDidShow only log.
 */
package com.caltavia.ttplugins.popupmgr;

import android.os.SystemClock;
import android.util.Log;

import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;

import org.json.JSONObject;

/**
 * The popup manager, set by its "popupMgr" configuration section: the interstitial backfill flags
 * of rewarded ads ("interBackfill", "interBackfillMaxValue"), the least time between two
 * interstitials ("interCooldownSec") and the least eCPM an interstitial needs ("ecpmThreshold").
 * No ad may show while another is on screen.
 */
public class TTPPopupMgr implements PopupMgr {
    private static final String TAG = "TTPPopupMgr";
    private final boolean mInterBackfill;
    private final boolean mInterBackfillMaxValue;
    private final long mInterCooldownMs;
    private final double mEcpmThreshold;
    /**
     * A null value means no ad is on screen.
     */
    private TTPsourceType mShowing = null;
    /**
     * Holds the elapsedRealtime in milliseconds of the last interstitial close. It stays -1 until
     * the first close, so no cooldown applies before then.
     */
    private long mLastInterCloseAt = -1;

    public TTPPopupMgr(JSONObject configuration) {
        JSONObject config = configuration == null ? new JSONObject() : configuration;
        mInterBackfill = config.optBoolean("interBackfill", false);
        mInterBackfillMaxValue = config.optBoolean("interBackfillMaxValue", false);
        // Converts seconds to milliseconds, so 30 becomes 30000. With 0 or a missing key, the
        // elapsed time is never below the cooldown, so no cooldown applies.
        mInterCooldownMs = config.optLong("interCooldownSec", 0) * 1000;
        // A threshold of zero or below turns the eCPM check off.
        mEcpmThreshold = config.optDouble("ecpmThreshold", 0);
    }

    @Override
    public synchronized ShouldShowStatus shouldShowStatus(TTPsourceType sourceType, String location, double ecpm) {
        ShouldShowStatus status = ShouldShowStatus.SHOULD_SHOW;
        if (mShowing != null) {
            status = ShouldShowStatus.AD_SHOWING;
        } else if (sourceType == TTPsourceType.TTP_INTERSTITIAL) {
            // Example: an interstitial closed at 100000 ms with a 30000 ms cooldown; at 120000 ms,
            // 20000 < 30000, so the status is COOLDOWN.
            if (mLastInterCloseAt >= 0 && SystemClock.elapsedRealtime() - mLastInterCloseAt < mInterCooldownMs) {
                status = ShouldShowStatus.COOLDOWN;
            } else if (mEcpmThreshold > 0) {
                // Example: with a threshold of 2.0, an eCPM of 2.5 gives
                // SHOULD_SHOW_ECPM_THRESHOLD. A NaN eCPM fails the comparison and gives
                // BELOW_ECPM_THRESHOLD.
                status = ecpm >= mEcpmThreshold
                        ? ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD : ShouldShowStatus.BELOW_ECPM_THRESHOLD;
            }
        }
        Log.d(TAG, "shouldShowStatus:: " + sourceType + " location=" + location + " ecpm=" + ecpm + " -> " + status);
        return status;
    }

    @Override
    public boolean shouldShow(TTPsourceType sourceType, double ecpm) {
        ShouldShowStatus status = shouldShowStatus(sourceType, null, ecpm);
        return status == ShouldShowStatus.SHOULD_SHOW || status == ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD;
    }

    /**
     * Without an eCPM, an interstitial under an eCPM threshold may not show.
     */
    @Override
    public boolean shouldShow(TTPsourceType sourceType) {
        return shouldShow(sourceType, Double.NaN);
    }

    @Override
    public void onRequestShow(TTPsourceType sourceType) {
        Log.d(TAG, "onRequestShow:: " + sourceType);
    }

    @Override
    public synchronized void onShow(TTPsourceType sourceType, String location, String adNetwork) {
        Log.d(TAG, "onShow:: " + sourceType + " location=" + location + " network=" + adNetwork);
        // Overwrites whatever kind is already recorded, without checking it.
        mShowing = sourceType;
    }

    @Override
    public void onDidShow(TTPsourceType sourceType) {
        Log.d(TAG, "onDidShow:: " + sourceType);
    }

    @Override
    public synchronized void onShowFailed(TTPsourceType sourceType) {
        mShowing = null;
    }

    @Override
    public synchronized void onClose(TTPsourceType sourceType) {
        mShowing = null;
        // Only an interstitial close starts the cooldown clock; a rewarded close only clears the
        // on-screen kind.
        if (sourceType == TTPsourceType.TTP_INTERSTITIAL) {
            mLastInterCloseAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public boolean interBackfillEnabled() {
        return mInterBackfill;
    }

    @Override
    public boolean interBackfillMaxValueEnabled() {
        return mInterBackfillMaxValue;
    }
}
