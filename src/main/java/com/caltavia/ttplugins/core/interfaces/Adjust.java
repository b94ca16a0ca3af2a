package com.caltavia.ttplugins.core.interfaces;

/**
 * The Adjust module's service. It belongs to another module; this plug-in only reads it when it is
 * registered.
 */
public interface Adjust {
    String getAdjustId();
}
