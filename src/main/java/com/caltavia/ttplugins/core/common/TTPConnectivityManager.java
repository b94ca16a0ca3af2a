/*
 * Reports whether the current default network declares internet capability. It does not test
 * whether the internet is actually reachable.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class TTPConnectivityManager {
    private final ConnectivityManager mConnectivityManager;

    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnectedToTheInternet() {
        if (mConnectivityManager == null) {
            // A missing connectivity service counts as offline.
            return false;
        }
        NetworkCapabilities capabilities =
                mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
        // With no active network the capabilities are null, which also counts as offline.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
