/*
 * Builds a top-priority "suspend" request that carries only the token and the current time, with
 * no fields of its own.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

public class SuspendParameter extends AccessTokenRequestParameter
{
    public SuspendParameter(String token) {
        super(System.currentTimeMillis(), true, RequestPriority.TOP_LEVEL_PRIORITY, "suspend", token);
    }
}
