/*
 * Builds the authorization request. The body carries the udid, app id, api key, session key and a
 * previous timestamp. When the response code is success, the reply's "payload" object is parsed
 * into an AuthPayload.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.UberService;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParameter extends AccessTokenRequestParameter {

    private String mApiKey = "";
    private String mDId = "";
    private String mAppId = "";
    private String mSessionKey;
    private long mPrevTimeStamp;

    public AuthParameter(String apiKey, String did, String appId, String sessionKey, long prevTS) {
        // The action id is the current wall-clock time, the request is never cached on error and
        // it has top priority. No access token is passed, so the access_token field is left out of
        // the body.
        super(System.currentTimeMillis(), false, RequestPriority.TOP_LEVEL_PRIORITY, ApiMethod.AUTHORIZATION, null);
        mApiKey = apiKey;
        mDId = did;
        mAppId = appId;
        mSessionKey = sessionKey;
        mPrevTimeStamp = prevTS;
    }

    public String getAppId() {
        return mAppId;
    }

    @Override
    public String getSessionKey() {
        return mSessionKey;
    }

    @Override
    protected JSONObject serialize() throws JSONException {
        JSONObject jsObject = super.serialize();
        jsObject.put("udid", mDId);
        jsObject.put("app_id", mAppId);
        jsObject.put("api_key", (mApiKey == null) ? "" : mApiKey);
        jsObject.put("ts", mPrevTimeStamp);
        // a_v joins API_VERSION and the library's getApi() value with a colon, i.e. "2_0:"
        // followed by that value.
        jsObject.put("a_v", String.format("%s:%s", API_VERSION, UberService.instance().getLibInfo().getApi()));
        jsObject.put("session_key", mSessionKey);
        return jsObject;
    }

    @Override
    protected Response parseResponse(String data) throws Exception {
        Response resp = super.parseResponse(data);

        JSONObject jsonObject = new JSONObject(data);
        // The payload is parsed only for a successful code. On error, the returned Response has a
        // null payload but keeps the code, message, timestamp and url scheme.
        AuthPayload payload = (resp.hasError()) ? null : new AuthPayload(JSONSerializeHelper.getJSONObject(jsonObject, "payload"));

        return new Response(resp.getResponseCode(), resp.getErrorMessage(),
            resp.getTimeStamp(), payload, resp.getUrlScheme());
    }
}
