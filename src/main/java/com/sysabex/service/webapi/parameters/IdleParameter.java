/*
 * Builds an "idle" request that carries an access token, is stamped with the current time at
 * normal priority, and returns its stored session key through the getSessionKey override.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

public class IdleParameter extends AccessTokenRequestParameter
{
    private String mSessionKey;

    public IdleParameter(String accessToken, String sessionKey)
    {
        super(System.currentTimeMillis(), true, RequestPriority.NORMAL_LEVEL_PRIORITY, "idle", accessToken);
        mSessionKey = sessionKey;
    }

    @Override
    public String getSessionKey()
    {
        return mSessionKey;
    }
}
