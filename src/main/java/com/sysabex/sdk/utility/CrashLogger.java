/*
 * Installs one CrashLogger as the default handler and routes uncaught exceptions to a listener,
 * with the recent Logger text and the handler it replaced. enableCrashLogging sets the listener
 * and print flag and installs itself, remembering whatever handler was there. disableCrashLogging
 * puts that handler back, but only while this one is still installed. All static entry points
 * share one instance under the class lock.
 */
package com.sysabex.sdk.utility;

/**
 * The default uncaught exception handler while crash logging is on. It takes the app's last Logger
 * lines as the log text and hands the crash to the listener together with the handler it replaced;
 * the listener decides whether to pass the crash on (a crash sent by the app has no thread and is
 * not). Before crash logging is enabled, a crash sent by the app is dropped.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {

    public interface IListener {
        void onCrash(Thread.UncaughtExceptionHandler previousHandler, Thread t, Throwable throwable, String logs);
    }

    private static CrashLogger sInstance;

    private IListener mListener;
    private Thread.UncaughtExceptionHandler mPreviousHandler;
    private boolean mPrintStackTrace;

    private CrashLogger() {
    }

    public static synchronized CrashLogger getInstance() {
        if (sInstance == null) {
            sInstance = new CrashLogger();
        }
        return sInstance;
    }

    /**
     * @param printStackTrace true: each crash is also printed to the system log before it is handed on
     */
    public static synchronized void enableCrashLogging(IListener listener, boolean printStackTrace) {
        CrashLogger crashLogger = getInstance();
        crashLogger.mListener = listener;
        crashLogger.mPrintStackTrace = printStackTrace;

        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when already installed keeps mPreviousHandler from becoming this handler
        // itself. Calling enable twice only updates the listener and the flag.
        if (current != crashLogger) {
            crashLogger.mPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(crashLogger);
        }
    }

    /**
     * Gives the default handler back to the one that was there before; crashes sent by the app
     * still reach the listener.
     */
    public static synchronized void disableCrashLogging() {
        CrashLogger crashLogger = getInstance();
        // If another handler was installed after this one, it is left in place and
        // mPreviousHandler is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == crashLogger) {
            Thread.setDefaultUncaughtExceptionHandler(crashLogger.mPreviousHandler);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        IListener listener = mListener;
        if (mPrintStackTrace) {
            throwable.printStackTrace();
        }
        if (listener != null) {
            // The previous handler is null when none was set before enabling, and the listener
            // receives it as it is.
            listener.onCrash(mPreviousHandler, t, throwable, Logger.getInstance().getLastLines());
        }
    }
}
