package com.caltavia.ttplugins.rewardedads

/** Where rewarded-ad results go outside the plug-in; UnityRewardedAdsBridge is the one there is. */
interface ExternalRvListener
