/*
 * Carries one crash report: message, stack trace, log, extra data, requirement id, credentials,
 * time and device state. It is created by getEmpty, filled through setters and turned into the
 * request body by toJson.
 */
package com.sysabex.common.models;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.utils.IJsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Body of the post_crash request; CrashParameter adds aid, locale, udid and at to toJson().
 */
public class Crash implements Serializable, IJsonSerializable {
    private static final long serialVersionUID = 1L;
    private String mMessage;
    private String mStackTrace;
    private String mLogCat;
    private ExtraDataMap mExtraDataMap;
    private Long mCurrentRequirementId;
    private String mApiKey;
    private String mAppId;
    private String mAccessToken;
    /**
     * Not written by toJson; it stays on the object for getTime.
     */
    private long mTime;
    private DeviceEnvironment mState;

    /**
     * Private, so getEmpty is the only way to create an instance.
     */
    private Crash() {
    }

    /**
     * A crash with no requirement id; the other fields are set by the caller.
     */
    public static Crash getEmpty() {
        return new Crash();
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setStackTrace(String stackTrace) {
        mStackTrace = stackTrace;
    }

    public void setLogCat(String logCat) {
        mLogCat = logCat;
    }

    public void setExtraDataMap(ExtraDataMap extraDataMap) {
        mExtraDataMap = extraDataMap;
    }

    public void setCurrentRequirementId(Long requirementId) {
        mCurrentRequirementId = requirementId;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setState(DeviceEnvironment state) {
        mState = state;
    }

    /**
     * Null fields leave their key out.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ApiField.ACCESS_TOKEN, mAccessToken);
        object.put(ApiField.API_KEY, mApiKey);
        object.put(ApiField.APP_ID, mAppId);
        object.put(ApiField.MESSAGE, mMessage);
        // Written under a literal key, while every other key comes from ApiField.
        object.put("stack_trace", mStackTrace);
        object.put(ApiField.LOG, mLogCat);
        // A null Long removes the key, which is how a crash from getEmpty goes out without a
        // requirement id.
        object.put(ApiField.REQUIREMENT_ID, mCurrentRequirementId);
        if (mState != null) {
            // Nests the device state as an object; without a state the key is absent.
            object.put(ApiField.DEVICE_ENV, mState.toJson());
        }
        if (mExtraDataMap != null) {
            // Each map entry becomes a string member of a nested object, built from the map as it
            // is at call time.
            object.put(ApiField.EXTRA, new JSONObject(mExtraDataMap.getHashMap()));
        }
        return object;
    }
}
