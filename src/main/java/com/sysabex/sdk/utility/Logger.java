/*
 * Singleton log whose four level methods all go through log. Each line is stamped with the time
 * and the tracker's last action id. It is kept in a bounded in-memory list under that list's own
 * lock, then passed to the static listener outside the lock. CrashLogger reads the kept lines
 * through the package-private getLastLines.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.models.LogData;

import java.util.LinkedList;

/**
 * The app's log, reached through Sysabex.logger(). Every line becomes a LogData for the listener
 * (which posts it to the hub) and is kept among the last lines for a crash report.
 */
public class Logger {

    public interface OnTrackerLogListener {
        void onLogUpdate(LogData log);

        void onIdle();

        void onUnIdle();
    }

    public static final String DEBUG = "debug";
    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";

    /**
     * Past this count the oldest line is dropped, so a crash report holds at most the last 200
     * lines.
     */
    private static final int MAX_LINES = 200;

    private static Logger sInstance;
    private static OnTrackerLogListener sListener;

    private final LinkedList<String> mLines = new LinkedList<String>();

    private Logger() {
    }

    public static synchronized Logger getInstance() {
        if (sInstance == null) {
            sInstance = new Logger();
        }
        return sInstance;
    }

    public static void setOnLogUpdatedListener(OnTrackerLogListener listener) {
        sListener = listener;
    }

    public void debug(String message) {
        log(DEBUG, message);
    }

    public void info(String message) {
        log(INFO, message);
    }

    public void warning(String message) {
        log(WARNING, message);
    }

    public void error(String message) {
        log(ERROR, message);
    }

    /**
     * The line carries the id of the last tracked action, so the log reads in the context of the
     * user's steps.
     */
    private void log(String level, String message) {
        // The action id is read before the line is stored, so it names the last action tracked at
        // that moment. It is 0 before any action.
        LogData logData = new LogData(System.currentTimeMillis(), message, level, ActivityTracker.getInstance().getLastActionId());

        synchronized (mLines) {
            mLines.add(logData.getActionTime() + " " + level + ": " + message);
            // One removal per add: the 201st line pushes out the first, so the list never holds
            // more than MAX_LINES once the lock is released.
            if (mLines.size() > MAX_LINES) {
                mLines.removeFirst();
            }
        }

        OnTrackerLogListener listener = sListener;
        if (listener != null) {
            listener.onLogUpdate(logData);
        }
    }

    /**
     * The last lines logged, oldest first, one per line.
     */
    String getLastLines() {
        StringBuilder builder = new StringBuilder();
        synchronized (mLines) {
            for (String line : mLines) {
                builder.append(line).append('\n');
            }
        }
        return builder.toString();
    }
}
