package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: the reward of a watched rewarded ad.
 */
public class MaxReward {
    private final int mAmount;
    private final String mLabel;

    public MaxReward(int amount, String label) {
        mAmount = amount;
        mLabel = label;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getLabel() {
        return mLabel;
    }
}
