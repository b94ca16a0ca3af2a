/*
 * Process-wide entry point that finds the foreground activity by reflection and builds the service
 * manager on the first setup that finds one. Every setup call that finds an activity then resumes
 * the app life-cycle manager and sends a resume event to Unity. The manager is created once and
 * reused, so later setup calls only repeat the resume steps. Test mode is chosen by matching the
 * app's package name against a fixed list.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

public class TTPCommunicationInterface {

    private static final String TAG = "TTPCommunicationInterface";

    /**
     * This is an eager singleton with a private constructor, so getInstance is the only way to
     * reach it.
     */
    private static final TTPCommunicationInterface INSTANCE = new TTPCommunicationInterface();
    private TTPServiceManager mServiceManager;
    private static final String[] testModeBundleIds = new String[] {
            "com.tabtaleint.uptaiap",
            "com.tabtaleint.ttplugins",
            "com.sunstorm.ttplugins",
            "com.sunstorm.uptaiap",
    };

    private TTPCommunicationInterface() {}

    public static TTPCommunicationInterface getInstance() {
        return INSTANCE;
    }

    /**
     * The package name is matched exactly, including case, against testModeBundleIds.
     */
    private boolean isTestMode(Activity activity) {
        return (Arrays.asList(testModeBundleIds).contains(activity.getPackageName()));
    }

    /**
     * Reads the framework's internal activity records and returns the first one whose paused flag
     * is false, in the map's iteration order. Returns null when the map is null, when every record
     * is paused, or when one of the caught reflection exceptions occurs.
     */
    public static Activity getRunningActivity() {

        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            if(activities == null) {
                return null;
            }

            for(Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if(!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            Log.d(TAG, "getActivity::error=" + e.getMessage());
        }
        return null;
    }

    public void setup() {
        // Passes -1 through as the second orientation.
        setup(-1);
    }

    public void setup(int pSecondOrientation) {
        Log.d(TAG, "setup::");

        Activity activity = getRunningActivity();
        // Without an activity nothing is built or resumed, so if no earlier call succeeded,
        // getServiceManager keeps returning null.
        if (activity == null) {
            Log.e(TAG, "setup::failed to get running activity");
            return;
        }
        if (mServiceManager == null) {
            mServiceManager = new TTPServiceManager();
            // The second orientation only takes effect on the call that creates the manager;
            // values passed to later calls are ignored.
            mServiceManager.setup(activity, isTestMode(activity), pSecondOrientation);
        }
        mServiceManager.getAppLifeCycleMgr().onResume();
        TTPUnityMessenger unityMessenger = mServiceManager.getUnityMessenger();
        if (unityMessenger != null) {
            unityMessenger.unitySendMessagePsdkEventSystem("OnNativeAndroidResume");
        }
    }

    public TTPServiceManager getServiceManager() {
        return mServiceManager;
    }

    public String getPackageInfo() {
        if (mServiceManager != null)
            return mServiceManager.getPackageInfo();
        return "Service Manager Null";
    }

}
