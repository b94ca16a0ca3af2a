package com.caltavia.ttplugins.core.interfaces;

/**
 * What the Unity game calls on banners.
 */
public interface BannersUnityBridge {
    boolean show();

    boolean hide();
}
