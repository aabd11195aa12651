/*
 * Singleton that numbers the user's actions and forwards them, along with idle changes, to one
 * static listener. Logger also reads the counter to tie log lines to the latest action. The
 * counter and the idle flag change under the object lock, but the listener is called outside it. A
 * listener may therefore call back into the tracker without blocking on that lock.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.models.LogData;

/**
 * Turns the user's actions (read by the action readers) into LogData for the listener, and
 * reports the idle state that the window callbacks detect.
 */
public class ActivityTracker {

    public static final String ACTION = "action";

    private static ActivityTracker sInstance;
    /**
     * Static and unguarded. Once set, it serves every later action until replaced; null stops
     * forwarding, but numbering goes on.
     */
    private static Logger.OnTrackerLogListener sListener;

    private long mLastActionId = 0;
    private boolean mIsIdle = false;

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityTracker();
        }
        return sInstance;
    }

    public static void setOnLogUpdatedListener(Logger.OnTrackerLogListener listener) {
        sListener = listener;
    }

    /**
     * Sends one action record (the reader's JSON text); each action gets the next action id.
     */
    public void trackAction(String record) {
        long actionId;
        synchronized (this) {
            // Ids start at 1 and rise by one per call, even when no listener is set. The first
            // action gets 1, the third gets 3.
            actionId = ++mLastActionId;
        }

        Logger.OnTrackerLogListener listener = sListener;
        if (listener != null) {
            listener.onLogUpdate(new LogData(System.currentTimeMillis(), record, ACTION, actionId));
        }
    }

    public synchronized long getLastActionId() {
        return mLastActionId;
    }

    /**
     * Idle and un-idle are reported in pairs, whichever window callback detects them.
     */
    public void idle() {
        synchronized (this) {
            // A repeated idle, or a repeated un-idle below, returns here without calling the
            // listener, so the listener only sees changes of state.
            if (mIsIdle) return;
            mIsIdle = true;
        }

        Logger.OnTrackerLogListener listener = sListener;
        if (listener != null) {
            listener.onIdle();
        }
    }

    public void unIdle() {
        synchronized (this) {
            if (!mIsIdle) return;
            mIsIdle = false;
        }

        Logger.OnTrackerLogListener listener = sListener;
        if (listener != null) {
            listener.onUnIdle();
        }
    }
}
