package com.caltavia.ttplugins.core.interfaces;

/**
 * Watches the apps installed on the device.
 */
public interface Elephant {
    interface Listener {
        void onInstalledAppsUpdated();
    }

    void addListener(Listener listener);
}
