/*
 * Wraps one private SharedPreferences file behind a lazily created singleton with typed put and
 * get methods. Each call looks up the file through the given Context, so any Context of the app
 * reaches the same store. Writes use commit, which blocks until the value is saved and returns
 * whether that worked. Reads of a missing key return a default: an empty string, false or 0.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceCache {
    /**
     * Renaming this file would start from an empty store, and changing any key constant below
     * would likewise lose the values saved under the old key.
     */
    private static final String _filePath = "comubertesterscommon";
    public static final String USER_ID = "user_id";
    public static final String LOCATION_ON_SCREEN_X = "LOCATION_ON_SCREEN_X";
    public static final String LOCATION_ON_SCREEN_Y = "LOCATION_ON_SCREEN_Y";

    public static final String SDK_VERSION = "sdk_version";
    public static final String CAMERA_WAS_SHOWING = "camera_was_showing";
    public static final String TIME_OFFSET = "time_offset";
    public static final String LAST_SERVER_TIME = "last_srever_time";

    private static PreferenceCache _instance;

    private PreferenceCache() {
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static PreferenceCache getInstance() {
        if (_instance == null) {
            synchronized (PreferenceCache.class) {
                if (_instance == null) {
                    _instance = new PreferenceCache();
                }
            }
        }
        return _instance;
    }

    /**
     * Every method is synchronized on the singleton, so calls from different threads run one at a
     * time.
     */
    public synchronized boolean hasValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        return sharedPref.contains(key);
    }

    public synchronized boolean removeValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        return editor.commit();
    }

    public synchronized boolean putString(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Returns "" rather than null for a missing key; DeviceInfo uses TextUtils.isEmpty to detect
     * that case.
     */
    public synchronized String getString(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);

        return sharedPref.getString(key, "");
    }

    public synchronized boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public synchronized boolean getBoolean(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    public synchronized boolean putInt(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Reading a key that was stored with a different type makes the SharedPreferences getter throw
     * ClassCastException, so each key must be read with the type it was written with.
     */
    public synchronized int getInt(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        return sharedPref.getInt(key, 0);
    }

    public synchronized boolean putLong(Context context, String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public synchronized long getLong(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(_filePath, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, 0);
    }
}
