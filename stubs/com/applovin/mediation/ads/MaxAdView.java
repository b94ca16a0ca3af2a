package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin MAX's banner view (an ad network that can't be had here). Its rule: a
 * banner of a named ad unit fills LOAD_MS after loadAd, once the SDK is initialized, and pays
 * MaxFullscreenAd.DEFAULT_CPM per thousand impressions as it appears; an unnamed unit fails with
 * NO_FILL. While auto-refresh is on (the default) a filled banner loads again every REFRESH_MS;
 * turning it off drops the next refresh, and turning it on again plans one.
 */
public class MaxAdView extends View {
    public static final long LOAD_MS = 200;
    public static final long REFRESH_MS = 30000;

    private final String mAdUnitId;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private boolean mAutoRefresh = true;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        mAdUnitId = adUnitId;
        mActivity = activity;
    }

    /** The banner size for the activity's screen, in dp: its full width by 50. */
    public static Size getAdaptiveSize(Activity activity) {
        return new Size(activity.getResources().getConfiguration().screenWidthDp, 50);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            if (mAdUnitId.isEmpty() || !AppLovinSdk.getInstance(mActivity).isInitialized()) {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                return;
            }
            MaxAd ad = new MaxAd(mAdUnitId, MaxFullscreenAd.DEFAULT_CPM / 1000.0);
            mListener.onAdLoaded(ad);
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(ad);
            }
            if (mAutoRefresh) {
                mHandler.postDelayed(this::loadAd, REFRESH_MS);
            }
        }, LOAD_MS);
    }

    public void startAutoRefresh() {
        if (!mAutoRefresh) {
            mAutoRefresh = true;
            mHandler.postDelayed(this::loadAd, REFRESH_MS);
        }
    }

    public void stopAutoRefresh() {
        mAutoRefresh = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mRevenueListener = null;
    }
}
