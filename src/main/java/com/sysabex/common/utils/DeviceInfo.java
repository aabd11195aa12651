/*
 * Produces a device identifier: tablets use the platform ANDROID_ID, and phones use a fixed
 * constant. getUdid falls back to a random id stored in PreferenceCache when the real one is null,
 * empty or made only of zeros. Because the fallback is stored, it stays the same across calls.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceInfo {

    private static final String _udidKey = "udid_key";

    public static String getUdid(Context context) {
        String udid = getRealUdid(context);
        // Removing every '0' means an id made only of zeros tests as empty and takes the fallback
        // path.
        String testUdid = udid != null ? udid.replace("0", "") : "";
        if (TextUtils.isEmpty(testUdid)) {

            udid = PreferenceCache.getInstance().getString(context, _udidKey);


            // PreferenceCache returns "" for a missing key, so the first run reaches the else
            // branch and stores a 32-character hex UUID with its dashes removed.
            if (!TextUtils.isEmpty(udid)) {
                return udid;
            } else {
                UUID uuid = UUID.randomUUID();

                udid = uuid.toString().replace("-", "");

                PreferenceCache.getInstance().putString(context, _udidKey , udid);
            }
        }
        return udid;
    }

    public static String getRealUdid(Context context) {
        return isTablet(context) ? getTabletUdId(context) : getPhoneUdId(context);
    }

    public static boolean hasRealUDID(Context context) {
        return !TextUtils.isEmpty(getRealUdid(context));
    }

    private static String getPhoneUdId(Context context) {
        // fixed identifier used for all phones
        return "823f337206b03208f501094ef09760786919d98d";
    }

    private static String getTabletUdId(Context context) {
        String udid = "";
        try {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return udid;
        }

        return udid;
    }

    /**
     * Large and extra-large screen layouts both count as tablets.
     */
    private static boolean isTablet(Context context) {
        int screenSizeMask = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSizeMask >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static DisplayMetrics getMetric(Context context) {
        return context.getResources().getDisplayMetrics();
    }

}
