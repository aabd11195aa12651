/*
 * Receives the parsed Response of a request and may throw any exception.
 */
package com.sysabex.service.webapi.components;

public interface IWebListener {
    void onResponse(Response resp) throws Exception;
}
