/*
 * Declares view, context and display helpers behind one interface: setting backgrounds, reading
 * view positions, rotating views, removing layout listeners, a world-readable mode value and the
 * screen size.
 */
package com.sysabex.common.utils.api;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public interface IApiHelper {
    void setBackgroundDrawable(View view, Drawable bg);
    void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener);
    int getContextWorldReadableMode();
    float getViewX(View view);
    float getViewY(View view);
    void setRotation(View view, float rotation);

    Point getScreenSize(Context context);
}
