package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/**
 * The remote-configuration module's service. It belongs to another module; callers skip it when it
 * is not registered.
 */
public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    void addListener(Listener listener);
}
