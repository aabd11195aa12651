/*
 * Priority levels passed to the request constructors. The values rise from top (0) through normal
 * (1) and low (2) to minimum (100).
 */
package com.sysabex.service.webapi.parameters;

public class RequestPriority
{
    public static final byte TOP_LEVEL_PRIORITY = 0;
    public static final byte NORMAL_LEVEL_PRIORITY = 1;
    public static final byte LOW_LEVEL_PRIORITY = 2;
    public static final byte MIN_LEVEL_PRIORITY = 100;
}
