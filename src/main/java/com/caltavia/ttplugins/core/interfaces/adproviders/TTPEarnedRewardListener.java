/*
 * Receives the amount, type and network of each earned reward.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String type, String network);
}
