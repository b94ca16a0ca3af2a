package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across launches in the private "TTPLocalStorage" preferences file. Every instance
 * reads and writes the same file.
 */
public class TTPLocalStorage {
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Activity activity) {
        mPreferences = activity.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE);
    }

    public float getFloat(String key, float defaultValue) {
        return mPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
