/*
 * Base for outgoing API requests. Subclasses supply a session key and extend serialize(), and
 * getData turns the result into the request body string. getQueryString builds the URL path from
 * the method name, and getResponse parses the server's JSON into a Response. The fields hold the
 * action id, time, priority and whether the request may be cached on error, and setIsFromCache
 * controls the off flag in the body. The database id is set only after the request has been
 * stored.
 */
package com.sysabex.service.webapi.components;

import android.text.TextUtils;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.UrlScheme;
import com.sysabex.service.webapi.parameters.RequestPriority;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestParameter implements Serializable {

    protected static final String API_VERSION = "2_0";
    /**
     * -1 means unset: serialize leaves out aid and at when the value is negative.
     */
    protected long mActionId = -1;
    protected long mActionTime = -1;

    protected byte mPriority = RequestPriority.MIN_LEVEL_PRIORITY;

    protected boolean mIsFromCache;
    protected boolean mNeedCacheIfError;
    protected String mMethod;

    /**
     * Database row id. It stays 0 until DatabaseBaseWorker.addRequest inserts the request.
     */
    private int id;

    public RequestParameter() {
    }

    public RequestParameter(long actionId, boolean needCacheIfError, byte priority, String method) {
        mActionId = actionId;
        mNeedCacheIfError = needCacheIfError;
        mPriority = priority;
        mMethod = method;
        // The action time comes from the service clock, so UberService.instance() must exist
        // before this constructor runs. The no-arg constructor leaves the time at -1.
        mActionTime = generateActionTime();
    }

    public abstract String getSessionKey();

    protected JSONObject serialize() throws JSONException {
        JSONObject jsObject = new JSONObject();
        if (mActionId >= 0) {
            jsObject.put("aid", mActionId);
        }
        if (mActionTime >= 0) {
            jsObject.put("at", mActionTime);
        }
        jsObject.put("off", mIsFromCache ? 1 : 0);
        return jsObject;
    }

    /**
     * Reads only the common envelope: response_code, error, ts and url_scheme. The payload is
     * always null here, and subclasses such as AuthParameter rebuild the Response with one.
     */
    protected Response parseResponse(String data) throws Exception {
        JSONObject jsonResponse = new JSONObject(data);
        int responseCode = JSONSerializeHelper.getInt(jsonResponse, "response_code");
        String error = JSONSerializeHelper.getString(jsonResponse, "error");
        long ts = JSONSerializeHelper.getLong(jsonResponse, "ts");
        // A non-negative server timestamp is stored as LAST_SERVER_TIME, but only while a service
        // instance exists.
        if (ts >= 0 && UberService.instance() != null) {
            PreferenceCache.getInstance().putLong(UberService.instance().getAndroidService(), PreferenceCache.LAST_SERVER_TIME, ts);
        }
        JSONObject urlSchemeObj = JSONSerializeHelper.getJSONObject(jsonResponse, "url_scheme");
        UrlScheme urlScheme = (urlSchemeObj != null) ? UrlScheme.fromJson(urlSchemeObj) : null;
        return new Response(responseCode, error, ts, null, urlScheme);
    }

    public String getData() {
        String serializedData = null;
        try {
            // A JSONException is printed, and getData then returns null.
            serializedData = serialize().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serializedData;
    }

    public Response getResponse(String data) throws Exception {
        return parseResponse(data);
    }

    public String getQueryString() {
        String method = getMethod();
        // E.g. method "auth" gives "api/2_0/lib/auth". A null or empty method gives an empty
        // string.
        return (!TextUtils.isEmpty(method)) ? String.format("api/%s/lib/%s", API_VERSION, method) : "";
    }

    protected String getLocaleName() {
        // Returns the country code of the default locale, e.g. "US", not the language.
        return Locale.getDefault().getCountry();
    }

    public boolean needBeCachedIfError() {
        return mNeedCacheIfError;
    }

    public void setIsFromCache(boolean value) {
        mIsFromCache = value;
    }

    public byte getPriority() {
        return mPriority;
    }

    public String getMethod() {
        return mMethod;
    }

    public long getActionId() {
        return mActionId;
    }

    /**
     * Identifier of request.
     * Value is set only for requests that were put in the database.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    protected long generateActionTime() {
        return UberService.instance().getCurrentTime();
    }
}
