/*
 * Builds the authorization check. The caller is identified either by an access token or, when none
 * is given, by the udid, app id and api key. Both constructors use the minimum priority and no
 * caching on error.
 */
package com.sysabex.service.webapi.parameters;

import android.text.TextUtils;

import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAuthParameter extends AccessTokenRequestParameter {

    private String mApiKey;
    private String mDId;
    private String mAppId;

    public CheckAuthParameter(String apiKey, String did, String appId) {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, ApiMethod.CHECK_AUTHORIZATION, null);
        mApiKey = apiKey;
        mDId = did;
        mAppId = appId;
    }

    public CheckAuthParameter(String accessToken) {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, ApiMethod.CHECK_AUTHORIZATION, accessToken);
    }

    @Override
    protected JSONObject serialize() throws JSONException {
        JSONObject jsObject = super.serialize();
        // With an access token, the credential fields are left out and only the access_token added
        // by the superclass identifies the caller.
        if (TextUtils.isEmpty(getAccessToken())) {
            jsObject.put("udid", mDId);
            jsObject.put("app_id", mAppId);
            jsObject.put("api_key", (mApiKey == null) ? "" : mApiKey);
        }
        return jsObject;
    }

    @Override
    public String getSessionKey() {
        return null;
    }
}
