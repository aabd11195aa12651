package com.sysabex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.sysabex.common.utils.DeviceState;
import com.sysabex.sdk.actions.ActivityActionReader;

import java.util.HashMap;
import java.util.Map;

/*
 * Activity lifecycle callbacks.
 * For activities whose class name does not contain LIBRARY_PACKAGE_NAME the window callback
 * is wrapped to track user actions; the original callback is restored when the activity stops.
 *
 * Tracks activity resumes and orientation (configuration) changes.
 */

class UTActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final String LIBRARY_PACKAGE_NAME = "com.sysabex";
    private static UTActivityLifecycle sInstance;

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static UTActivityLifecycle instance() {
        if (sInstance == null) {
            sInstance = new UTActivityLifecycle();
        }
        return sInstance;
    }

    private Window.Callback oldActivityCallBack;
    private Activity mCurrentActivity;

    private Map<Activity, Window.Callback> callbacks = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activities whose local class name contains the library package are left unwrapped, and so
        // is a window still wrapped since a resume without a stop. For the others, the existing
        // callback is saved under the activity so it can be restored on stop.
        if (!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME) && !(activity.getWindow().getCallback() instanceof UTCallBack)) {
            oldActivityCallBack = activity.getWindow().getCallback();
            callbacks.put(activity, oldActivityCallBack);
            activity.getWindow().setCallback(new UTCallBack(activity, oldActivityCallBack));
        }
        // The configuration receiver reports against this field, so it always refers to the last
        // resumed activity.
        mCurrentActivity = activity;
        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered on every resume and unregistered on every pause, so configuration changes are
        // tracked only while an activity is in the foreground.
        activity.registerReceiver(mBroadcastReceiver, intFilt);
        trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Must pair with the registration in onActivityResumed; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        activity.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME)) {
            // Removing the entry keeps the map limited to activities that are currently wrapped.
            Window.Callback oldCallback = callbacks.remove(activity);
            Window.Callback currentCallback = activity.getWindow().getCallback();
            // Cancels the wrapper's idle timer and detaches it before the original callback is
            // reinstated.
            if (currentCallback instanceof UTCallBack) {
                ((UTCallBack) currentCallback).onStopCallback();
            }

            if (oldCallback != null) {
                activity.getWindow().setCallback(oldCallback);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Reports an "activate" action with the current orientation. Exceptions are printed and
     * swallowed so they never reach the lifecycle callback.
     */
    private void trackActivity(Activity activity) {

        try {
            ActivityActionReader reader = new ActivityActionReader(DeviceState.getOrientation(activity));
            reader.setParent(activity);
            reader.performAction("activate");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Orientation changes arrive as configuration changes and are reported as a fresh
            // activation of the current activity.
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                trackActivity(mCurrentActivity);
            }
        }
    };
}
