package com.sysabex.service.webapi.components;

import com.sysabex.service.utils.UrlScheme;
import com.sysabex.service.webapi.RESTClient;

import java.io.Serializable;

/**
 * The base class of Response.
 */
public class Response implements Serializable {

    /**
     * All four codes share mResponseCode. Any value other than RESPONSE_SUCCESS counts as an
     * error.
     */
    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_SERVER_ERROR = 30;
    public static final int RESPONSE_BAD_GATEWAY_CODE = 502;
    public static final int RESPONSE_INTERNAL_SERVER_ERROR_CODE = 500;

    protected int mResponseCode = RESPONSE_SUCCESS;
    protected String mErrorMessage;
    protected long mTimeStamp;
    protected IPayload mPayload;
    protected UrlScheme mUrlScheme;

    /**
     * Creates response.
     */
    public Response(int responseCode, String errorMessage, long timeStamp, IPayload payload) {
        mResponseCode = responseCode;
        mErrorMessage = errorMessage;
        mPayload = payload;
        mTimeStamp = timeStamp;
    }

    /**
     * Creates response with set url scheme.
     */
    public Response(int responseCode, String errorMessage, long timeStamp, IPayload payload, UrlScheme urlScheme) {
        mResponseCode = responseCode;
        mErrorMessage = errorMessage;
        mPayload = payload;
        mTimeStamp = timeStamp;
        mUrlScheme = urlScheme;
    }

    /**
     * Builds an error response with timestamp 0, no payload and a fresh UrlScheme, so getUrlScheme
     * is never null for it.
     */
    public static Response getResponse(int responseCode, String errorMessage) {
        return new Response(responseCode, errorMessage, 0, null, new UrlScheme(null, null, true));
    }

    /**
     * Sets new payload.
     */
    public void setPayload(IPayload value) {
        mPayload = value;
    }

    /**
     * Sets new timestamp.
     */
    public void setTimeStamp(long value) {
        mTimeStamp = value;
    }

    /**
     * Gets url scheme.
     */
    public UrlScheme getUrlScheme() {
        return mUrlScheme;
    }

    /**
     * Gets response code.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Specifies whether there is an error.
     *
     * @return true, if response has error, otherwise, false.
     */
    public boolean hasError() {
        return (mResponseCode != RESPONSE_SUCCESS);
    }

    /**
     * Specifies whether there is server error.
     */
    public boolean isServerError() {
        // -1 and -4 (server unreachable) also count as server errors. Other non-zero codes are
        // errors, but not server errors.
        return (mResponseCode == Response.RESPONSE_SERVER_ERROR)
            || (mResponseCode == Response.RESPONSE_BAD_GATEWAY_CODE)
            || (mResponseCode == Response.RESPONSE_INTERNAL_SERVER_ERROR_CODE)
            || (mResponseCode == RESTClient.INTERNET_ERROR_CODE) || (mResponseCode == RESTClient.SERVER_ERROR_CODE);
    }

    /**
     * Gets string that describing error.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Gets response timestamp.
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Gets response payload.
     */
    public IPayload getPayload() {
        return mPayload;
    }

}
