/*
 * Adds an access token to a request. The token is sent as access_token in the body, next to the
 * default locale's country as locale, and the session key is derived from the token.
 */
package com.sysabex.service.webapi.components;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequestParameter extends RequestParameter {

    private String mAccessToken = "";

    public AccessTokenRequestParameter(long actionId, boolean needCacheIfError, byte priority, String method, String accessToken) {
        super(actionId, needCacheIfError, priority, method);
        mAccessToken = accessToken;
    }

    @Override
    public String getSessionKey() {
        String sessionKey = null;
        if (!TextUtils.isEmpty(getAccessToken())) {
            // The session key is the part after the last dash, e.g. "a-b-c" gives "c". A token
            // with no dash is returned whole, and an empty or null token gives null.
            String[] params = getAccessToken().split("-");
            sessionKey = params[params.length - 1];
        }
        return sessionKey;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String value) {
        mAccessToken = value;
    }

    @Override
    protected JSONObject serialize() throws JSONException {
        JSONObject jsObject = super.serialize();
        jsObject.put("locale", getLocaleName());

        if (!TextUtils.isEmpty(mAccessToken)) {
            jsObject.put("access_token", getAccessToken());
        }
        return jsObject;
    }
}
