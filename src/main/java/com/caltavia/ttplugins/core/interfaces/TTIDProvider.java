/*
 * Gives the TTID now, or registers a listener for onTTIDReady.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTIDProvider {
    interface Listener {
        void onTTIDReady(String ttid);
    }

    String getTTID();

    void registerToTTID(Listener listener);
}
