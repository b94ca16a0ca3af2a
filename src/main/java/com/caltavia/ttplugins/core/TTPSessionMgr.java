package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;

/**
 * Counts sessions. The first resume of a launch starts a new session, and so does a resume after
 * the app spent more than SESSION_TIMEOUT_MS in the background. The count is kept across launches.
 */
public class TTPSessionMgr {
    public enum SessionState {
        NEW_SESSION,
        SAME_SESSION
    }

    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    private long mSessionNumber;
    private boolean mStarted = false;
    private long mPausedAt = -1;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
        mSessionNumber = localStorage.getLong(SESSION_NUMBER_KEY, 0L);
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION;
    }

    public synchronized long getSessionNumber() {
        return mSessionNumber;
    }

    synchronized SessionState onResume(long now) {
        boolean newSession = !mStarted || (mPausedAt >= 0 && now - mPausedAt > SESSION_TIMEOUT_MS);
        mStarted = true;
        mPausedAt = -1;
        if (!newSession) {
            return SessionState.SAME_SESSION;
        }
        mSessionNumber++;
        mLocalStorage.setLong(SESSION_NUMBER_KEY, mSessionNumber);
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.TTP_SESSION, mSessionNumber);
        return SessionState.NEW_SESSION;
    }

    synchronized void onPause(long now) {
        mPausedAt = now;
    }
}
