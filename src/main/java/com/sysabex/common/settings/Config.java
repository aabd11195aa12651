/*
 * Picks the server base URL. A non-null schema decides at once: only "dev-sysabex", in any case,
 * returns the given server, and anything else returns MAIN_SERVER. With no schema, the trimmed
 * first line of a file on mounted external storage overrides the default when that line is not
 * empty.
 */
package com.sysabex.common.settings;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class Config {
    private static final String TAG = "ConfigReader";
    private static final String MAIN_SERVER = "https://stage.testservice.example/";
    private static final String BETA_SERVER = "http://beta.testservice.example/";
    private static final String FILE_NAME = "/ut_config.txt";

    public static String serverUrl(String schema, String server) {
        if (schema != null) {
            if (!schema.equalsIgnoreCase("dev-sysabex")) {
                return MAIN_SERVER;
            } else {
                // Returned as passed, so a null server gives null.
                return server;
            }
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return MAIN_SERVER;
        }

        try {
            // the first line of the config file on external storage overrides the server url
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, FILE_NAME);


            if (!file.exists()) {
                return MAIN_SERVER;
            }

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            br.close();

            // An empty file, a line of only whitespace, or any exception while reading all end at
            // MAIN_SERVER.
            if (line == null) {
                return MAIN_SERVER;
            }

            line = line.replace('\n', ' ');
            line = line.trim();

            if (!TextUtils.isEmpty(line)) {
                return line;
            }
        } catch (Exception e) {
            // fall back to the main server
        }

        return MAIN_SERVER;
    }

    /**
     * Passes no schema, so this form always goes down the file-reading path.
     */
    public static String serverUrl() {
        return serverUrl(null, null);
    }
}
