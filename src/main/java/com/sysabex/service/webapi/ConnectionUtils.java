package com.sysabex.service.webapi;

/**
 * HTTP method codes used for requests.
 */
public final class ConnectionUtils {

    /**
     * The values are distinct powers of two.
     */
    public final static int METHOD_GET = 1;
    public final static int METHOD_POST = 2;
    public final static int METHOD_PUT = 4;

}
