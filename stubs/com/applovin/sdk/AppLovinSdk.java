package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AppLovin MAX's SDK entry point (an ad network that can't be had here). initialize
 * completes INIT_MS later on the main thread; ads load only after that.
 */
public final class AppLovinSdk {
    public static final long INIT_MS = 100;

    public interface SdkInitializationListener {
        void onSdkInitialized(List<String> adUnitIds);
    }

    private static AppLovinSdk sInstance;
    private final Context mContext;
    private boolean mInitialized = false;

    private AppLovinSdk(Context context) {
        mContext = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AppLovinSdk(app);
        }
        return sInstance;
    }

    public void initialize(List<String> adUnitIds, SdkInitializationListener listener) {
        final List<String> units = new ArrayList<>(adUnitIds);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            mInitialized = true;
            listener.onSdkInitialized(units);
        }, INIT_MS);
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
