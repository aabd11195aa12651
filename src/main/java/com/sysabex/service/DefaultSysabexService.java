/*
 * Runs the service side of a floating overlay that sits above a tested app: it builds and shows an
 * UberView button, opens a UT page, takes screenshots or video, and keeps a web session in step
 * with the app's lifecycle. start() must run first, since it sets the Android service, the Handler
 * and the NetworkLayerConnector that most other methods use. setPackageInfo registers a package
 * and posts onPackageChanged, which builds the view and starts AppStateChecker. The closing and
 * resuming callbacks then suspend the session or call makeAuth. Auth results come back through
 * onRequestSuccess and onRequestFail, which set the slider state and may open a lock screen.
 * mView, mCurrentPackageInfo, isAppResumed and the static receiver flag are read and changed by
 * all of these paths.
 */
package com.sysabex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sysabex.common.Device;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.common.service.IHubService;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.ControllerFactory;
import com.sysabex.service.controllers.LockController;
import com.sysabex.service.controllers.WaitFor;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.AppStateChecker;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapsCaching;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.utils.DisplaySizeHelper;
import com.sysabex.service.utils.ShakeIndicator;
import com.sysabex.service.utils.UrlScheme;
import com.sysabex.service.views.Dialog;
import com.sysabex.service.views.UberView;
import com.sysabex.service.views.UtServiceView;
import com.sysabex.service.webapi.NetworkLayerConnector;
import com.sysabex.service.webapi.NetworkStateChecker;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.WebAPIv2Listener;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.components.UIUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One object receives network, shake, app-state, hub and web-request callbacks, so events from any
 * of these sources read and change the same fields below.
 */
public class DefaultSysabexService implements ISysabexService, NetworkStateChecker.NetworkStateListener, ShakeIndicator.IShakeListener, AppStateChecker.OnAppStateChanged, IHubService, UIUpdateListener {
    private static final String TAG = DefaultSysabexService.class.getSimpleName();
    /**
     * Built in the constructor and handed out unchanged by getBinder.
     */
    private ServiceBinder mBinder;
    private Service mAndroidService;
    private  UberView mView;
    private Handler mHandler;
    private WindowManager mWindowManager;
    /**
     * Starts as a fresh PackageInfo rather than null, and setPackageInfo replaces it with the
     * caller's object.
     */
    private PackageInfo mCurrentPackageInfo = new PackageInfo();
    /**
     * Keyed by package name and filled only by setPackageInfo; a second put for the same name
     * overwrites the earlier entry.
     */
    private Map<String, PackageInfo> mRegisteredPackages;
    /**
     * Null until the first DisplaySizeHelper callback in measureScreenSize, which sets it
     * asynchronously.
     */
    private Point mScreenSize;
    /**
     * Set to true on the first size callback that finds a view, and nothing here resets it.
     */
    private boolean mIsUtButtonConfigured = false;
    /**
     * Static, so every instance shares it; registerBroadcast sets it after a successful
     * registerReceiver and terminate clears it after unregistering, which stops a double
     * registration or an unregister of a receiver that was never added.
     */
    private static boolean sIsReceiverRegistered = false;
    /**
     * Set only by showLockScreen and cleared by onRequestSuccess when the current controller is a
     * LockController.
     */
    private boolean mIsLocked = false;
    /**
     * Makes onAppResuming and onAppClosing act once per transition: resuming sets it, and closing
     * and terminate clear it.
     */
    private boolean isAppResumed = false;
    /**
     * Becomes true on the first successful request, and nothing here sets it back to false; the
     * sign-in toast is keyed off its earlier false value.
     */
    private boolean mIsAuthorized = false;
    /**
     * onShake sets this before starting a capture or a recording so that repeated shakes don't
     * start a second one; only setIsScreenshotInProgress resets it.
     */
    protected boolean mIsScreenshotInProgress = false;
    private boolean mUseWidePostIssue;

    public DefaultSysabexService() {
        mBinder = new ServiceBinder();
        mRegisteredPackages = new HashMap<String, PackageInfo>();
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public void setIsScreenshotInProgress(boolean value) {
        mIsScreenshotInProgress = value;
    }

    /**
     * Null until start runs; onNetworkChanged and onSuspend check for null, but makeAuth uses it
     * directly.
     */
    private NetworkLayerConnector networkLayerConnector;

    @Override
    public void start(Service androidService) {
        // Order matters here: the database helper and the connector exist before this object is
        // published through UberService.set, and the no-argument Handler binds to the looper of
        // the thread that calls start.
        DatabaseHelperFactory.createHelper(androidService);
        networkLayerConnector = new NetworkLayerConnector();

        mAndroidService = androidService;
        UberService.set(this);
        mHandler = new Handler();
        // The checker is initialized with the service before this object is added as its listener;
        // destroy undoes both steps in reverse.
        NetworkStateChecker.getInstance().initialize(mAndroidService);
        NetworkStateChecker.getInstance().addNetworkStateListener(this);
        // An explicit broadcast to AlarmReceiver is sent once on every start.
        Intent intent = new Intent(mAndroidService, AlarmReceiver.class);
        mAndroidService.sendBroadcast(intent);
    }

    /**
     * When online, posts logs with the stored access token and falls back to the cached server
     * time only if the response has an error; when offline, it uses the cached time at once. Any
     * exception, such as one from a missing storage entry, is caught and the update is skipped.
     */
    public void notifyTimeChanged() {
        try {
            if (NetworkStateChecker.getInstance().isNetworkConnected()) {
                Log.i(TAG, "onReceive()");
                RESTClient.postLogs(StorageManager.getInstance().getStorage(getAppInfo().getAppId()).getAccessToken(), null, new IWebListener() {
                    @Override
                    public void onResponse(Response response) throws Exception {
                        if (response.hasError())
                            updateTimeOffset();
                    }
                });
            } else {
                updateTimeOffset();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Releases the connector and the network listener, then clears mAndroidService last, because
     * unregisterReceiver still needs it.
     */
    public void destroy() {
        Log.i(TAG, "destroy");

        if (networkLayerConnector != null)
            networkLayerConnector.destroy();
        NetworkStateChecker.getInstance().removeNetworkStateListener(this);
        NetworkStateChecker.getInstance().unregisterReceiver(mAndroidService);
        mAndroidService = null;
    }

    /**
     * Offset is the last server time minus the device GMT time. For example, with a server time of
     * 1,000,500 ms and a local time of 1,000,000 ms the offset is 500, and getCurrentTime then
     * adds 500. Nothing changes if no server time was ever cached.
     */
    private void updateTimeOffset() {
        if (PreferenceCache.getInstance().hasValue(mAndroidService, PreferenceCache.LAST_SERVER_TIME)) {
            long lastServerTime = PreferenceCache.getInstance().getLong(mAndroidService, PreferenceCache.LAST_SERVER_TIME);
            long localTime = Device.currentGMTTime();
            long timeOffset = lastServerTime - localTime;
            setTimeOffset(timeOffset);
        }
    }

    @Override
    public void onCameraClick() {
        // A screenshot is taken only when a view exists and is not in LOADING. In any other case,
        // Shake and Manual modes show the auth-in-progress toast, while Slider and Widget modes do
        // nothing.
        if(mView != null && mView.getState() != SliderState.LOADING) {
            mView.takeScreenshot();
        } else{
            if(getActivationMode() != ActivationMode.Slider && getActivationMode() != ActivationMode.Widget) {
                Toast.makeText(mAndroidService, mAndroidService.getResources().getString(R.string.auth_in_progress), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void initChanged(LockingMode lockingMode, ActivationMode activationMode, boolean useAdditionalIssueInfo) {
        Log.i(TAG, "updateViewParams(int flags, int screenOrientation)");


        // Stores the incoming modes on the current package before the switch, so the switch reads
        // the new activation mode.
        mUseWidePostIssue = useAdditionalIssueInfo;
        mCurrentPackageInfo.setActivationMode(activationMode);
        mCurrentPackageInfo.setLockingMode(lockingMode);
        switch (mCurrentPackageInfo.getActivationMode()) {
            // Shake mode hides the button and starts shake detection with this object as its
            // listener.
            case Shake:
                hideUberButton();
                ShakeIndicator.instance().start(mAndroidService.getBaseContext());
                ShakeIndicator.instance().registerListener(this);
                break;
            // Both manual variants hide the button and stop shake detection.
            case Manual:
            case Manually:
                hideUberButton();
                ShakeIndicator.instance().dispose();
                break;
            // Slider and Widget stop shake detection and show the button; the view itself is made
            // visible only while the UT page is not showing.
            case Slider:
            case Widget:
                ShakeIndicator.instance().dispose();
                displayUberButton();
                if (mView != null && !mView.isUTPageVisible()) mView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void setCurrentIssue(Issue issue) {
        mCurrentPackageInfo.setCurrentIssue(issue);
    }

    /**
     * Uses the same broadcast action as the screenshot and video senders below; the receiver can
     * tell them apart only by the boolean extra key, here "issue".
     */
    public void sendIssueIntent() {
        Log.i(TAG, "sendIssueIntent()");
        Intent intent = new Intent();
        intent.setAction("com.sysabex.identity");
        intent.putExtra("issue", true);
        mAndroidService.sendBroadcast(intent);
    }

    public LibraryInfo getLibInfo() {
        return mCurrentPackageInfo.getLibraryInfo();
    }

    /**
     * Tears down in this order: button and shake detection, then the receiver, then the app-state
     * checker, then a web suspend, and finally the UberService registration. The first two steps
     * each catch their own exceptions so that a failure does not skip the later ones.
     */
    public void terminate () {
        try {
            removeUberButton();
            ShakeIndicator.instance().dispose();
            this.isAppResumed = false;
        }catch(Exception ex) {ex.printStackTrace();}
        if(sIsReceiverRegistered) {
            try{
                mAndroidService.unregisterReceiver(mBroadcastReceiver);
                sIsReceiverRegistered = false;
            }catch(Exception ex) {ex.printStackTrace();}
        }
        AppStateChecker.getInstance().stop();
        onSuspend();
        UberService.set(null);
    }

    public void removeUberButton() {
        // Holds the same class-wide lock as publishUtButton, so adding and removing the window
        // never interleave.
        synchronized (DefaultSysabexService.class) {
            try {
                Log.i(TAG, "removeUberButton()");
                Dialog.hideAllDialogs();

                if (mView != null) {

                    // The view's saved x and y go to PreferenceCache before the view is detached
                    // and dropped.
                    PreferenceCache.getInstance().putInt(mAndroidService, PreferenceCache.LOCATION_ON_SCREEN_X, mView.getSavedLocation().x);
                    PreferenceCache.getInstance().putInt(mAndroidService, PreferenceCache.LOCATION_ON_SCREEN_Y, mView.getSavedLocation().y);
                    mView.setVisibility(View.GONE);
                    mView.removeUtPage();
                    getWindowManager().removeViewImmediate(mView);
                }
                mView = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public WindowManager.LayoutParams getParams() {
        // Falls back to new default params when no view exists; the cast relies on the view
        // holding WindowManager.LayoutParams, which createUberView sets.
        return mView == null ? generateDefaultLayoutParams() : (WindowManager.LayoutParams) mView.getLayoutParams();
    }

    private WindowManager.LayoutParams generateDefaultLayoutParams() {
        // Wrap-content TYPE_PHONE overlay that takes no focus, so touches and keys outside it
        // still reach the app below.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }


    @Override
    public int getCurrentOrientation() {
        // Portrait is returned only when getParams yields null.
        return getParams() != null ? getParams().screenOrientation : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Point getScreenSize() {
        return mScreenSize;
    }

    public Service getAndroidService() {
        return mAndroidService;
    }

    /**
     * Fetched from the service on first use and cached, so mAndroidService must be set at that
     * first call.
     */
    public WindowManager getWindowManager() {
        if (mWindowManager == null)
            mWindowManager = (WindowManager) mAndroidService.getSystemService(Context.WINDOW_SERVICE);
        return mWindowManager;
    }

    /**
     * Adds the view if it is not attached yet and otherwise updates its layout; mView must already
     * exist.
     */
    public void updateUberButton(WindowManager.LayoutParams params) {
        try {
            if(!mView.isAddedToWindow())
                getWindowManager().addView(mView, params);
            else
                getWindowManager().updateViewLayout(mView, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public ActivationMode getActivationMode() {
        return mCurrentPackageInfo.getActivationMode();
    }

    private boolean isTestedAppForeground() {
        // True only while the current package's app is on top, as AppStateChecker reports.
        return AppStateChecker.isOnTop(mCurrentPackageInfo.getAppInfo().getPackageName());
    }

    /**
     * Acts only when this object is the registered UberService instance and the tested app is in
     * front. It creates the view on first need and then attaches or refreshes it.
     */
    public void displayUberButton() {Log.i(TAG, "displayUberButton()1");
        if(this == UberService.instance() &&  isTestedAppForeground()) {Log.i(TAG, "displayUberButton()2");
            if (mView == null) {Log.i(TAG, "displayUberButton()3");
                createUberView();
            }Log.i(TAG, "displayUberButton()4");
            publishUtButton();
        }
    }

    /**
     * Top-left gravity makes the params' x and y offsets count from the screen's top-left corner.
     * The screen size is requested before the params are attached, and the receiver is registered
     * last.
     */
    private void createUberView() {Log.i(TAG, "createUberView()1");
        mView = new UberView(mAndroidService.getApplication().getApplicationContext());Log.i(TAG, "createUberView()2");
        WindowManager.LayoutParams params = generateDefaultLayoutParams();Log.i(TAG, "createUberView()3");
        params.gravity = Gravity.TOP | Gravity.LEFT;Log.i(TAG, "createUberView()4");
        measureScreenSize();Log.i(TAG, "createUberView()5");
        mView.setLayoutParams(params);Log.i(TAG, "createUberView()6");
        registerBroadcast();
    }

    /**
     * The static flag lets the receiver be registered only once across instances; if registration
     * throws, the flag stays false so a later call can retry.
     */
    private void registerBroadcast() {Log.i(TAG, "registerBroadcast()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if(!sIsReceiverRegistered) {
            try {
                mAndroidService.registerReceiver(mBroadcastReceiver, filter);
                sIsReceiverRegistered = true;
            }catch(Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the tested app is not in front. Otherwise it first hides the soft
     * keyboard from whichever window is visible, the button or the UT page, and then asks
     * DisplaySizeHelper for the size. The callback stores the size, passes it to the view and
     * reports the current orientation to the active controller.
     */
    private void measureScreenSize() {
        Log.i(TAG, "measureScreenSize");
        if(!isTestedAppForeground()) return;
        if(mView != null) {
            IBinder windowToken = null;
            if(mView.getVisibility() == View.VISIBLE)
                windowToken = mView.getWindowToken();
            else if(mView.getUtPageView() != null && mView.getUtPageView().getVisibility() == View.VISIBLE)
                windowToken = mView.getUtPageView().getWindowToken();

            if(windowToken != null) {
                InputMethodManager mgr = (InputMethodManager)mAndroidService.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(mgr.isAcceptingText()) {
                    mgr.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }

        DisplaySizeHelper.getSize(getWindowManager(), mAndroidService, new DisplaySizeHelper.IListener() {
            @Override
            public void onSize(Point size) {
                mScreenSize = size;
                if (mView != null) {

                    mView.setScreenSize(size);
                    if (!mIsUtButtonConfigured) {
                        mIsUtButtonConfigured = true;
                    }
                    if (Controller.getCurrent() != null) {
                        Controller.getCurrent().onOrientationChanged(mAndroidService.getResources().getConfiguration().orientation);
                    }
                }
            }
        });
    }

    /**
     * Same add-or-update choice as updateUberButton, but under the class-wide lock, and it then
     * resumes and redraws the view; mView must be non-null.
     */
    private void publishUtButton() {Log.i(TAG, "publishUtButton()1");
        synchronized (DefaultSysabexService.class) {Log.i(TAG, "publishUtButton()2");
            try {
                WindowManager.LayoutParams params = getParams();
                if(!mView.isAddedToWindow()) {
                    // Controller, size and visibility details are added to the log only when a
                    // controller is current.
                    Log.i(TAG, "publishUtButton() isAdded" + (Controller.getCurrent() != null ? String.format(" controller: %s; width: %d; height %d; visibility: %d;",Controller.getCurrent().toString(),params.width,params.height,mView.getVisibility()) : ""));
                    getWindowManager().addView(mView, params);
                }
                else {
                    Log.i(TAG, "publishUtButton() isNotAdded" + (Controller.getCurrent() != null ? String.format(" controller: %s; width: %d; height %d; visibility: %d;",Controller.getCurrent().toString(),params.width,params.height,mView.getVisibility()) : ""));
                    getWindowManager().updateViewLayout(mView, params);
                }
                mView.onResume();
                mView.invalidate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean getIsLocked() {
        return mIsLocked;
    }

    public String getAppDir() {
        return mCurrentPackageInfo.getAppDir();
    }

    private BroadcastReceiver mBroadcastReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive(Context context, Intent intent) Action=" + intent.getAction());
            String action = intent.getAction();
            // On a configuration change the button is re-shown if neither it nor the UT page is
            // visible, and the screen is then measured again for the new size or orientation.
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) && mView != null) {
                if(mView == null || (mView.getVisibility() != View.VISIBLE && (mView.getUtPageView() == null || mView.getUtPageView().getVisibility() != View.VISIBLE))) {
                    displayUberButton();
                }
                measureScreenSize();
            } else if (action.equals(Intent.ACTION_USER_PRESENT) && isTestedAppForeground()) {
                onScreenStateChanged(false);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenStateChanged(true);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreenStateChanged(false);
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
                Uri data = intent.getData();
            }
        }
    };

    /**
     * The logged result is true when the lock state and the resumed flag disagree, for example
     * when locked with isAppResumed false. Locking stops app polling and runs the closing path;
     * unlocking restarts the checker.
     */
    private void onScreenStateChanged(boolean isLocked) {
        Log.i(TAG, "Screen state change result = " + (isLocked && !isAppResumed || !isLocked && isAppResumed) + " isLocked=" + isLocked + " isAppResumed=" + isAppResumed);
        if (isLocked) {
            AppStateChecker.getInstance().stop();
            onAppClosing();
        } else {
            AppStateChecker.getInstance().start();
        }
    }

    /*NetworkStateListener*/
    @Override
    public void onNetworkChanged(boolean isNetworkEnabled) {
        Log.i(TAG, "onNetworkChanged(boolean isNetworkEnabled)");
        // Only forwards whether requests are allowed; before start there is no connector and the
        // change is dropped.
        if(networkLayerConnector != null)
            networkLayerConnector.setRequestAllowed(isNetworkEnabled);
    }

    public void onSuspend() {
        // Suspends the web session for the current app id with no listener, so no result comes
        // back here.
        if(networkLayerConnector != null)
            networkLayerConnector.webSuspend(getAppInfo().getAppId(), null);
    }

    public AppInfo getAppInfo() {
        return mCurrentPackageInfo.getAppInfo();
    }

    @Override
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    /**
     * The view changes are posted to the handler's thread, while the request starts at once on the
     * calling thread. Both web calls report back to this object through onRequestSuccess or
     * onRequestFail.
     */
    public void makeAuth() {
        Log.i(TAG, "makeAuth()");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(mView != null) {
                    // Enters LOADING, re-shows the button for Slider or Widget, and clears the
                    // view's lock before any result arrives.
                    if (mView.getState() != SliderState.LOADING)
                        mView.setState(SliderState.LOADING, false);
                    ActivationMode activationMode = mCurrentPackageInfo.getActivationMode();
                    if(activationMode == ActivationMode.Slider || activationMode == ActivationMode.Widget){
                        displayUberButton();
                    }
                    mView.clearLock();
                }
            }
        });
        // A stored feed id means a session already exists, so it is resumed; with no storage or an
        // empty feed id, a full auth with the API key runs instead.
        Storage storage = StorageManager.getInstance().getStorage(getAppInfo().getAppId());

        if (storage != null && !TextUtils.isEmpty(storage.getFeedId())) {
            networkLayerConnector.webResume(getAppInfo().getAppId(), this);
        } else {
            networkLayerConnector.webAuth(getAppInfo().getApiKey(), getAppInfo().getAppId(), this);
        }
    }

    /**
     * The last seen build number is stored under the package name. The first run stores it without
     * prompting, and "yes" in the prompt drops the package's attachment list and cached paths.
     */
    private void checkForBuildNumber() {
        String buildNumber = getAppInfo().getBuildNumber();
        String oldBuildNumber = PreferenceCache.getInstance().getString(mAndroidService, getAppInfo().getPackageName());

        // Example: if "41" is stored and the build is now "42", "42" is saved and the prompt
        // appears; if nothing is stored, equals fails against null, so the build is saved and the
        // empty check skips the prompt.
        if (!buildNumber.equals(oldBuildNumber)) {
            PreferenceCache.getInstance().putString(mAndroidService, getAppInfo().getPackageName(), buildNumber);
            // Offer to clear cached attachments only when a previously stored build was replaced
            if (!TextUtils.isEmpty(oldBuildNumber)) {
                DialogUtils.showAlertDialog(mAndroidService.getResources().getString(R.string.build_updated), mAndroidService.getResources().getString(R.string.need_clean_cache), mAndroidService.getResources().getString(R.string.yes), mAndroidService.getResources().getString(R.string.no), new Runnable() {
                    @Override
                    public void run() {
                        mCurrentPackageInfo.setAttachments(new ArrayList<String>());
                        AttachmentHelper.clearPathsOfAttachments();
                    }
                }, null, false);
            }
        }
    }

    /**
     * Shows nothing for a null or empty name; otherwise the name fills the signed-in format
     * string.
     */
    private void showAuthToast(String userName) {
        if (TextUtils.isEmpty(userName)) return;

        Toast.makeText(mAndroidService, String.format(mAndroidService.getResources().getString(R.string.signed_in), userName), Toast.LENGTH_LONG).show();
    }

    public PackageInfo getPackageInfo() {
        return mCurrentPackageInfo;
    }

    public PackageInfo findRunningPackageByName(String packageName) {
        // Returns null for a package name that was never registered.
        return mRegisteredPackages != null ? mRegisteredPackages.get(packageName) : null;
    }

    /**
     * A different package, or one not yet registered, is stored and made current, and
     * onPackageChanged is posted to the handler. The same package already registered is treated as
     * a resume. For example, a second call for an app already resumed reaches onAppResuming, which
     * returns at once.
     */
    public void setPackageInfo(PackageInfo info) {
        if (!mCurrentPackageInfo.isSamePackage(info) || !mRegisteredPackages.containsKey(info.getAppInfo().getPackageName())) {
            mRegisteredPackages.put(info.getAppInfo().getPackageName(),info);
            mCurrentPackageInfo = info;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPackageChanged();
                }
            });
        } else if (info != null && mRegisteredPackages.containsKey(info.getAppInfo().getPackageName())) {
            onAppResuming();
        }
    }

    /**
     * When the tested app is in front, any old view is removed and a new one is built, and it is
     * shown right away only for Slider or Widget. Bitmap paths and the attachment paths are then
     * reset for the new package.
     */
    private void onPackageChanged () {
        Log.i(TAG, "onPackageChanged()");
        if (mView != null && isTestedAppForeground()) {
            removeUberButton();
        }

        if(isTestedAppForeground()) {
            createUberView();
            ActivationMode activationMode = mCurrentPackageInfo.getActivationMode();
            if(activationMode == ActivationMode.Slider || activationMode == ActivationMode.Widget){
                displayUberButton();
            }
        }

        setupAppStateChecker();

        BitmapsCaching.setAppDirPath(mAndroidService.getCacheDir().getAbsolutePath());
        BitmapsCaching.setTestedAppDirPath(mCurrentPackageInfo.getAppDir());

        AttachmentHelper.clearPathsOfAttachments();
        AttachmentHelper.loadPathsFromPackage(mCurrentPackageInfo.getAttachments());

        // Brings shake detection in line with the new mode: it is stopped if registered in a
        // non-shake mode and started if the mode is Shake and it is not yet registered.
        if (mCurrentPackageInfo.getActivationMode() != ActivationMode.Shake && ShakeIndicator.instance().getIsRegistered())
            ShakeIndicator.instance().stop(mAndroidService);
        if (mCurrentPackageInfo.getActivationMode() == ActivationMode.Shake && !ShakeIndicator.instance().getIsRegistered()) {
            ShakeIndicator.instance().start(mAndroidService.getBaseContext());
            ShakeIndicator.instance().registerListener(this);
        }
    }

    /**
     * The listener is set on every call, but the checker is started only when it is not already
     * running.
     */
    public void setupAppStateChecker() {
        Log.i(TAG, "setupAppStateChecker()");
        AppStateChecker.getInstance().setListener(this);
        if (!AppStateChecker.getIsRunning())
            AppStateChecker.getInstance().start();
    }

    /*IShakeListener*/
    public void onShake() {
        Log.i(TAG, "onShake()");
        this.displayUberButton();

        if(mView == null) return;

        // Checks run in order: a pending screenshot, then a video start that switches the wait to
        // StopVideoRecord, then a video stop. Only when none of these applies does the UT page
        // open, and only if it is hidden and the tested app is in front.
        if (Controller.waitFor() == WaitFor.ScreenShot && !mIsScreenshotInProgress) {
            mIsScreenshotInProgress = true;
            mView.takeScreenshot();
        }else if(Controller.waitFor() == WaitFor.StartVideoRecord && !mIsScreenshotInProgress) {
            mIsScreenshotInProgress = true;
            mView.startRecordVideo();
            Controller.setWaitFor(WaitFor.StopVideoRecord);
        }else if(Controller.waitFor() == WaitFor.StopVideoRecord) {
            mView.stopRecordVideo();
        }else if (!mView.isUTPageVisible() && isTestedAppForeground()) {
            mView.openUtPage();
        }
    }

    /**
     * Only while the tested app is in front: it sets the locked flag and starts page 0 with the
     * message and scheme under "error_msg" and "scheme".
     */
    public void showLockScreen(String errorMessage, UrlScheme urlScheme) {
        if (isTestedAppForeground()) {
            mIsLocked = true;
            HashMap<String, Object> params = new HashMap<String, Object>(2);
            params.put("error_msg", errorMessage);
            params.put("scheme", urlScheme);
            ControllerFactory.startPage(0, params);
        }
    }

    /**
     * Unlike removeUberButton, this keeps mView, takes no lock, saves no location and detaches
     * only when the view is attached, so displayUberButton can reattach the same view.
     */
    public void hideUberButton() {
        Log.i(TAG, "hideUberButton()");
        if (mView != null && mView.isAddedToWindow()) {
            try {
                Dialog.hideAllDialogs();
                mView.removeUtPageOnClose();
                getWindowManager().removeViewImmediate(mView);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public String getAttachDirPath() {
        // The path ends with a slash so file names can be appended directly.
        return mCurrentPackageInfo.getAppDir() + "/UT-Screenshots/";
    }

    /*OnAppStateChanged*/
    @Override
    public void onAppClosing() {
        if (BuildConfig.DEBUG) Log.i(TAG, "onAppClosing isAppResumed=" + isAppResumed);
        // Acts only after a resume. If onSuspend or hideUberButton throws, the flag stays true, so
        // the next closing event runs this again.
        if (isAppResumed) {
            try {
                onSuspend();
                hideUberButton();
                isAppResumed = false;
                // The location is saved here only when the view reports itself locked.
                if (mView != null && mView.isLocked()) {
                    PreferenceCache.getInstance().putInt(mAndroidService, PreferenceCache.LOCATION_ON_SCREEN_X, mView.getSavedLocation().x);
                    PreferenceCache.getInstance().putInt(mAndroidService, PreferenceCache.LOCATION_ON_SCREEN_Y, mView.getSavedLocation().y);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onAppResuming() {
        if (BuildConfig.DEBUG) Log.i(TAG, "onAppResuming isAppResumed=" + isAppResumed);
        // Repeated resume events are ignored until a closing event clears the flag; only the first
        // one runs makeAuth.
        if (isAppResumed) return;
        isAppResumed = true;
        makeAuth();
    }

    public UberView getUberView(){
        return mView;
    }

    public void sendScreenshotIntent() {
        Intent intent = new Intent();
        intent.setAction("com.sysabex.identity");
        intent.putExtra("screen", true);
        mAndroidService.sendBroadcast(intent);
    }

    public void sendStartRecordVideoIntent(){
        Intent intent = new Intent();
        intent.setAction("com.sysabex.identity");
        intent.putExtra("start_record", true);
        mAndroidService.sendBroadcast(intent);
    }

    public void sendStopRecordVideoIntent(){
        Intent intent = new Intent();
        intent.setAction("com.sysabex.identity");
        intent.putExtra("stop_record", true);
        mAndroidService.sendBroadcast(intent);
    }

    public WebAPIv2Listener getNetworkConnector() {
        return networkLayerConnector;
    }

    public void hideUtPage() {
        if(mView != null) mView.removeUtPage();
    }

    public void tryStartIntent(Intent intent) {
        if(mAndroidService != null) mAndroidService.startActivity(intent);
    }

    /**
     * Applies the flags and orientation to the UT page's window using the button's params; mView
     * must be non-null, and nothing happens when no UT page exists.
     */
    public void updateViewParams(int flags, int screenOrientation) {
        Log.i(TAG, "updateViewParams(int flags, int screenOrientation)");
        UtServiceView utPageView = mView.getUtPageView();
        if(utPageView != null) {
            try {
                WindowManager.LayoutParams params = getParams();
                params.flags = flags;
                params.screenOrientation = screenOrientation;
                getWindowManager().updateViewLayout(utPageView, params);

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates and stores an empty issue on first access. Each call also sets the tracker to -1
     * when the stored report type is "feedback", in any letter case.
     */
    public Issue getCurrentIssue() {
        Issue issue = mCurrentPackageInfo.getCurrentIssue();
        if(issue == null) {
            issue = new Issue();
            mCurrentPackageInfo.setCurrentIssue(issue);
        }

        Storage storage = StorageManager.getInstance().getStorage(getAppInfo().getAppId());
        if(storage != null && "feedback".equalsIgnoreCase(storage.getProperties().getReportType())) {
            issue.setTracker(-1);
        }
        return issue;
    }

    public void setUseAdditionalIssueInfo(boolean useAdditionalIssueInfo) {
        mUseWidePostIssue = useAdditionalIssueInfo ;
    }

    public boolean useAdditionalIssueInfo() {
        return mUseWidePostIssue;
    }

    /**
     * Milliseconds added to device GMT time; for example, an offset of -2000 makes getCurrentTime
     * run two seconds behind the device.
     */
    private long mTimeOffset = 0;
    public long getCurrentTime() {
        return Device.currentGMTTime() + mTimeOffset;
    }
    public void setTimeOffset(long timeOffset) {
        mTimeOffset = timeOffset;
        // Persists through the service registered in UberService, so it needs start to have run
        // and terminate not yet to have cleared the registration.
        PreferenceCache.getInstance().putLong(UberService.instance().getAndroidService(), PreferenceCache.TIME_OFFSET, mTimeOffset);
    }

    @Override
    public void onRequestSuccess(Response response) {
        // The toast appears only on the first success and only when a user is stored.
        if(!mIsAuthorized && StorageManager.getInstance().getUser() != null) {
            showAuthToast(StorageManager.getInstance().getUser().getFullName());
        }
        mIsAuthorized = true;
        checkForBuildNumber();
        // Shows the button and returns the view to NORMAL only when the tested app is in front.
        if (isTestedAppForeground()) {
            displayUberButton();
            if (mView != null)
                mView.setState(SliderState.NORMAL, false);
        }
        // A lock screen opened by showLockScreen is closed by a back press once auth succeeds, but
        // only while a LockController is current.
        if (getIsLocked() && (Controller.getCurrent() instanceof LockController)) {
            mIsLocked = false;
            Controller.getCurrent().onBackPressed();
        }
    }

    @Override
    public void onRequestFail(Response response) {
        // The view is set to NORMAL when storage exists for the app and to DISABLED otherwise.
        if (mView != null && StorageManager.getInstance().getStorage(getAppInfo().getAppId()) != null)
            mView.setState(SliderState.NORMAL, false);
        else if (mView != null)
            mView.setState(SliderState.DISABLED, false);

        int code = response.getResponseCode();
        UrlScheme urlScheme = response.getUrlScheme();

        LockingMode lockingMode = mCurrentPackageInfo.getLockingMode();
        boolean canShowLockScreen = false;

        // Server error codes that may lock the tested application
        if (code == 74 ||
                code == 76 ||
                code == 77 ||
                code == -4) {
            // For these codes the view is always DISABLED, and a lock is allowed only in
            // LockApplication mode. For example, code 76 with LockApplication while the app is in
            // front shows the lock screen, while the same code in another mode only disables the
            // view.
            canShowLockScreen = lockingMode == LockingMode.LockApplication;
            if (mView != null)
                mView.setState(SliderState.DISABLED, false);
        }

        if (canShowLockScreen && isTestedAppForeground()) {
            showLockScreen(response.getErrorMessage(), urlScheme);
        }
    }
}
