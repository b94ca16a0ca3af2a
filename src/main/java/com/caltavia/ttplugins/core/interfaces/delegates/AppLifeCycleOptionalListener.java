package com.caltavia.ttplugins.core.interfaces.delegates;

import com.caltavia.ttplugins.core.TTPSessionMgr;

/**
 * Life-cycle events from TTPAppLifeCycleMgr. Both are optional: a listener overrides only those it
 * needs.
 */
public abstract class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }
}
