/*
 * Links the session manager to the plug-in's listeners. Pauses come from the Application's
 * activity callbacks, filtered to the one activity given at construction. Resumes come only from
 * an explicit onResume call, not from those callbacks. Each event first updates the session
 * manager, so listeners receive a session state that is already decided.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of resumes (each TTPCommunicationInterface.setup call) and of the host
 * activity's pauses, with the session state that the session manager gives for each resume.
 */
public class TTPAppLifeCycleMgr {
    private static final String TAG = "TTPAppLifeCycleMgr";
    private final TTPSessionMgr mSessionMgr;
    /**
     * Copy-on-write, so a listener can register while an event is being delivered. addIfAbsent
     * keeps one entry per listener, so no listener is called twice for one event.
     */
    private final CopyOnWriteArrayList<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr, final Activity activity) {
        mSessionMgr = sessionMgr;
        // Registered on the Application, so callbacks arrive for every activity; only the host
        // activity's pause counts.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity paused) {
                if (paused == activity) {
                    onPause();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity a) {}

            @Override
            public void onActivityResumed(Activity a) {}

            @Override
            public void onActivityStopped(Activity a) {}

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity a) {}
        });
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void onResume() {
        // Compared against the stamp set in onPause to measure time in the background against the
        // session timeout. elapsedRealtime keeps counting during sleep and is unaffected by
        // wall-clock changes.
        TTPSessionMgr.SessionState state = mSessionMgr.onResume(SystemClock.elapsedRealtime());
        Log.d(TAG, "onResume:: " + state);
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onResume(state);
        }
    }

    void onPause() {
        Log.d(TAG, "onPause::");
        // The pause is stamped before listeners run; the next onResume measures from this stamp.
        mSessionMgr.onPause(SystemClock.elapsedRealtime());
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onPaused();
        }
    }
}
