package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin MAX (an ad network that can't be had here). Its rule, for every ad unit:
 * - The network bids BID_CPM (USD per thousand impressions) on each request. A load whose
 *   "floor_cpm" extra parameter is at most BID_CPM fills LOAD_MS later; a higher floor fails with
 *   NO_FILL. A load before the SDK is initialized fails at once.
 * - A filled ad pays its floor per thousand impressions, or DEFAULT_CPM without a floor.
 * - showAd displays a ready ad at once and pays its revenue; the player watches it for SHOW_MS, then
 *   it is hidden (a rewarded ad rewards just before). Showing with no ready ad fails.
 * All events arrive on the main thread.
 */
public abstract class MaxFullscreenAd {
    public static final double BID_CPM = 10.0;
    public static final double DEFAULT_CPM = 1.0;
    public static final long LOAD_MS = 200;
    public static final long SHOW_MS = 1000;
    public static final String FLOOR_PARAMETER = "floor_cpm";

    protected final String mAdUnitId;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private MaxAdRevenueListener mRevenueListener;
    private String mFloor;
    private MaxAd mLoadedAd;

    MaxFullscreenAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
        mActivity = activity;
    }

    abstract MaxAdListener listener();

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        if (FLOOR_PARAMETER.equals(key)) {
            mFloor = value;
        }
    }

    public boolean isReady() {
        return mLoadedAd != null;
    }

    public void loadAd() {
        if (!AppLovinSdk.getInstance(mActivity).isInitialized()) {
            mHandler.post(() -> listener().onAdLoadFailed(mAdUnitId, new MaxError(-1, "SDK not initialized")));
            return;
        }
        double floor = mFloor == null || mFloor.isEmpty() ? 0.0 : Double.parseDouble(mFloor);
        mHandler.postDelayed(() -> {
            if (floor > BID_CPM) {
                listener().onAdLoadFailed(mAdUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                return;
            }
            mLoadedAd = new MaxAd(mAdUnitId, (floor > 0 ? floor : DEFAULT_CPM) / 1000.0);
            listener().onAdLoaded(mLoadedAd);
        }, LOAD_MS);
    }

    public void showAd(String placement) {
        final MaxAd ad = mLoadedAd;
        mLoadedAd = null;
        if (ad == null) {
            mHandler.post(() -> listener().onAdDisplayFailed(
                    new MaxAd(mAdUnitId, 0.0), new MaxError(MaxError.NOT_READY, "Ad not ready")));
            return;
        }
        mHandler.post(() -> {
            listener().onAdDisplayed(ad);
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(ad);
            }
        });
        mHandler.postDelayed(() -> {
            onWatched(ad);
            listener().onAdHidden(ad);
        }, SHOW_MS);
    }

    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        mLoadedAd = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
