/*
 * Plain string constants, one action name and five short command identifiers; any code comparing
 * against them depends on these exact values.
 */
package com.sysabex.common.utils;

public class UtServiceFilters {
    public static final String UT_SERVICE_ACTION = "com.sysabex.identity";
    public static final String SCREENSHOT = "screen";
    public static final String TIME_CHANGED = "time_changed";
    public static final String ISSUE = "issue";
    public static final String START_RECORD = "start_record";
    public static final String STOP_RECORD = "stop_record";
}
