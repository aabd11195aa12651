/*
 * getWindowDecorViews reads the process's window roots out of WindowManagerGlobal by reflection.
 * getRecentDecorViews keeps the shown roots with application windows first, and getCurrentViews
 * walks one root depth-first, collecting views of one class. The instance holds no state, so any
 * instance gives the same results.
 */
package com.sysabex.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the window root views of this process and views inside them.
 */
public class ViewHelper {
    /**
     * Given as a string because the class is not public API and is loaded by reflection.
     */
    private static final String WINDOW_MANAGER_GLOBAL = "android.view.WindowManagerGlobal";

    public ViewHelper() {
    }

    /**
     * Every window root view of the process in the order the windows were added, or null when they
     * cannot be read. The list is private to WindowManagerGlobal, hence the reflection.
     */
    public View[] getWindowDecorViews() {
        try {
            Class<?> globalClass = Class.forName(WINDOW_MANAGER_GLOBAL);
            Method getInstance = globalClass.getMethod("getInstance");
            // getInstance is static, so invoke takes null as its target.
            Object global = getInstance.invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            // setAccessible removes the private access check for the get below.
            viewsField.setAccessible(true);
            Object views = viewsField.get(global);

            // Accepts both shapes the field can hold, a List of views or a View array; any other
            // value falls through to null.
            if (views instanceof List) {
                List<?> list = (List<?>) views;
                return list.toArray(new View[list.size()]);
            } else if (views instanceof View[]) {
                // The field's own array is returned, not a copy.
                return (View[]) views;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The shown windows among the given ones, application windows first and the windows above
     * them (dialogs, toasts, overlays) after, each group in the order given; null when none is
     * shown.
     */
    public View[] getRecentDecorViews(View[] views) {
        if (views == null) {
            return null;
        }

        List<View> appWindows = new ArrayList<View>();
        List<View> otherWindows = new ArrayList<View>();
        for (View view : views) {
            // Drops null entries and windows that are not shown; isShown also requires every
            // ancestor to be visible.
            if (view == null || !view.isShown()) {
                continue;
            }
            if (isApplicationWindow(view)) {
                appWindows.add(view);
            } else {
                otherWindows.add(view);
            }
        }

        // Other windows go after the application windows. Example: input [appA, toast, appB]
        // becomes [appA, appB, toast].
        appWindows.addAll(otherWindows);
        // An empty result gives null rather than an empty array, so callers need to test only for
        // null.
        return appWindows.isEmpty() ? null : appWindows.toArray(new View[appWindows.size()]);
    }

    /**
     * Views of the given class under parent, parent included, in depth-first order.
     *
     * @param includeSubclasses false keeps views of exactly that class
     */
    public <T extends View> ArrayList<T> getCurrentViews(Class<T> classToFilterBy, View parent, boolean includeSubclasses) {
        ArrayList<T> result = new ArrayList<T>();
        if (parent != null) {
            addViews(result, classToFilterBy, parent, includeSubclasses);
        }
        return result;
    }

    private <T extends View> void addViews(List<T> result, Class<T> classToFilterBy, View view, boolean includeSubclasses) {
        // Example: with TextView as the filter, a Button matches only when includeSubclasses is
        // true, because Button extends TextView.
        boolean matches = includeSubclasses ? classToFilterBy.isInstance(view) : view.getClass() == classToFilterBy;
        if (matches) {
            result.add(classToFilterBy.cast(view));
        }

        // The recursion goes as deep as the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A null child is skipped, so the recursion never receives null.
                if (child != null) {
                    addViews(result, classToFilterBy, child, includeSubclasses);
                }
            }
        }
    }

    private boolean isApplicationWindow(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that is not attached as a window root has other layout params and is treated as a
        // non-application window.
        if (!(params instanceof WindowManager.LayoutParams)) {
            return false;
        }
        int type = ((WindowManager.LayoutParams) params).type;
        // Application window types run from FIRST_APPLICATION_WINDOW (1) to
        // LAST_APPLICATION_WINDOW (99); sub-windows and system windows such as toasts lie outside
        // that range.
        return type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                && type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
    }
}
