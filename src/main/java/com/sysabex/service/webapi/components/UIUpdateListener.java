/*
 * Callback pair that reports a request's outcome, split into success and failure.
 */
package com.sysabex.service.webapi.components;

public interface UIUpdateListener {
    void onRequestSuccess(Response resp);
    void onRequestFail(Response resp);
}
