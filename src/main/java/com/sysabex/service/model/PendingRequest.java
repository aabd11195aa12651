/*
 * Serializable pair of a request's parameters and an integer web method code, both kept exactly as
 * passed in.
 */
package com.sysabex.service.model;

import com.sysabex.service.webapi.components.RequestParameter;

import java.io.Serializable;

public class PendingRequest implements Serializable {

	private RequestParameter mRequestParameters;
	private int mWebMethod;

	public RequestParameter getRequestParameters() {
		return mRequestParameters;
	}

	public int getWebMethod() {
		return mWebMethod;
	}

	/**
	 * Neither argument is checked, so a null parameter object is stored as is.
	 */
	public PendingRequest(RequestParameter parameters, int method) {
		this.mRequestParameters = parameters;
		this.mWebMethod = method;
	}
}
