/*
 * Sends a crash report whose body is the crash's own JSON plus the action id, the default locale's
 * country, the udid and the crash time as at. The access token comes from the crash.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.models.Crash;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashParameter extends AccessTokenRequestParameter {

    private Crash mCrash;
    private String mUdId = "";

    public CrashParameter(Crash crash, String udid) {
        super(System.currentTimeMillis(), false, RequestPriority.NORMAL_LEVEL_PRIORITY, ApiMethod.POST_CRASH, crash.getAccessToken());
        mCrash = crash;
        mUdId = udid;
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject jsObject = mCrash.toJson();
        JSONObject superJsObject = super.serialize();
        // Only aid is copied from the superclass body, so off and access_token are not sent. aid
        // is always present because the action id is the current time.
        if (superJsObject.has("aid")) {
            jsObject.put("aid", superJsObject.getLong("aid"));
        }
        jsObject.put("locale", getLocaleName());
        jsObject.put("udid", mUdId);
        jsObject.put("at", mCrash.getTime());
        return jsObject;
    }
}
