/*
 * Builds a minimum-priority "version" request on the token-less base class with no session key,
 * sending only the version string. The raw reply body is turned into a VersionPayload.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.RequestParameter;
import com.sysabex.service.webapi.components.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionData extends RequestParameter
{
    private String mVersion;

    public VersionData(String version)
    {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, "version");
        mVersion = version;
    }

    @Override
    public String getSessionKey()
    {
        return null;
    }

    @Override
    protected JSONObject serialize()
    {
        // With no version string, the request body is null rather than an empty object.
        if(mVersion != null)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("version", mVersion);

            return JSONSerializeHelper.serialize(map);
        }

        return null;
    }

    @Override
    protected Response parseResponse(String response) throws Exception
    {
        // The Response is created locally with a success code and an empty message. The payload is
        // read from the top-level body, not from a nested "payload" key.
        Response resp = Response.getResponse(Response.RESPONSE_SUCCESS, "");
        JSONObject obj = new JSONObject(response);

        VersionPayload payload = resp.hasError() ? null : new VersionPayload(obj);

        resp.setPayload(payload);

        return resp;
    }
}
