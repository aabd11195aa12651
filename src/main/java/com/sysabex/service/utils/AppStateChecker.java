/*
 * Polls the service's handler once a second to find which app package is in the foreground. It
 * tells a listener when that package does not match a running package the service knows. start
 * posts the first check, each check reposts itself while the static running flag is set, and stop
 * clears the flag, drops the listener and removes the pending callback. The foreground lookup uses
 * one of three system APIs chosen by platform level, and it yields null while the device is locked
 * or when nothing is found. isOnTop reuses the same lookup for a one-off comparison.
 */
package com.sysabex.service.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sysabex.common.models.PackageInfo;
import com.sysabex.service.BuildConfig;
import com.sysabex.service.UberService;

import java.util.List;

public class AppStateChecker {
    private static final String TAG = "AppStateChecker";
    private static final int DELAY = 1000;
    /**
     * The flag is static rather than per-instance, so getIsRunning reports the poller's state
     * without touching the singleton.
     */
    private static boolean mIsRunning = false;
    private static AppStateChecker sInstance = null;
    private Handler mHandler;
    private OnAppStateChanged mListener;

    private AppStateChecker() {
    }

    public static boolean getIsRunning() {
        return mIsRunning;
    }

    /**
     * Creates the single instance lazily, with a second test under the class lock so that
     * concurrent first calls build it only once.
     */
    public static AppStateChecker getInstance() {
        if (sInstance == null)

            synchronized (AppStateChecker.class) {
                if (sInstance == null)
                    sInstance = new AppStateChecker();
            }

        return sInstance;
    }

    private Runnable mHandlerCallback = new Runnable() {
        @Override
        public void run() {
            checkAppState();
        }
    };

    public void setListener(OnAppStateChanged listener) {
        mListener = listener;
    }

    public void start() {
        // Calling start twice does not post a second callback chain. start needs the service
        // instance to exist, because the handler comes from it.
        if (mIsRunning) return;

        mIsRunning = true;
        mHandler = UberService.instance().getHandler();
        mHandler.postDelayed(mHandlerCallback, DELAY);
    }

    public void stop() {
        mIsRunning = false;
        // Dropping the listener means a check that runs after stop reports nothing to it.
        mListener = null;

        if (mHandler != null)
            mHandler.removeCallbacks(mHandlerCallback);
    }

    private void checkAppState() {
        // A check posted before stop may still run; this early return ends the chain without
        // reposting.
        if (!mIsRunning) return;

        String foregroundAppPackageName = getPackageNameForeground();
        checkPackage(foregroundAppPackageName);

        // Reposting after the work keeps a one-second gap between the end of one check and the
        // start of the next, rather than a fixed rate.
        mHandler.postDelayed(mHandlerCallback, DELAY);
    }

    public static boolean isOnTop(String app) {

        String foregroundAppPackageName = getPackageNameForeground();
        // TextUtils.equals treats two nulls as equal, so a null app counts as on top when no
        // foreground package is found.
        boolean result = TextUtils.equals(app, foregroundAppPackageName);

        Log.i(TAG, "Is App On Top: " + Boolean.toString(result) + " " + app + " app in foreground " + foregroundAppPackageName);
        return result;
    }

    private static String getPackageNameForeground() {
        ActivityManager activityManager = (ActivityManager) UberService.instance().getAndroidService().getSystemService(Context.ACTIVITY_SERVICE);
        String currentPackageName = null;
        KeyguardManager myKM = (KeyguardManager) UberService.instance().getAndroidService().getSystemService(Context.KEYGUARD_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            long ts = System.currentTimeMillis();

            // We get usage stats for the last 30 seconds
            UsageStatsManager usageStatsManager = (UsageStatsManager)UberService.instance().getAndroidService().getSystemService(Context.USAGE_STATS_SERVICE);
            // Only usage events from the last 30 seconds are scanned, so an app that was brought
            // forward earlier than that yields null.
            UsageEvents usageEvents = usageStatsManager.queryEvents(ts - 1000 * 30, ts);
            UsageEvents.Event event = new UsageEvents.Event();
            long previousTimeStamp = 0;
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);

                // Keeps the latest foreground or NONE event, taken by strictly later timestamp,
                // and ignores events while the device is locked. Example: A moves to the
                // foreground at 100 and B at 200, so the result is B. A later background event
                // does not change that.
                if (event.getTimeStamp() > previousTimeStamp)
                    if ((event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                            event.getEventType() == UsageEvents.Event.NONE)) {

                        if (!myKM.isDeviceLocked()) {
                            previousTimeStamp = event.getTimeStamp();
                            currentPackageName = event.getPackageName();
                        }
                    }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // We get all the processes that are currently running
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // Takes the first process marked with foreground importance as the app. While the
            // keyguard is locked no process is chosen and the name stays null.
            if (runningAppProcesses != null && runningAppProcesses.size() > 0)
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses)
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        if (!myKM.isKeyguardLocked()) {
                            // We take the process name of the foreground process
                            currentPackageName = processInfo.processName;
                            break;
                        }
        } else {
            // We get the task info of the most recent running task
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if (taskInfo != null && taskInfo.get(0) != null)
                if (!myKM.inKeyguardRestrictedInputMode()) {
                    // We get the base activity of the task
                    ComponentName componentInfo = taskInfo.get(0).baseActivity;
                    // The package of the task's base activity stands for the foreground app.
                    String packageNameOfBaseActivity = componentInfo.getPackageName();
                    currentPackageName = packageNameOfBaseActivity;
                }
        }


        if (BuildConfig.DEBUG) Log.i(TAG, "Current package name " + currentPackageName);
        return currentPackageName;

    }

    private void checkPackage(String packageName) {
        if (packageName == null) return;
        if (mListener == null) return;

        // A foreground package that the service knows as running becomes the current package info.
        // Any other non-null package reports the tracked app as closing.
        PackageInfo runningPackage = UberService.instance().findRunningPackageByName(packageName);
        if (runningPackage != null)
            UberService.instance().setPackageInfo(runningPackage);
        else
            mListener.onAppClosing();

    }

    public interface OnAppStateChanged {
        public void onAppResuming();

        public void onAppClosing();
    }
}
