/*
 * Reports the activity's current screen orientation as a lowercase word.
 */
package com.sysabex.common.utils;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Device state for the SDK's action logs.
 */
public final class DeviceState {
    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";

    private DeviceState() {
    }

    public static String getOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        // Any value other than landscape, including square or undefined, is reported as portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
    }
}
