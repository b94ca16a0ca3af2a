package com.caltavia.ttplugins.core.common;

import android.util.Log;

/**
 * Process-wide sink for error codes: each one is logged and written as a breadcrumb.
 */
public final class TTPErrorCenter {
    private static final TTPErrorCenter INSTANCE = new TTPErrorCenter();

    private TTPErrorCenter() {}

    public static TTPErrorCenter sharedInstance() {
        return INSTANCE;
    }

    public void recordErrorCode(TTPErrorCode code) {
        Log.e("TTPErrorCenter", "recordErrorCode:: " + code);
        TTPBreadCrumbs.writeBreadCrumb("errorCode: " + code);
    }
}
