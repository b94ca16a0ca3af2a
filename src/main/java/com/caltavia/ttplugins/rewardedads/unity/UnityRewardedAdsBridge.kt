/*
 * Holds a TTPUnityMessenger and implements ExternalRvListener, declaring no members of its own in
 * the class body.
 */
package com.caltavia.ttplugins.rewardedads.unity

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.ExternalRvListener

class UnityRewardedAdsBridge(
    val messenger: TTPUnityMessenger
) : ExternalRvListener {
}
