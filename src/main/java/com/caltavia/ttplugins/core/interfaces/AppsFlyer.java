package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/**
 * The AppsFlyer module's service. It belongs to another module; this plug-in only reads it when it
 * is registered.
 */
public interface AppsFlyer {
    String getMmpType();

    String getAppsflyerId();

    void logEvent(String eventName, JSONObject params);
}
