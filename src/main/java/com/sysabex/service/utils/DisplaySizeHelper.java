/*
 * Measures the window area asynchronously. It adds an invisible full-screen overlay view, waits
 * for its first layout, then removes the view and passes its measured width and height to the
 * listener.
 */
package com.sysabex.service.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.sysabex.common.utils.api.ApiHelper;

public final class DisplaySizeHelper
{
    public interface IListener
    {
        void onSize(Point size);
    }

    /**
     * Async way for getting actual view size.
     *
     * @param windowManager for create preview view.
     * @param context
     * @param listener      Calls when view size has been obtained.
     */
    public static void getSize(final WindowManager windowManager, Context context, final IListener listener)
    {
        // With no listener there is nothing to report, so no view is added.
        if (listener == null)
        {
            return;
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A transparent, non-focusable system-alert view sits over other windows without taking
        // key focus, and MATCH_PARENT on both axes makes its measured size the window size.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSPARENT;

        final View view = new View(context);

        windowManager.addView(view, params);

        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The size is read before removeView, while the view is still laid out.
                Point size = new Point(view.getMeasuredWidth(), view.getMeasuredHeight());

                // Removing the view and this layout listener before calling back makes the
                // callback fire only once.
                windowManager.removeView(view);
                ApiHelper.getInstance().removeOnGlobalLayoutListener(view,  this);

                listener.onSize(size);
            }
        });
    }

    private DisplaySizeHelper()
    { }
}
