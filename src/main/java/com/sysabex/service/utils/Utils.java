/*
 * Reads display metrics from the given context's resources for screen size and density, and
 * converts between dp and pixels by multiplying or dividing by that density. It also looks up the
 * status bar height through its platform dimension resource, returns a light sans-serif typeface,
 * and sets a colour's alpha from a percentage. Every metric method goes through getMetrics, so the
 * results always reflect the resources of the context passed in.
 */
package com.sysabex.service.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Screen metrics, dp/px conversion, fonts and colours for the hub's views.
 */
public final class Utils {

    /**
     * Display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    /**
     * Display height in pixels, status bar included; callers subtract getStatusBarHeight.
     */
    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * Height of the system status bar, 0 if the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, so this check avoids
        // asking for a resource that does not exist.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static Typeface getRobotoLight(Context context) {
        // The context is not used; the typeface is built from the platform family name alone.
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Example: at density 2.0, 16 dp gives 32 px, and convertPixelsToDp turns 32 back into 16.
        return dp * getScreenDensity(context);
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / getScreenDensity(context);
    }

    public static float getScreenDensity(Context context) {
        return getMetrics(context).density;
    }

    /**
     * Same colour with its alpha set to a percentage: 50 gives 127, 100 gives 255.
     */
    public static int setAlpha(int color, int alpha) {
        // The colour's own alpha is dropped and replaced. Integer arithmetic truncates, so 50
        // gives 12750 / 100 = 127. The alpha argument is a percentage in 0..100.
        return Color.argb(255 * alpha / 100, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private Utils() {
    }
}
