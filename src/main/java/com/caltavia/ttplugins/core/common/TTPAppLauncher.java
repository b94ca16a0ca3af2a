package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens an app's page in its store: the given link, or else the store's page of the app id.
 */
public class TTPAppLauncher {
    public void OpenAppImpl(String store, String appId, String link, Activity activity) {
        if (activity == null) {
            return;
        }
        String url = link != null && !link.isEmpty() ? link
                : ("amazon".equals(store) ? "amzn://apps/android?p=" : "market://details?id=") + appId;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e("TTPAppLauncher", "OpenAppImpl:: nothing opens " + url);
        }
    }
}
