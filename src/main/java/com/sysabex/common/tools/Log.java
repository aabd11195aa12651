/*
 * A static wrapper whose i, w and e forward to android.util.Log only while one process-wide flag
 * is set; the flag is on by default.
 */
package com.sysabex.common.tools;

/**
 * android.util.Log that can be switched off.
 */
public final class Log {
    private static boolean sIsEnabled = true;

    private Log() {
    }

    /**
     * The change applies to every later call in the process.
     */
    public static void setEnable(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    public static void i(String tag, String message) {
        if (sIsEnabled) {
            android.util.Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sIsEnabled) {
            android.util.Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (sIsEnabled) {
            android.util.Log.e(tag, message);
        }
    }
}
