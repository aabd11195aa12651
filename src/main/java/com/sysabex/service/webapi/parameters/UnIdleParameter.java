/*
 * Builds an "unidle" request at normal priority, with the same constructor shape as IdleParameter,
 * and returns its stored session key from getSessionKey.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

public class UnIdleParameter extends AccessTokenRequestParameter
{
    private String mSessionKey;

    public UnIdleParameter(String accessToken, String sessionKey)
    {
        super(System.currentTimeMillis(), true, RequestPriority.NORMAL_LEVEL_PRIORITY, "unidle", accessToken);
        mSessionKey = sessionKey;
    }

    @Override
    public String getSessionKey()
    {
        return mSessionKey;
    }
}
