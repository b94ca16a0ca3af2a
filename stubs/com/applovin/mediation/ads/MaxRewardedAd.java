package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Stand-in for AppLovin MAX's rewarded ad; the rule is in MaxFullscreenAd. The reward is
 * REWARD_AMOUNT of REWARD_LABEL.
 */
public class MaxRewardedAd extends MaxFullscreenAd {
    /**
     * Rewards here are fixed, while real MAX uses each ad unit's configured amount and label.
     */
    public static final int REWARD_AMOUNT = 1;
    public static final String REWARD_LABEL = "coins";
    private MaxRewardedAdListener mListener;

    public MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        mListener = listener;
    }

    @Override
    MaxAdListener listener() {
        return mListener;
    }

    @Override
    void onWatched(MaxAd ad) {
        mListener.onUserRewarded(ad, new MaxReward(REWARD_AMOUNT, REWARD_LABEL));
    }
}
