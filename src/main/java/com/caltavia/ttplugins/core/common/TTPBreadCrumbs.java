/*
 * Static facade over a single crash tool that forwards breadcrumbs, custom keys and non-fatal
 * exceptions to it. Every call is silently dropped while no tool has been set through
 * initCrashTool.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.CrashTool;

public class TTPBreadCrumbs {

    /**
     * These are key names for setCustomKey; they are public static but not final, so any code can
     * reassign them.
     */
    public static String BUILD_REF = "buildRef";
    public static String BUILD_STATE = "buildState";
    public static String BANNERS_STATE = "bannersState";
    public static String IN_FOREGROUND = "inForeground";
    public static String TIMES_IN_BG = "timesInBackground";
    public static String IS_CONNECTED = "isConnected";
    public static String IS_NEW_USER = "isNewUser";
    public static String CONSENT_NEEDED = "consentNeeded";
    public static String CONSENT_STATE = "consentState";
    public static String INTER_CACHED = "interCached";
    public static String RV_CACHED = "rvCached";
    public static String JURISDICTION = "Jurisdiction";
    public static String TTP_SESSION = "ttpSession";


    private static CrashTool crashTool;
    private TTPBreadCrumbs() {

    }

    public static void initCrashTool(CrashTool crashTool) {
        // Replaces any earlier tool; passing null turns all forwarding off again.
        TTPBreadCrumbs.crashTool = crashTool;
    }

    public static void writeBreadCrumb(String msg) {
        if (crashTool != null) {
            Log.e("TTPBreadCrumbs", "writeBreadCrumb: " + msg);
            crashTool.addBreadCrumb(msg);
        }
    }

    public static void setCustomKey(String key, Object value) {
        if (crashTool != null) {
            // Only the prefix is logged; the key and value go to the crash tool alone.
            Log.e("TTPBreadCrumbs", "setCustomKey: ");
            crashTool.setCustomKey(key, value);
        }
    }
    public static void reportNonFatalException(Throwable e) {
        if (crashTool != null) {
            crashTool.sendNonFatalException(e);
        }
    }
}
