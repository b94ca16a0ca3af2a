package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public final class TTPUtils {
    private static final String TT_CLIENT_ID_KEY = "ttClientId";
    private static Context sContext;

    private TTPUtils() {}

    /**
     * Called by TTPServiceManager at setup, before any service is built.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Service versions are kept as literals; this trims them for the package info.
     */
    public static String parseServiceVersion(String version) {
        return version == null ? "" : version.trim();
    }

    /**
     * The device's advertising id from the secure settings, or null when the device has none or
     * setup has not run.
     */
    public static String getAdvertisingId() {
        if (sContext == null) {
            return null;
        }
        return Settings.Secure.getString(sContext.getContentResolver(), "advertising_id");
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A random id made on first use and kept in local storage. Without storage a new one is made
     * on each call.
     */
    public static String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage == null ? null : localStorage.getString(TT_CLIENT_ID_KEY, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            if (localStorage != null) {
                localStorage.setString(TT_CLIENT_ID_KEY, clientId);
            }
        }
        return clientId;
    }
}
