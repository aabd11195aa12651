/*
 * Reads two values from the package manager: the API key in the tested app's manifest meta-data
 * and the version name of any installed package. Both methods return null instead of throwing when
 * the package is unknown.
 */
package com.sysabex.common.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetadataReader {
    /**
     * Name of the application meta-data that holds the project's API key in the tested app's
     * manifest.
     */
    private static final String API_KEY = "sysabex_api_key";

    private MetadataReader() {
    }

    /**
     * The tested app's API key, or null when the context is null or the meta-data is missing.
     */
    public static String readProjectId(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // aapt stores a value that looks like a number as a number
            Object value = metaData != null ? metaData.get(API_KEY) : null;
            // toString turns a number back into text, so a key such as 12345 that was stored as an
            // Integer still comes back as "12345".
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The versionName of the given package, or null when it is not installed.
     */
    public static String getIdentityVersion(Context context, String packageName) {
        try {
            // Flag 0 requests no extra sections, since only versionName is read.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
