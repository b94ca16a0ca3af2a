package com.caltavia.ttplugins.core.interfaces;

/**
 * A crash-reporting module, handed to TTPBreadCrumbs.initCrashTool by the module that provides it.
 */
public interface CrashTool {
    void addBreadCrumb(String message);

    void setCustomKey(String key, Object value);

    void sendNonFatalException(Throwable throwable);
}
