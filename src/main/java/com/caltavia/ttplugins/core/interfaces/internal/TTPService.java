package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * A service that reports its version in the package info.
 */
public interface TTPService {
    String getServiceVersion();
}
