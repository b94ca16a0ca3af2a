package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: a rewarded ad's events, which add the reward.
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
