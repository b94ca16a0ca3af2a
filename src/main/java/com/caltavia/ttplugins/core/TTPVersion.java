package com.caltavia.ttplugins.core;

public final class TTPVersion {

    private TTPVersion(){}
    public final static String TT_VERSION_KEY = "ttPluginsVersion";
    /**
     * Package-private, so only classes in com.caltavia.ttplugins.core can read it.
     */
    final static String TT_VERSION_VAL = "6.4.0.0";
}
