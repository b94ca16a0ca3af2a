package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/**
 * The analytics module's service. It belongs to another module; callers skip it when it is not
 * registered.
 */
public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal);
}
