/*
 * Turns web API calls into request parameter objects and delivers them through RESTClient. Most
 * calls only queue the parameter in a CacheRequestProcessor; a single-thread scheduler polls it
 * every 3 seconds and sends one request per run while the isRequestAllowed field is true. Auth is
 * sent directly, and resume is both queued and sent directly. NetworkRequestListener drops a
 * request from the cache once its response is not a server error, and relays results through
 * mHandler, storing the auth payload and the user. Per-app state comes from StorageManager via
 * getStorage, which also gives a storage without a session key a fresh one.
 */
package com.sysabex.service.webapi;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sysabex.common.Device;
import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.Crash;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LogData;
import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.service.UberService;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.DeviceState;
import com.sysabex.service.utils.SessionKeyGenerator;
import com.sysabex.service.webapi.caching.CacheRequestProcessor;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.RequestParameter;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.components.UIUpdateListener;
import com.sysabex.service.webapi.parameters.AuthParameter;
import com.sysabex.service.webapi.parameters.AuthPayload;
import com.sysabex.service.webapi.parameters.CachedParameter;
import com.sysabex.service.webapi.parameters.CrashParameter;
import com.sysabex.service.webapi.parameters.IdleParameter;
import com.sysabex.service.webapi.parameters.PostIssueParameter;
import com.sysabex.service.webapi.parameters.PostLogsParameter;
import com.sysabex.service.webapi.parameters.ResumeParameter;
import com.sysabex.service.webapi.parameters.SuspendParameter;
import com.sysabex.service.webapi.parameters.UnIdleParameter;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkLayerConnector implements WebAPIv2Listener {

    private final String TAG = getClass().getSimpleName();

    private CacheRequestProcessor mCacheRequestProcessor = new CacheRequestProcessor();

    private ScheduledExecutorService mScheduler;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper. The
     * constructor must run on a thread that has one, and UI callbacks run on that thread.
     */
    private Handler mHandler = new Handler();

    public NetworkLayerConnector() {

        mScheduler = new ScheduledThreadPoolExecutor(1);

        // periodically sends the next cached request
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {

                CachedParameter request = mCacheRequestProcessor.getRequest();

                Log.i(TAG, "Get request from cache " + (request != null ? request.getData() : " is empty"));

                // Uses the field, not the method, so setRequestAllowed(false) and destroy stop
                // these sends. The first run starts 3 seconds after construction, and each later
                // run starts 3 seconds after the previous one ends. Requests sent here carry no UI
                // listener.
                if (request != null && isRequestAllowed) {
                    RESTClient.sendRequest(request, ConnectionUtils.METHOD_POST, new NetworkRequestListener(request, null));
                }
            }
        }, 3L, 3L, TimeUnit.SECONDS);
    }

    @Override
    public void webAuth(String apiKey, String appId, UIUpdateListener uiUpdateListener) {

        if (!isRequestAllowed()) {
            return;
        }

        // When the app's storage already has a feed id, the call becomes a resume and no auth
        // request is built.
        if (getStorage(appId) != null && !TextUtils.isEmpty(getStorage(appId).getFeedId())) {
            this.webResume(appId, uiUpdateListener);

        } else {

            String sessionKey = SessionKeyGenerator.generate();
            String udid = Device.getInstance(UberService.instance().getAndroidService()).getDeviceToken();
            String packageName = UberService.instance().getAppInfo().getAppId();

            // The auth request is not queued in the cache, so this send is its only attempt. On
            // success, the response listener saves the returned payload through StorageManager.
            AuthParameter authParameter = new AuthParameter(apiKey, udid, packageName, sessionKey, 0L);
            RESTClient.sendRequest(authParameter, ConnectionUtils.METHOD_POST, new NetworkRequestListener(authParameter, uiUpdateListener));
        }
    }

    @Override
    public void webResume(String appId, UIUpdateListener uiUpdateListener) {

        if (!isRequestAllowed() || !isStorageAvailable(appId)) {
            return;
        }

        Storage storage = getStorage(appId);
        ResumeParameter resumeParameter = new ResumeParameter(storage.getSessionKey(), storage.getFeedId(), storage.getAccessToken());
        // Resume is queued and also sent at once; a non-server-error response to either send
        // removes it from the cache by id.
        mCacheRequestProcessor.postRequestData(resumeParameter);

        RESTClient.sendRequest(resumeParameter, ConnectionUtils.METHOD_POST, new NetworkRequestListener(resumeParameter, uiUpdateListener));

    }

    @Override
    public void webSuspend(String appId, UIUpdateListener uiUpdateListener) {

        if (!isRequestAllowed() || !isStorageAvailable(appId)) {
            return;
        }

        Storage storage = getStorage(appId);

        if (storage != null) {
            SuspendParameter suspendParameter = new SuspendParameter(storage.getAccessToken());
            // The suspend goes only to the cache. The session key is cleared right after, so the
            // next getStorage call for this app generates a new one.
            mCacheRequestProcessor.postRequestData(suspendParameter);

            StorageManager.getInstance().saveSessionKey(appId, null);
        }
    }

    @Override
    public void webCheckAuth() {

    }

    @Override
    public void webPostLogs(String appId, List<LogData> logs) {

        Storage storage = getStorage(appId);

        if (storage != null) {
            PostLogsParameter postLogsParameter = new PostLogsParameter(storage.getAccessToken(), logs);
            mCacheRequestProcessor.postRequestData(postLogsParameter);
        }
    }

    @Override
    public void webPostIssue(String appId, Issue issue, ExtraDataMap extraData, boolean isDraft) {

        if (!isStorageAvailable(appId)) {
            return;
        }

        // Device state is set on the object returned by Issue.copyFrom, so the caller's Issue is
        // not changed here.
        Issue copyIssue = Issue.copyFrom(issue);

        copyIssue.setState(DeviceState.getDeviceState());

        PostIssueParameter postIssueParameter = new PostIssueParameter(getStorage(appId).getAccessToken(), copyIssue, isDraft, extraData);
        mCacheRequestProcessor.postRequestData(postIssueParameter);
    }

    @Override
    public void webPostCrash(String appId, Crash crash) {
        // No stored session is needed here; only the device UDID is attached, so a crash is queued
        // even when getStorage would return null.
        String udid = DeviceInfo.getUdid(UberService.instance().getAndroidService());

        CrashParameter crashParameter = new CrashParameter(crash, udid);

        mCacheRequestProcessor.postRequestData(crashParameter);
    }

    @Override
    public void webIdle(String appId) {

        Storage storage = getStorage(appId);

        if (storage != null) {
            IdleParameter idleParameter = new IdleParameter(storage.getAccessToken(), storage.getSessionKey());
            mCacheRequestProcessor.postRequestData(idleParameter);
        }
    }

    @Override
    public void webUnIdle(String appId) {

        Storage storage = getStorage(appId);

        if (storage != null) {

            // The renewed key is saved for this app and carried by the un-idle request, while an
            // idle request queued earlier keeps the old key.
            String newSessionKey = SessionKeyGenerator.updateTimeSpanId(storage.getSessionKey());

            StorageManager.getInstance().saveSessionKey(appId, newSessionKey);

            UnIdleParameter unIdleParameter = new UnIdleParameter(storage.getAccessToken(), newSessionKey);
            mCacheRequestProcessor.postRequestData(unIdleParameter);
        }
    }

    /**
     * Gates only the scheduled cache sends; it is set by setRequestAllowed and cleared by destroy.
     */
    private boolean isRequestAllowed = true;

    /**
     * Always returns true, so the guards in webAuth, webResume and webSuspend never stop a call
     * and do not follow setRequestAllowed.
     */
    private boolean isRequestAllowed() {

        return true;
    }

    public void setRequestAllowed(boolean isRequestAllowed) {
        this.isRequestAllowed = isRequestAllowed;
    }

    private boolean isStorageAvailable(String appId) {
        return getStorage(appId) != null;
    }

    /**
     * Returns the app's storage, or null when StorageManager has none. When the stored session key
     * is empty, a newly generated key is saved through StorageManager before returning.
     */
    private Storage getStorage(@NonNull String appId) {

        Storage storage = StorageManager.getInstance().getStorage(appId);

        if (storage != null && TextUtils.isEmpty(storage.getSessionKey())) {
            String sessionKey = SessionKeyGenerator.generate();
            StorageManager.getInstance().saveSessionKey(appId, sessionKey);
        }

        return storage;
    }

    class NetworkRequestListener implements IWebListener {

        private UIUpdateListener uiUpdateListener;
        private RequestParameter requestParameter;

        public NetworkRequestListener(RequestParameter requestParameter, UIUpdateListener uiUpdateListener) {
            this.uiUpdateListener = uiUpdateListener;
            this.requestParameter = requestParameter;
        }

        @Override
        public void onResponse(final Response response) throws Exception {

            // A server error keeps the request cached, so the scheduler sends it again. Any other
            // response removes it, including one where hasError is true but isServerError is
            // false.
            if (!response.isServerError() && requestParameter != null) {
                mCacheRequestProcessor.removeRequestById(requestParameter.getId());
            }

            // Scheduled sends pass no UI listener, so for them nothing below runs, including
            // payload and user storage.
            if (uiUpdateListener != null) {
                if (response.hasError()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uiUpdateListener.onRequestFail(response);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For method auth, the parameter is cast to AuthParameter and the
                            // payload to AuthPayload. The payload is saved with the request's
                            // session key and the response time stamp. The user is stored for any
                            // successful response whose payload is an AuthPayload, not only for
                            // auth.
                            if (requestParameter != null && "auth".equals(requestParameter.getMethod())) {
                                // store Payload
                                AuthPayload payload = (AuthPayload)response.getPayload();
                                StorageManager.getInstance().savePayload(((AuthParameter)requestParameter).getAppId(), requestParameter.getSessionKey(), payload, response.getTimeStamp());
                            }
                            if (response.getPayload() instanceof AuthPayload) {
                                StorageManager.getInstance().setUser(((AuthPayload) response.getPayload()).getUser());
                            }
                            uiUpdateListener.onRequestSuccess(response);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy");

        // Clearing the field makes any later scheduled run skip sending. shutdown then cancels the
        // periodic task, as ScheduledThreadPoolExecutor does by default for periodic tasks after
        // shutdown.
        isRequestAllowed = false;
        if(mScheduler != null )
            mScheduler.shutdown();
    }
}
