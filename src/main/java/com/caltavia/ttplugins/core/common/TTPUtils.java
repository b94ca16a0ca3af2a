package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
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

    /**
     * Whether the two hold the same keys and values, at every depth; numbers compare by value.
     */
    public static boolean compareJsons(JSONObject first, JSONObject second) {
        return jsonEquals(first, second);
    }

    private static boolean jsonEquals(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first;
            JSONObject b = (JSONObject) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!b.has(key) || !jsonEquals(a.opt(key), b.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!jsonEquals(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A GET of the URL, which must be made off the main thread; its answer, or null. No body is
     * sent.
     */
    public static String performRequest(TTPHttpConnectorFactory factory, String url, String body) {
        return factory.createHttpConnector().startDownload(url);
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
