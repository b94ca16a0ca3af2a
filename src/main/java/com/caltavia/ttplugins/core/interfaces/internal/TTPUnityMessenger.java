package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * Sends messages to the Unity game.
 */
public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);

    void unitySendMessagePsdkEventSystem(String method);
}
