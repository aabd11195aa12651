/*
 * Receives binder transactions from the application process and routes each one by its
 * TransactCode to the shared ISysabexService taken from UberService. Values are read from the
 * Parcel in the exact order the sender wrote them, then either applied directly (package info,
 * logs, crashes, idle state) or posted as a Runnable to the service handler when they touch views,
 * toasts or controllers. Two pieces of state carry across calls: a counter that publishes the
 * assembled PackageInfo once four info transactions have arrived, and the time of the last issue
 * transaction, used to drop repeated issue requests.
 */
package com.sysabex.service;

import android.os.Binder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.Crash;
import com.sysabex.common.models.InitData;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.LogData;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.common.transactions.TransactionConverter;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.ControllerFactory;
import com.sysabex.service.controllers.PostFeedbackController;
import com.sysabex.service.controllers.PostIssueController;
import com.sysabex.service.controllers.WaitFor;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.CrashHelper;
import com.sysabex.service.utils.LogDataHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binder that receives transactions from the application.
 */
public class ServiceBinder extends Binder {

    private static final String TAG = "UtServiceBinder";
    /**
     * Number of counted info transactions (LIB_INFO, APP_INFO_CODE, APP_DIR and ACTIVATION_MODE)
     * after which the edited PackageInfo is passed back to setPackageInfo.
     */
    private static final int TRANSACT_INFO_COUNT = 4;
    /**
     * Issue transactions arriving less than this many milliseconds after the previous one are not
     * posted.
     */
    private static final int MIN_TRANSACT_TIME_DIFFERENCE = 100; //milliseconds
    /**
     * Updated on every issue transaction, posted or not; it starts at 0, so the first issue always
     * passes the check.
     */
    private long mLastSendIssueTime = 0;
    /**
     * Shared by all four counted cases, so any mix of them counts toward the same total, not one
     * of each kind.
     */
    private int mTransactCount = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        Log.i(TAG, "onReceive(Context context, Intent intent)");

        // Every case reads its arguments from the Parcel in the writer's order, so reordering a
        // read shifts all later values. Caught exceptions are only printed, and the method returns
        // true for every code, including unhandled ones.
        final ISysabexService service = UberService.instance();
        boolean result = true;

        final TransactCode transactCode = TransactCode.valueOf(code);
        switch (transactCode) {
            case PACKAGE_INFO:
                try {
                    PackageInfo info = (PackageInfo) data.readSerializable();
                    service.setPackageInfo(info);
                    // The flag is true only when the int equals 1248; any other value, including
                    // 1, gives false.
                    service.setUseAdditionalIssueInfo(data.readInt() == 1248);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case PACKAGE_INFO_V2:
                try {
                    String packageInfo = data.readString();
                    // V2 sends the package info as a string for TransactionConverter instead of a
                    // serialized object, and adds a library version string after the flag.
                    service.setPackageInfo(TransactionConverter.toPackageInfo(packageInfo));
                    service.setUseAdditionalIssueInfo(data.readInt() == 1248);

                    String libVersion = data.readString();
                    putLibVersionToCache(libVersion);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case LIB_INFO:
            case APP_INFO_CODE:
            case APP_DIR:
                // The three cases edit the PackageInfo already held by the service in place; the
                // counter below decides when it is handed back.
                PackageInfo info = service.getPackageInfo();
                try {
                    if (transactCode == TransactCode.LIB_INFO) {
                        LibraryInfo libInfo = (LibraryInfo) data.readSerializable();
                        info.setLibInfo(libInfo);
                    } else if (transactCode == TransactCode.APP_INFO_CODE) {
                        AppInfo appInfo = (AppInfo) data.readSerializable();
                        info.setAppInfo(appInfo);
                    } else {
                        String appDir = data.readString();
                        info.setAppDir(appDir);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Incremented outside the try, so a failed read still counts toward the four.
                mTransactCount++;
                // Example: LIB_INFO, APP_DIR, APP_INFO_CODE and ACTIVATION_MODE arrive; the fourth
                // makes the count 4, the info is set and the count returns to 0.
                if (mTransactCount == TRANSACT_INFO_COUNT) {
                    service.setPackageInfo(info);
                    mTransactCount = 0;
                }
                break;
            case SET_IGNORED:
                boolean isIgnored = data.readInt() == 1;
                PackageInfo packageInfo = service.getPackageInfo();
                packageInfo.setIsIgnored(isIgnored);
                break;
            case ACTIVATION_MODE:
                try {
                    packageInfo = service.getPackageInfo();
                    packageInfo.setActivationMode((ActivationMode) data.readSerializable());

                    // Unlike the three cases above, this increment is inside the try, so a failed
                    // read here is not counted.
                    mTransactCount++;

                    if (mTransactCount == TRANSACT_INFO_COUNT) {
                        service.setPackageInfo(packageInfo);
                        mTransactCount = 0;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case LOCKING_MODE:
                try {
                    service.getPackageInfo().setLockingMode(LockingMode.parse(data.readInt()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case CRASH:
            case CRASH_V2:
                try {
                    // Field order is throwable, log text, extra data, then an optional app id;
                    // CRASH sends the extra data serialized, CRASH_V2 as a string for
                    // TransactionConverter.
                    Throwable throwable = (Throwable) data.readValue(Throwable.class.getClassLoader());
                    String logs = data.readString();
                    ExtraDataMap extraDataMap =
                            transactCode == TransactCode.CRASH ?
                                    (ExtraDataMap) data.readSerializable() :
                                    TransactionConverter.toExtraDataMap(data.readString());
                    String appId = getAppId(data);
                    final Crash crash = CrashHelper.getCrash(appId, throwable, logs, extraDataMap);
                    // Posting and hiding the button happen only when CrashHelper builds a crash;
                    // the navigation stack is cleared in either case.
                    if (crash != null) {
                        service.getNetworkConnector().webPostCrash(appId, crash);
                        service.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                service.hideUberButton();
                            }
                        });
                    }
                    Controller.clearNavigationStack(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case ISSUE:
            case ISSUE_V2:
                // Example: a previous issue at 10000 ms and a new one at 10060 ms gives a 60 ms
                // gap, under 100, so nothing is posted.
                if (!isDoubledCall(System.currentTimeMillis())) {
                    try {
                        final ExtraDataMap extraDataMap =
                                transactCode == TransactCode.ISSUE ?
                                        (ExtraDataMap) data.readSerializable() :
                                        TransactionConverter.toExtraDataMap(data.readString());

                        // The issue is handed to whichever post controller is current, on that
                        // controller's own handler; with any other current controller the data is
                        // read but dropped.
                        final Controller postIssueController = Controller.getCurrent();
                        if (postIssueController instanceof PostIssueController) {
                            postIssueController.handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ((PostIssueController) postIssueController).postIssue(extraDataMap);
                                }
                            });
                        } else if (postIssueController instanceof PostFeedbackController) {
                            postIssueController.handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ((PostFeedbackController) postIssueController).postIssue(extraDataMap);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Set even for dropped calls, so a run of issue transactions each under 100 ms
                // apart posts only the first.
                mLastSendIssueTime = System.currentTimeMillis();
                break;
            case SCREENSHOT_SAVED:
                try {
                    // The wait state is cleared at once on the binder thread, before the posted UI
                    // work runs.
                    Controller.setWaitFor(WaitFor.Nothing);

                    final String path = data.readString();

                    service.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // An empty or null path only shows the error toast; the attachment and
                            // page steps are skipped, but the progress flag and button visibility
                            // below are still reset.
                            if (TextUtils.isEmpty(path)) {
                                Toast.makeText(service.getAndroidService().getApplicationContext(),
                                        service.getAndroidService().getResources().getString(R.string.error_photo),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                AttachmentHelper.getInstance().addFilePath(path);

                                if (Controller.getNavigationStack() != null && Controller.getNavigationStack().size() > 0) {
                                    Controller.getNavigationStack().clear();
                                }

                                // The params reach only the newly started page; an existing post
                                // controller is refreshed through updatePage without them.
                                HashMap<String, Object> params = new HashMap<String, Object>(1);
                                params.put("path", path);
                                params.put("is_video", false);

                                Controller controller = Controller.getCurrentPostController();
                                if (controller != null) {
                                    ControllerFactory.updatePage(controller);
                                } else {
                                    // With no current post controller, the report type stored for
                                    // the app picks the page: "feedback" in any letter case opens
                                    // the feedback page, anything else opens the issue page, and a
                                    // missing storage opens nothing.
                                    String appId = service.getAppInfo().getAppId();
                                    Storage storage = StorageManager.getInstance().getStorage(appId);
                                    if (storage != null) {
                                        String reportType = storage.getProperties().getReportType();
                                        if ("feedback".equalsIgnoreCase(reportType)) {
                                            ControllerFactory.startPage(ControllerFactory.POST_FEEDBACK, params);
                                        } else {
                                            ControllerFactory.startPage(ControllerFactory.POST_ISSUE, params);
                                        }
                                    }
                                }
                                // Cleared after either branch, so the next screenshot without a
                                // fresh post controller starts a new page.
                                Controller.clearCurrentPostController();
                            }

                            service.setIsScreenshotInProgress(false);

                            // Runs for success and failure alike, so the button reappears after
                            // every screenshot attempt.
                            if (service.getUberView().getVisibility() != View.VISIBLE) {
                                service.getUberView().setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case VIDEO_RECORDED:
                // Same flow as a screenshot, but the post issue page is always started, with
                // is_video true, whatever report type or current controller exists.
                Controller.setWaitFor(WaitFor.Nothing);

                final String path = data.readString();

                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(path)) {
                            Toast.makeText(service.getAndroidService().getApplicationContext(),
                                    service.getAndroidService().getResources().getString(R.string.error_video),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            AttachmentHelper.getInstance().addFilePath(path);

                            if (Controller.getNavigationStack() != null && Controller.getNavigationStack().size() > 0) {
                                Controller.getNavigationStack().clear();
                            }

                            HashMap<String, Object> params = new HashMap<String, Object>(1);
                            params.put("path", path);
                            params.put("is_video", true);

                            ControllerFactory.startPage(ControllerFactory.POST_ISSUE, params);
                        }

                        // Reset even when the path is empty, together with making the button
                        // visible again.
                        service.setIsScreenshotInProgress(false);

                        if (service.getUberView().getVisibility() != View.VISIBLE) {
                            service.getUberView().setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case TAKE_SCREENSHOT:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        service.onCameraClick();
                    }
                });
                break;
            case LOGS:
                try {
                    // The log string is parsed into one LogData and sent under the service's own
                    // app id; no app id is read from the Parcel here.
                    String logs = data.readString();
                    LogData logData = LogDataHelper.parseLogData(logs);

                    service.getNetworkConnector().webPostLogs(service.getAppInfo().getAppId(), Arrays.asList(logData));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case LOGS_V2:
                try {
                    // In V2 the app id comes first, then a typed LogData list, so the order of
                    // these two reads matters.
                    String appId = getAppId(data);

                    List<LogData> logDataList = data.createTypedArrayList(LogData.CREATOR);
                    service.getNetworkConnector().webPostLogs(appId, logDataList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case OPEN_UT_PAGE:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        service.getUberView().openUtPage();
                    }
                });
                break;

            case HIDE_UT_PAGE:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // The null check on the view guards against no button view being present
                        // when the hide request arrives.
                        if (service.getUberView() != null && service.getUberView().isMenuOpened()) {
                            service.getUberView().hideMenu();
                        }
                    }
                });
                break;

            case TERMINATE:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        service.removeUberButton();
                    }
                });
                break;
            case INIT_CHANGED:
                try {
                    // Read order is locking mode, activation mode, then the 1248 flag; the values
                    // are final so the posted Runnable can capture them.
                    final LockingMode lockingModeCurrent = (LockingMode) data.readSerializable();
                    final ActivationMode activationModeCurrent = (ActivationMode) data.readSerializable();
                    final boolean useWidePostIssue = data.readInt() == 1248;

                    service.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            service.initChanged(lockingModeCurrent, activationModeCurrent, useWidePostIssue);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case INIT_CHANGED_V2:
                // No try here, so a conversion failure escapes this method. The library version is
                // cached at once, before the posted initChanged call runs.
                InitData initData = TransactionConverter.toInitData(data.readString());
                final LockingMode lockingModeCurrent = initData.getLockingMode();
                final ActivationMode activationModeCurrent = initData.getActivationMode();
                String libVersion = initData.getLibVersion();
                putLibVersionToCache(libVersion);
                // In V2 the flag int follows the init data string.
                final boolean useWidePostIssue = data.readInt() == 1248;
                service.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        service.initChanged(lockingModeCurrent, activationModeCurrent, useWidePostIssue);
                    }
                });
                break;
            case SHOW_UT_BUTTON:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        service.displayUberButton();
                    }
                });

                break;
            case HIDE_UT_BUTTON:
                service.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        service.removeUberButton();
                    }
                });
                break;
            case IDLE:
                // IDLE and UNIDLE each carry only an optional app id, resolved by getAppId.
                String appId = getAppId(data);
                service.getNetworkConnector().webIdle(appId);
                break;
            case UNIDLE:
                appId = getAppId(data);
                service.getNetworkConnector().webUnIdle(appId);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reads the next Parcel string as the app id; null or empty, including a null Parcel, falls
     * back to the app id of the current service.
     */
    private String getAppId(Parcel data) {
        String appId = null;
        if (data != null) {
            appId = data.readString();
        }
        if (TextUtils.isEmpty(appId)) {
            appId = UberService.instance().getAppInfo().getAppId();
        }
        return appId;
    }

    /**
     * Caches the text between "version:" and the next "^" under SDK_VERSION; an empty or null
     * input removes the cached value instead.
     */
    private void putLibVersionToCache(String strContainsVersion) {
        if (TextUtils.isEmpty(strContainsVersion)) {
            PreferenceCache.getInstance().removeValue(UberService.instance().getAndroidService(), PreferenceCache.SDK_VERSION);
        } else {
            // Lazy match up to the first caret: for "build:7^version:2.1.0^x" the match is
            // "version:2.1.0^", stored as "2.1.0".
            String regEx = "version:.+?\\^";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(strContainsVersion);
            // Without a match the previously cached version is kept unchanged.
            if (m.find()) {
                String result = m.group(0);
                result = result.replace("version:", "").replace("^", "");

                PreferenceCache.getInstance().putString(UberService.instance().getAndroidService(), PreferenceCache.SDK_VERSION, result);
            }
        }
    }

    /**
     * Compares against the last issue time; a negative difference, such as after the clock is set
     * back, also counts as a doubled call.
     */
    private boolean isDoubledCall(long currentTime) {
        return currentTime - mLastSendIssueTime < MIN_TRANSACT_TIME_DIFFERENCE;
    }
}
