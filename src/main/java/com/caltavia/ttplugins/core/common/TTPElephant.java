/*
 * Watches for packages being installed or removed. The receiver is registered at construction on
 * the application context, so it lasts as long as the process. Each broadcast is passed on to
 * every listener without saying which app changed.
 */
package com.caltavia.ttplugins.core.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.caltavia.ttplugins.core.interfaces.Elephant;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners each time an app is installed on or removed from the device.
 */
public class TTPElephant implements Elephant {
    /**
     * Copy-on-write, because broadcasts arrive on the main thread while listeners may be added
     * from other threads.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    public TTPElephant(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match nothing.
        filter.addDataScheme("package");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                for (Listener listener : mListeners) {
                    listener.onInstalledAppsUpdated();
                }
            }
        }, filter);
    }

    @Override
    public void addListener(Listener listener) {
        // Duplicates are not filtered: a listener added twice is called twice for each broadcast.
        mListeners.add(listener);
    }
}
