/*
 * Builds a top-priority "resume" request that sends a session key and feed id alongside the access
 * token. A successful reply's "payload" object is parsed into an AuthPayload.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeParameter extends AccessTokenRequestParameter
{
    private String mSessionKey;
    private String mFeedId;

    /**
     * The argument order differs from the sibling parameter classes: here the token comes last.
     */
    public ResumeParameter(String sessionKey, String feedId, String accessToken)
    {
        super(System.currentTimeMillis(), true, RequestPriority.TOP_LEVEL_PRIORITY, "resume", accessToken);

        mSessionKey = sessionKey;
        mFeedId = feedId;
    }

    @Override
    protected JSONObject serialize() throws JSONException
    {
        JSONObject object =  super.serialize();
        // Unlike the sibling classes, these puts are not wrapped in a try block, so a
        // JSONException reaches the caller.
        object.put("session_key", mSessionKey);
        object.put("feed_id", mFeedId);
        return object;
    }

    @Override
    public String getSessionKey()
    {
        return mSessionKey;
    }

    @Override
    protected Response parseResponse(String response) throws Exception
    {
        Response resp = super.parseResponse(response);
        JSONObject obj = new JSONObject(response);


        // Error replies carry a null payload.
        AuthPayload payload = resp.hasError() ? null : new AuthPayload(JSONSerializeHelper.getJSONObject(obj, "payload"));

        return new Response(
                resp.getResponseCode(),
                resp.getErrorMessage(),
                resp.getTimeStamp(),
                payload,
                resp.getUrlScheme());
    }
}
