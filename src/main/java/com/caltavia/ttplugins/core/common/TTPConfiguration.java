/*
 * Loads the bundled configuration once, at construction, and hands out its sections. A missing or
 * malformed file is logged and leaves an empty object, so every later section lookup returns null
 * instead of throwing. Callers must allow for null.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The plug-in's configuration: one JSON object in the assets file ttp/configuration.json, with one
 * object per section.
 */
public class TTPConfiguration {
    private static final String TAG = "TTPConfiguration";
    public static final String ASSET_PATH = "ttp/configuration.json";

    private final JSONObject mConfiguration;

    public TTPConfiguration(Context context) {
        JSONObject configuration = new JSONObject();
        try (InputStream in = context.getAssets().open(ASSET_PATH)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole asset is read in 4 KB chunks before parsing, because JSONObject needs the
            // full text.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8. Text whose top level is not an object throws JSONException, and
            // the configuration falls back to empty.
            configuration = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "failed to read " + ASSET_PATH + ": " + e);
        }
        mConfiguration = configuration;
    }

    /**
     * Returns null when the section is missing.
     */
    public JSONObject getConfiguration(String section) {
        // Also null when the section exists but is not a JSON object.
        return mConfiguration.optJSONObject(section);
    }
}
