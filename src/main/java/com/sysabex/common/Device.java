/*
 * Keeps one process-wide Device tied to the application context and reports the device token and
 * the current time for requests.
 */
package com.sysabex.common;

import android.content.Context;

import com.sysabex.common.utils.DeviceInfo;

public class Device {
    private static Device mInstance;
    private final Context mContext;

    private Device(Context context) {
        // Holding the application context means the singleton never keeps an Activity alive; the
        // fallback covers a context whose getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Device getInstance(Context context) {
        // Only the first caller's context is used, and later calls get the same instance whatever
        // context they pass.
        if (mInstance == null) {
            mInstance = new Device(context);
        }
        return mInstance;
    }

    /**
     * The same udid as DeviceInfo.getUdid, so auth, check-auth and crash requests agree.
     */
    public String getDeviceToken() {
        return DeviceInfo.getUdid(mContext);
    }

    /**
     * Epoch milliseconds, which are UTC already.
     */
    public static long currentGMTTime() {
        return System.currentTimeMillis();
    }
}
