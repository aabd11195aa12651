/*
 * Supplies the library's fixed English texts from code, for callers to build messages and button
 * labels with.
 */
package com.sysabex.sdk.utility;

/**
 * The library's texts; it has no resources of its own.
 */
public final class StringProvider {

    private StringProvider() {
    }

    public static String installLatestVersion() {
        return "This app is tested with Sysabex. Please install the latest version of the Sysabex app to continue.";
    }

    public static String install() {
        return "Install";
    }

    /**
     * Followed directly by the name of the missing permission.
     */
    public static String addPermission() {
        return "Sysabex needs this permission in the app's manifest: ";
    }
}
