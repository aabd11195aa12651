/*
 * Static string helpers: byte counts to readable sizes, server timestamps to epoch milliseconds,
 * image URLs to flat names, Base64 in both directions, and query parameters added to URLs.
 */
package com.sysabex.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringUtils {

    public static final String EMPTY = "";
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String convertBytes(String bytes) {
        if (TextUtils.isEmpty(bytes)) {
            return EMPTY;
        }

        long bytesLong;
        try {
            bytesLong = Long.parseLong(bytes);
        } catch (NumberFormatException e) {
            return EMPTY;
        }

        // Example "2048": exp = floor(log 2048 / log 1024) = 1, the prefix is "k", and 2048 / 1024
        // = 2.0, giving "2.0 kB". Values below 1024, negatives included, stay in bytes, as in "500
        // B".
        int unit = 1024;
        if (bytesLong < unit) return bytes + " B";
        int exp = (int) (Math.log(bytesLong) / Math.log(unit));
        String pre = "kMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytesLong / Math.pow(unit, exp), pre);
    }

    public static String formatBuild(String versionName, int versionCode) {
        return versionName + " (" + versionCode + ")";
    }

    public static long convertDateToMillis(String timeFromServer) {
        if (TextUtils.isEmpty(timeFromServer)) {
            return 0;
        }

        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The quoted
        // 'Z' is only a literal, so UTC has to be set explicitly. Empty or unparseable input
        // returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(timeFromServer);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String parseImgUrl(String imgUrl) {
        // Drops everything up to and including the first "//" and turns slashes into underscores,
        // so "a//b/c.png" becomes "b_c.png".
        int startCutIndx = imgUrl.indexOf("//");
        if (startCutIndx == -1) return imgUrl.replace('/', '_');
        String result = imgUrl.substring(startCutIndx + 2);
        return result.replace('/', '_');
    }

    public static String toBase64(String src) {
        return Base64.encodeToString(src.getBytes(), Base64.DEFAULT);
    }

    public static String fromBase64(String src) {
        return new String(Base64.decode(src.getBytes(), Base64.DEFAULT));
    }

    /**
     * Uses "?" or "&" depending on whether the url already has a query, and only the value is
     * encoded. On any exception the url comes back unchanged.
     */
    public static String addGetParams(String url, String parameter, String value) {
        try {
            if (!url.contains("?")) {
                url += "?" + parameter + "=" + URLEncoder.encode(value, "ISO-8859-1");
            } else {
                url += "&" + parameter + "=" + URLEncoder.encode(value, "ISO-8859-1");
            }
        } catch (Exception e) {
            // the url is returned unchanged
        }

        return url;
    }
}
