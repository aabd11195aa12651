/*
 * Replays a request read back from the database. The stored method and body are returned as they
 * are, getData skips serialization, and the session key is null.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.service.webapi.components.RequestParameter;

import org.json.JSONObject;

public class CachedParameter extends RequestParameter {

    private String mRequestBody;
    /**
     * Separate from the inherited mMethod. getMethod is overridden, so getQueryString uses this
     * value.
     */
    private String mMethod;

    public CachedParameter(String method, String requestBody) {
        mRequestBody = requestBody;
        mMethod = method;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getSessionKey() {
        return null;
    }

    @Override
    protected JSONObject serialize() {
        return null;
    }

    @Override
    public String getData() {
        return mRequestBody;
    }
}
