/*
 * Supplies one IApiHelper whose methods pass view, context and window calls straight to the
 * platform APIs. Callers get it from a lazily built singleton and use it instead of calling those
 * APIs themselves. Only the file mode method chooses its result by platform level.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * IApiHelper for the running platform version.
 */
public class ApiHelper implements IApiHelper {
    private static IApiHelper mInstance;

    private ApiHelper() {
    }

    /**
     * Synchronized so that two threads asking at once still share one instance. The first call
     * builds it, and every later call returns that same object.
     */
    public static synchronized IApiHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ApiHelper();
        }
        return mInstance;
    }

    @Override
    public void setBackgroundDrawable(View view, Drawable bg) {
        view.setBackground(bg);
    }

    @Override
    public void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * MODE_WORLD_READABLE throws a SecurityException from API 24 on, so private mode is given there.
     */
    @Override
    @SuppressWarnings("deprecation")
    public int getContextWorldReadableMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;
    }

    @Override
    public float getViewX(View view) {
        return view.getX();
    }

    @Override
    public float getViewY(View view) {
        return view.getY();
    }

    @Override
    public void setRotation(View view, float rotation) {
        view.setRotation(rotation);
    }

    @Override
    public Point getScreenSize(Context context) {
        // The size is whatever the default display's getSize fills in. A new Point is made on each
        // call, so callers may keep or change it.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
