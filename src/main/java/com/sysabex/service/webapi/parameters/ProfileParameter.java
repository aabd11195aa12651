/*
 * Builds a minimum-priority "profile" request and turns its reply into a Response whose payload is
 * a ProfilePayload read from the body's "payload" object.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONObject;

public class ProfileParameter extends AccessTokenRequestParameter
{
    public ProfileParameter(String accessToken) {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, "profile", accessToken);
    }

    @Override
    protected Response parseResponse(String response) throws Exception
    {
        // The base parse supplies the code, message, timestamp and URL scheme. The body is parsed
        // again here only to reach "payload".
        Response resp = super.parseResponse(response);
        JSONObject obj = new JSONObject(response);


        // On an error reply the payload stays null, so readers must check hasError before using
        // it.
        ProfilePayload payload = resp.hasError() ? null : new ProfilePayload(JSONSerializeHelper.getJSONObject(obj, "payload"));

        return new Response(
                resp.getResponseCode(),
                resp.getErrorMessage(),
                resp.getTimeStamp(),
                payload,
                resp.getUrlScheme());
    }

}
