package com.caltavia.ttplugins.adproviders;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the mediations' initialization flags and listeners. enabled is fixed at construction; the
 * other flags may change from any thread.
 */
public final class ProviderState {
    public final boolean enabled;
    public volatile boolean primaryInitialized;
    public volatile boolean cloudXInitFailed;
    public volatile boolean cloudXInitialized;
    /**
     * The CloudX side's initialization was asked for.
     */
    public volatile boolean cloudXRequested;
    /**
     * Copy-on-write lets listeners be added while another thread is iterating over them.
     */
    public final CopyOnWriteArrayList listeners;

    public ProviderState(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * The listener runs on every change that notifyListeners reports.
     */
    @SuppressWarnings("unchecked")
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void notifyListeners() {
        for (Object listener : listeners) {
            ((Runnable) listener).run();
        }
    }
}
