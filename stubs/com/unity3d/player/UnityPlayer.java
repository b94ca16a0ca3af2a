package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which the game provides at run time. It only logs each message, under
 * the tag "Unity", as "gameObject.method: message".
 */
public final class UnityPlayer {
    public static final String TAG = "Unity";

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
