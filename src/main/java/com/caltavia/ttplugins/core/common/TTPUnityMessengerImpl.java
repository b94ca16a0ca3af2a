package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

/**
 * Sends to the game's plug-in object, and event-system messages to its event-system object.
 */
public class TTPUnityMessengerImpl implements TTPUnityMessenger {
    static final String GAME_OBJECT = "TTPluginsGameObject";
    static final String EVENT_SYSTEM_OBJECT = "PsdkEventSystem";

    @Override
    public void unitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message == null ? "" : message);
    }

    @Override
    public void unitySendMessagePsdkEventSystem(String method) {
        UnityPlayer.UnitySendMessage(EVENT_SYSTEM_OBJECT, method, "");
    }
}
