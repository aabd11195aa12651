/*
 * Stores and reads one integer colour in a private shared-preferences file under a fixed key, for
 * code in this package.
 */
package com.sysabex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {

    private static final String SETTINGS_FILE_NAME = "settings.file";
    private static final String COLOR_PREF = "Lib_Color";

    static int getColor (Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // A colour that was never set reads back as 0.
        return settings.getInt(COLOR_PREF, 0x0);
    }

    static void setColor (int color, Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(COLOR_PREF, color);
        // commit writes the change before returning.
        editor.commit();
    }

}
