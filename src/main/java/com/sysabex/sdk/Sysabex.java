/*
 * Binds the host app to a service in a separately installed companion app, the hub, and forwards
 * crashes, log lines, screenshots, recorded video paths and issue reports to it as raw Binder
 * transactions. initialize checks storage permission and that no debugger or emulator is present.
 * It then creates the single instance and runs start, which sets up the app directory, lifecycle
 * callbacks, the screenshot folder and crash logging. After that it builds AppInfo and
 * LibraryInfo, and onResuming either binds the hub service or shows a full-screen overlay asking
 * the user to install the hub. The hub calls back through a permission-guarded broadcast receiver
 * to request screenshots, issues and recording. Most state is static and shared with the inner
 * UtServiceConnection, whose senders do nothing while mBinder is null. A lost connection kills the
 * process.
 */
package com.sysabex.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.InitData;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.LogData;
import com.sysabex.common.tools.Log;
import com.sysabex.common.tools.MetadataReader;
import com.sysabex.common.transactions.TransactionConverter;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.CrashLogger;
import com.sysabex.sdk.utility.LockScreen;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.StringProvider;
import com.sysabex.sdk.utility.VideoRecorder;
import com.sysabex.sdk.utility.screenshot.DefaultScreenShotProvider;
import com.sysabex.sdk.utility.screenshot.IScreenshotListener;
import com.sysabex.sdk.utility.screenshot.IScreenshotProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single instance receives crash callbacks from CrashLogger, screenshot completion from the
 * provider, and log and idle events from Logger and ActivityTracker, and relays each one to the
 * hub through mConnection.
 */
public class Sysabex implements CrashLogger.IListener, IScreenshotListener, Logger.OnTrackerLogListener {
    private static final String SYSABEX_APP = "com.sysabex.identity";
    private static final String SYSABEX_SERVICE = "com.sysabex.identity.services.SysabexService";
    private static final String SYSABEX_PERMISSION = "com.sysabex.identity.permission.BROADCAST";
    private static final String SYSABEX_INSTALL = "https://beta.sysabex.com/m";
    private static final String PLATFORM_TYPE = "2";
    /**
     * Caret-separated key:value pairs; getLibKeyValue reads single keys from it, and the whole
     * string is also written into the package-info and init parcels.
     */
    public static final String LIB_VERSION = "_SRETSETREBUKDSREVB^version:2.0.8^build:2.0.8^api:2.0^type:Beta^SRETSETREBUKDSREVE_";
    private static Sysabex mInstance;
    /**
     * Set only at the end of start and never reset in this class, so after the first successful
     * initialize, later calls only resend the modes.
     */
    private static boolean mIsStarted = false;
    private static ActivationMode mActivationMode = ActivationMode.Widget;
    private static LockingMode mLockingMode = LockingMode.DisableSysabex;
    private static String mAppDir = "";
    private static LibraryInfo mLibInfo;
    private static boolean mIsIgnore = false;
    private static AppInfo mAppInfo;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; every transaction helper
     * checks it first and silently does nothing without it.
     */
    private IBinder mBinder;
    /**
     * One guard shared by screenshots and video recording, so only one capture runs at a time;
     * onScreenshotSaved or stopRecordVideo clears it.
     */
    private boolean mIsScreenshotInProgress = false;
    private LockScreen mLockScreen;
    /**
     * Created when the class is initialized, so posted work runs on the looper of the thread that
     * first loads Sysabex.
     */
    private static Handler mHandler = new Handler();
    protected UtServiceConnection mConnection;
    private IScreenshotProvider mScreenshotProvider = new DefaultScreenShotProvider();
    private IBeforeSendIssueListener mBeforeSendIssueListener;
    private IBeforeSendCrashListener mBeforeSendCrashListener;
    private String mScreenShotFolder;
    private Application mApp;
    /**
     * Log lines wait here while the hub is unbound; sendLogs sends the whole list and then empties
     * it.
     */
    private List<LogData> mLogs = new ArrayList<LogData>();

    /**
     * Ignored before initialize has created the instance, so listeners must be set after
     * initialize.
     */
    public static void setBeforeSendIssueListener (final IBeforeSendIssueListener listener){
        if (mInstance == null){
            return;
        }
        mInstance.mBeforeSendIssueListener = listener;
    }

    public static void setBeforeSendCrashListener (final IBeforeSendCrashListener listener){
        if (mInstance == null){
            return;
        }
        mInstance.mBeforeSendCrashListener = listener;
    }

    public interface IBeforeSendIssueListener {
        void addExtraIssueParameter (ExtraDataMap dataMap);
    }

    public interface IBeforeSendCrashListener {
        void addExtraIssueParameter (ExtraDataMap dataMap);
    }
    public static String getAppDir() {
        return mAppDir;
    }

    public synchronized static Logger logger() {
        return Logger.getInstance();
    }

    private Sysabex(Application application) {
        mConnection = new UtServiceConnection();
        mApp = application;
        Logger.setOnLogUpdatedListener(this);
        ActivityTracker.setOnLogUpdatedListener(this);
    }

    /**
     * The replacement gets the same folder and listener that start gave the default provider, so
     * its results still reach onScreenshotSaved; before initialize the call is ignored.
     */
    public static void setScreenshotProvider(final IScreenshotProvider screenshotProvider) {
        if (screenshotProvider == null || mInstance == null) {
            return;
        }

        mInstance.mScreenshotProvider = screenshotProvider;
        mInstance.mScreenshotProvider.setFolderPath(mInstance.mScreenShotFolder);
        mInstance.mScreenshotProvider.setListener(mInstance);
    }

    public static void initialize(final Application application) {
        Sysabex.initialize(application, LockingMode.DisableSysabex);
    }

    public static void initialize(final Application application, LockingMode lockingMode) {
        Sysabex.initialize(application, lockingMode, ActivationMode.Widget);
    }

    public static void initialize(final Application application, LockingMode lockingMode, ActivationMode activationMode) {
        Log.setEnable(false);
        Log.w("initialize", "");

        // When external storage write permission is missing, a toast names it and nothing is
        // started or stored.
        if (!checkAllPermissions(application)) {
            return;
        }

        // Under a debugger or on a detected emulator, initialize returns silently, mInstance stays
        // null, and every static entry point then does nothing.
        if (Debug.isDebuggerConnected() || isEmulator()) {
            return;
        }

        // The modes are stored before the started check, so a repeat call updates what the next
        // sendPackageInfo reports even when init below cannot send because the hub is unbound.
        mLockingMode = lockingMode;
        mActivationMode = activationMode;

        if (mIsStarted && mInstance != null) {
            mInstance.mConnection.init(lockingMode, activationMode);
            return;
        }

        // First call: start runs before setupAppInfo, and setupAppInfo runs before onResuming, so
        // mAppInfo exists before any connection sends the app id.
        mInstance = new Sysabex(application);
        mInstance.start();
        setupAppInfo(application);

        // mLibInfo must be set before binding, because onServiceConnected sends it; an exception
        // here also skips onResuming, which leaves the hub unbound.
        try {
            mLibInfo = parseLibInfo();
            mInstance.onResuming();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @deprecated Use showMenu instead
     */
    @Deprecated
    public static void showUtPage() {
       showMenu();
    }

    /**
     * Show the page of dialog
     */
    public static void showMenu() {
        // Does nothing before initialize; openUtPage also does nothing while the hub is unbound.
        if(mInstance == null || mInstance.mConnection == null) return;
        mInstance.mConnection.openUtPage();
    }

    /**
     * @deprecated Use hideMenu instead
     */
    @Deprecated
    public static void hideUtPage() {
        hideMenu();
    }

    /**
     * Hide the page of dialog
     */
    public static void hideMenu() {
        if(mInstance == null || mInstance.mConnection == null) return;
        mInstance.mConnection.hideUtPage();
    }

    public static void takeScreenshot(){
        // Asks the hub to capture through TAKE_SCREENSHOT; it only works once the service is
        // bound.
        if(mInstance == null || mInstance.mBinder == null) return;
        mInstance.mConnection.takeScreenshot();

    }

    /**
     * Builds a Throwable at this point with the given message and passes it through CrashLogger as
     * if it were an uncaught exception with no thread; empty or null messages are ignored.
     */
    public static void sendCrash(final String message) {
        if(TextUtils.isEmpty(message)){
            return;
        }
        try {
            Throwable throwable = new Throwable(message);
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            List<StackTraceElement> traces = new ArrayList<StackTraceElement>();
            for (StackTraceElement stackTraceElement : stackTrace) {
                String item = stackTraceElement.toString();
                // Drops frames of this method, so the reported trace starts at the caller; a frame
                // such as com.sysabex.sdk.Sysabex.sendCrash(Sysabex.java:211) contains the text
                // and is removed.
                if (!item.contains("com.sysabex.sdk.Sysabex.sendCrash")) {
                    traces.add(stackTraceElement);
                }
            }
            throwable.setStackTrace(traces.toArray(new StackTraceElement[traces.size()]));
            CrashLogger.getInstance().uncaughtException(null, throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void saveScreenshot() {
        // Requests made while a capture is in progress are dropped; the file name is "screenshot"
        // followed by the current epoch milliseconds.
        if (this.mIsScreenshotInProgress) return;
        this.mIsScreenshotInProgress = true;
        this.mScreenshotProvider.takeScreenshot("screenshot" + System.currentTimeMillis(), 55);
    }

    private VideoRecorder mVideoRecorder = null;

    /**
     * Refused while a screenshot is running; the flag is set only after startRecording returns, so
     * screenshots stay blocked until stopRecordVideo.
     */
    private void startRecordVideo() {
        if (this.mIsScreenshotInProgress) return;

        Log.e("Sysabex.recordVideo", "xyz");
        try {
            if (mVideoRecorder == null) {
                Log.e("Sysabex.recordVideo", "start");
                mVideoRecorder = new VideoRecorder();
                mVideoRecorder.startRecording();
                mIsScreenshotInProgress = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecordVideo() {
        // Takes the path before dropping the recorder, clears the shared flag, then reports the
        // path; videoRecorded does nothing while unbound.
        if (mVideoRecorder == null) return;
        String path = mVideoRecorder.getPath();
        this.mVideoRecorder = null;
        this.mIsScreenshotInProgress = false;
        if (mConnection == null) return;
        mConnection.videoRecorded(path);
    }

    /**
     * Treats the product names "google_sdk" and "sdk", or the brand "generic" in any case, as an
     * emulator; any exception counts as a real device.
     */
    private static boolean isEmulator() {
        boolean result = false;
        try {
            result = "google_sdk".equals(Build.PRODUCT)
                    || "sdk".equals(Build.PRODUCT)
                    || Build.BRAND.equalsIgnoreCase("generic");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onScreenshotSaved(final String path) {
        // Posted to mHandler so the path is sent and the flag cleared on the handler's thread;
        // only after that can another screenshot or recording start.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnection.screenSaved(path);
                mIsScreenshotInProgress = false;
            }
        });
    }

    @Override
    public void onCrash(Thread.UncaughtExceptionHandler handler, Thread t, Throwable throwable, String logs){
        // The crash listener may add fields to a fresh map; without a listener a null map is sent.
        ExtraDataMap dataMap = null;
        if (mInstance.mBeforeSendCrashListener != null) {
            dataMap = new ExtraDataMap();
            mInstance.mBeforeSendCrashListener.addExtraIssueParameter(dataMap);
        }

        mConnection.sendCrash(throwable, logs, dataMap);

        // After reporting, the previous handler, when supplied, still runs, so the app's normal
        // crash handling follows.
        if (handler != null && t != null) {
            handler.uncaughtException(t, throwable);
        }
    }


    @Override
    public void onLogUpdate(final LogData log) {
        // While recording, every log update also makes the recorder take a frame.
        if (mVideoRecorder != null) {
            mVideoRecorder.takeScreenShot();
        }
        if (mConnection != null) mConnection.sendLogs(log);
    }

    @Override
    public void onIdle() {
        if (mConnection != null) mConnection.idle();
    }

    @Override
    public void onUnIdle() {
        if (mConnection != null) mConnection.unIdle();
    }

    public void onResuming() {
        // Short-circuit: if the hub is not installed, startUtService never runs; if it is
        // installed but bindService returns false, the install overlay is shown too.
        if (!this.isSysabexInstalled() || !this.startUtService()) {
            this.installRequired();
        }
    }

    /**
     * The button removes the overlay, opens the install page in a browser task, unregisters the
     * receiver and ends the binding, and then kills the app's process.
     */
    private void installRequired() {
        this.showLockScreen(StringProvider.installLatestVersion(), StringProvider.install(), new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                            wm.removeViewImmediate(mLockScreen);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SYSABEX_INSTALL));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mApp.startActivity(browserIntent);
                            closeUtService();
                            terminate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public static void disableCrashHandler(){
        CrashLogger.disableCrashLogging();
    }


    /**
     * Fills the shared LibraryInfo singleton; any key missing from LIB_VERSION becomes an empty
     * string.
     */
    private static LibraryInfo parseLibInfo() {
        final String api = getLibKeyValue("api");
        final String build = getLibKeyValue("build");
        final String type = getLibKeyValue("type");
        final String version = getLibKeyValue("version");

        LibraryInfo libInfo = LibraryInfo.getInstance();
        libInfo.setVersion(version);
        libInfo.setType(type);
        libInfo.setBuild(build);
        libInfo.setApi(api);

        return libInfo;
    }

    /**
     * The key is used as a regex prefix, and the match runs to the next caret; for "api" it finds
     * "api:2.0", and the text after the first colon gives "2.0". With no match it returns "".
     */
    private static String getLibKeyValue(String lkey) {
        String value = "";

        try {
            final String libVer = LIB_VERSION;

            Pattern p = Pattern.compile(lkey + ":[^\\^]+");
            Matcher m = p.matcher(libVer);

            if (m.find()) {
                String group = m.group();
                int indexG = group.indexOf(":") + 1;

                value = group.substring(indexG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * A missing project id becomes "", and a package that cannot be found leaves the version name
     * and code as "".
     */
    private static void setupAppInfo(Application context) {
        try {
            String apiKey = MetadataReader.readProjectId(context);

            if (apiKey == null) {
                apiKey = "";
            }

            final String packageName = context.getPackageName();
            String versionName = "";
            String versionCode = "";

            try {
                PackageInfo packageInfo;
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                versionName = packageInfo.versionName;
                versionCode = String.valueOf(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // For package com.example.app, version name 1.0 and code 3, this gives
            // "2_com.example.app__1.0__3", which is then Base64-encoded.
            final String userFriendlyAppId = PLATFORM_TYPE + "_" + packageName + "__" + versionName + "__" + versionCode;
            // Base64.DEFAULT output ends with a newline and may carry '=' padding; trimAppID
            // strips both so the id is stable.
            final String appID = trimAppID(Base64.encodeToString(userFriendlyAppId.getBytes(), Base64.DEFAULT));

            mAppInfo = AppInfo.getInstance();
            mAppInfo.setApiKey(apiKey);
            mAppInfo.setAppId(appID);
            mAppInfo.setPackageName(packageName);
            mAppInfo.setVersionCode(versionCode);
            mAppInfo.setVersionName(versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips from the end while the last character is '=' or a newline; "ab" encodes to "YWI=\n",
     * which becomes "YWI". It needs non-empty input, which setupAppInfo always provides.
     */
    private static String trimAppID(String appID) {
        String trimedAppID = appID;
        int lastChar = trimedAppID.charAt(appID.length() - 1);

        while (lastChar == '=' || lastChar == '\n') {
            trimedAppID = trimedAppID.substring(0, trimedAppID.length() - 1);
            lastChar = trimedAppID.charAt(trimedAppID.length() - 1);
        }

        return trimedAppID;
    }

    /**
     * Only external storage write permission is required; start writes screenshots under the
     * external cache directory.
     */
    private static boolean checkAllPermissions(Context context) {
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)) {
            return false;
        }
        return true;
    }

    /**
     * Checks the permission for the caller or the app itself; on failure the toast shows the
     * prefix from StringProvider followed by the permission name.
     */
    private static boolean checkPermission(String perm, Context context) {
        boolean result = true;

        if (context.checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            Toast toast = Toast.makeText(context, StringProvider.addPermission() + perm, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            result = false;
        }

        return result;
    }

    /**
     * Runs once per process, guarded by mIsStarted; mAppDir is the external cache path, or "" when
     * it is unavailable.
     */
    private void start() {
        if (mIsStarted) {
            return;
        }

        Sysabex.mAppDir = "";

        try {
            File cacheDir = mApp.getExternalCacheDir();

            if (cacheDir != null) {
                Sysabex.mAppDir = cacheDir.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Activity lifecycle callbacks only exist from API 14, so older devices skip activity
            // tracking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mApp.registerActivityLifecycleCallbacks(UTActivityLifecycle.instance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a cache directory /x/cache, the folder is "/x/cache/UT-Screenshots/"; the trailing
        // slash is part of the path given to the provider.
        mScreenShotFolder = String.format("%s/%s/", Sysabex.getAppDir(), "UT-Screenshots");

        if (this.mScreenshotProvider != null) {
            mScreenshotProvider.setListener(this);
            mScreenshotProvider.setFolderPath(mScreenShotFolder);
        }

        mIsStarted = true;

        // Crash logging is enabled last, after the started flag is set, so crashes during setup
        // are not routed through onCrash.
        CrashLogger.enableCrashLogging(this, false);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the hub package is absent; any other result
     * counts as installed.
     */
    private boolean isSysabexInstalled() {
        PackageManager pm = mApp.getPackageManager();
        boolean app_installed = false;

        try {
            pm.getPackageInfo(SYSABEX_APP, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    /**
     * Finds the running process whose name equals the package name, which is the main process, and
     * kills it; it relies on mAppInfo set by setupAppInfo.
     */
    private void terminate() {
        if (mApp != null) {
            try {
                int processId = 0;
                ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();

                for (int i = 0; i < pids.size(); i++) {
                    ActivityManager.RunningAppProcessInfo info = pids.get(i);

                    if (info.processName.equalsIgnoreCase(mAppInfo.getPackageName())) {
                        processId = info.pid;
                        break;
                    }
                }

                android.os.Process.killProcess(processId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed receiver registration is logged and ignored. The service is both started, with the
     * "started" extra, and bound; the bindService result decides whether the install overlay
     * appears.
     */
    private boolean startUtService() {
        try {
            registerReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getServiceIntent();
        intent.putExtra("started", true);
        mApp.startService(intent);

        return mApp.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregistering a receiver that was never registered throws, which is logged and ignored;
     * TERMINATE is sent only while bound.
     */
    private void closeUtService() {
        try {
            mApp.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mBinder != null) {
            mConnection.terminateConnection();
        }
    }

    /**
     * Explicit component naming the hub package and its service class, so only that service is
     * started and bound.
     */
    private Intent getServiceIntent() {
        Intent result = new Intent();
        result.setComponent(new ComponentName(SYSABEX_APP, SYSABEX_SERVICE));

        return result;
    }

    /**
     * Full-screen, translucent, non-focusable overlay added straight to the window manager;
     * mLockScreen is kept so the install action can remove it, and back press ends the binding and
     * kills the process.
     */
    private void showLockScreen(String error, String buttonText, Runnable onClickListener) {
        try {
            WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            mLockScreen = new LockScreen(mApp, error, buttonText, onClickListener);
            mLockScreen.setListener(new LockScreen.OnBackPressed() {
                @Override
                public void onBackPressed() {
                    Sysabex.this.closeUtService();
                    Sysabex.this.terminate();
                }
            });
            wm.addView(mLockScreen, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        if(mApp == null) return;
        IntentFilter intentFilter = new IntentFilter(SYSABEX_APP);
        // Only a sender holding the hub's signature permission reaches the receiver.
        mApp.registerReceiver(mReceiver, intentFilter, SYSABEX_PERMISSION, null);
    }

    /**
     * Each broadcast triggers at most one action, chosen by the first extra present in the fixed
     * order screen, issue, start_record, stop_record.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SYSABEX_APP.equals(intent.getAction())) {
                if (intent.hasExtra("screen")) {
                    saveScreenshot();
                } else if (intent.hasExtra("issue")) {
                    postIssue();
                } else if (intent.hasExtra("start_record")) {
                    startRecordVideo();
                } else if (intent.hasExtra("stop_record")) {
                    stopRecordVideo();
                }
            }
        }
    };

    /**
     * The issue listener may add fields to a fresh map; otherwise a null map is converted and
     * sent.
     */
    private void postIssue(){
        ExtraDataMap dataMap = null;
        if (mBeforeSendIssueListener != null) {
            dataMap = new ExtraDataMap();
            mBeforeSendIssueListener.addExtraIssueParameter(dataMap);
        }

        mConnection.postIssue(dataMap);
    }

    /**
     * Each helper writes its arguments into a new Parcel and calls transact with flags 0, a
     * blocking call whose reply parcel is discarded.
     */
    private class UtServiceConnection implements ServiceConnection {
        /**
         * Package info goes first so the hub knows the app before the buffered logs, which are
         * flushed by passing null.
         */
        public void onServiceConnected(ComponentName component, IBinder binder) {
            mBinder = binder;
            this.sendPackageInfo();
            if (!mLogs.isEmpty()) this.sendLogs(null);
        }

        /**
         * When the hub service dies or is stopped, the receiver is unregistered and the app's
         * process is killed.
         */
        public void onServiceDisconnected(ComponentName component) {
            mBinder = null;
            Sysabex.this.closeUtService();
            Sysabex.this.terminate();
        }

        /**
         * Builds the package description from the static modes, directory, AppInfo and
         * LibraryInfo; video recording is always reported as unavailable.
         */
        public void sendPackageInfo() {
            if (mBinder == null) return;
            try {
                com.sysabex.common.models.PackageInfo packageInfo = new com.sysabex.common.models.PackageInfo();
                packageInfo.setActivationMode(mActivationMode);
                packageInfo.setLockingMode(mLockingMode);
                packageInfo.setIsIgnored(mIsIgnore);
                packageInfo.setAppDir(mAppDir);
                packageInfo.setAppInfo(mAppInfo);
                packageInfo.setLibInfo(mLibInfo);
                packageInfo.setCanRecordVideo(false);

                // Parcel layout is the JSON description, then an int, then LIB_VERSION; the
                // receiving side must read them in that order.
                Parcel in = Parcel.obtain();
                in.writeString(TransactionConverter.toJson(packageInfo));
                in.writeInt(1248);
                in.writeString(LIB_VERSION);

                mBinder.transact(TransactCode.PACKAGE_INFO_V2.getValue(), in, Parcel.obtain(), 0);
                in.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void screenSaved(String filePath){
            if (mBinder == null) return;
            try{
                Parcel out = Parcel.obtain();
                out.writeString(filePath);
                mBinder.transact(TransactCode.SCREENSHOT_SAVED.getValue(),out, Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void videoRecorded(String filePath){
            if (mBinder == null) return;
            try{
                Parcel data = Parcel.obtain();
                data.writeString(filePath);
                mBinder.transact(TransactCode.VIDEO_RECORDED.getValue(),data, Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void sendCrash(Throwable ex, String logs, ExtraDataMap dataMap) {
            if (mBinder == null) return;
            if (ex == null) return;
            try {
                Parcel data = Parcel.obtain();
                // writeValue serializes the Throwable; the following fields are logs, the
                // extra-data JSON and the app id, in that order.
                data.writeValue(ex);
                data.writeString(logs);
                data.writeString(TransactionConverter.toJson(dataMap));
                data.writeString(mAppInfo.getAppId());

                mBinder.transact(TransactCode.CRASH_V2.getValue(), data, Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void terminateConnection() {
            if (mBinder == null) return;
            try {
                mBinder.transact(TransactCode.TERMINATE.getValue(), Parcel.obtain(), Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void takeScreenshot(){
            if (mBinder == null) return;
            try {
                mBinder.transact(TransactCode.TAKE_SCREENSHOT.getValue(), Parcel.obtain(), Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null logData only flushes the buffer; the buffer is cleared after the transact
         * attempt, whether it succeeded or threw.
         */
        public void sendLogs(LogData logData) {
            if (mLogs == null) mLogs = new ArrayList<LogData>();
            if (logData != null) mLogs.add(logData);
            // Lines logged while the hub is not bound wait here and go with the next send.
            if (mBinder == null) return;

            Parcel data = Parcel.obtain();
            data.writeString(mAppInfo.getAppId());
            data.writeTypedList(mLogs);

            try {
                mBinder.transact(TransactCode.LOGS_V2.getValue(), data, Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mLogs.clear();
        }

        /**
         * Sends only the new modes and LIB_VERSION as JSON followed by an int; it does nothing
         * while unbound.
         */
        public void init(LockingMode localLockingMode, ActivationMode localActivationMode) {
            if (mBinder == null) return;

            Parcel data = Parcel.obtain();
            InitData init = new InitData();
            init.setActivationMode(localActivationMode);
            init.setLockingMode(localLockingMode);
            init.setLibVersion(LIB_VERSION);
            data.writeString(TransactionConverter.toJson(init));
            data.writeInt(1248);

            try {
                mBinder.transact(TransactCode.INIT_CHANGED_V2.getValue(), data, Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * The extra data is sent as JSON; a null map from postIssue is converted as it is.
         */
        public void postIssue(ExtraDataMap dataMap){
            if (mBinder == null) return;

            Parcel data = Parcel.obtain();
            data.writeString(TransactionConverter.toJson(dataMap));

            try{
                mBinder.transact(TransactCode.ISSUE_V2.getValue(), data, Parcel.obtain(), 0);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Show the page of dialog
         */
        private void openUtPage() {
            if(mBinder == null) return;
            try {
                mBinder.transact(TransactCode.OPEN_UT_PAGE.getValue(), Parcel.obtain(),Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Hide the page of dialog
         */
        private void hideUtPage() {
            if(mBinder == null) return;
            try {
                mBinder.transact(TransactCode.HIDE_UT_PAGE.getValue(), Parcel.obtain(),Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showUtButton(){
            if(mBinder == null) return;
            try {
                mBinder.transact(TransactCode.SHOW_UT_BUTTON.getValue(), Parcel.obtain(),Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private void hideUtButton(){
            if(mBinder == null) return;
            try {
                mBinder.transact(TransactCode.HIDE_UT_BUTTON.getValue(), Parcel.obtain(),Parcel.obtain(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the app id so the hub can tell which app went idle; unIdle below mirrors it with
         * UNIDLE.
         */
        public void idle(){
            if (mBinder == null) return;
            try {
                Parcel data = Parcel.obtain();
                data.writeString(mAppInfo.getAppId());
                mBinder.transact(TransactCode.IDLE.getValue(), data, Parcel.obtain(), 0);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unIdle(){
            if (mBinder == null) return;
            try {
                Parcel data = Parcel.obtain();
                data.writeString(mAppInfo.getAppId());
                mBinder.transact(TransactCode.UNIDLE.getValue(), data, Parcel.obtain(), 0);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
