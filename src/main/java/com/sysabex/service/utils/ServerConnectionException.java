/*
 * Checked exception carrying only an int response code, read through getResponseCode.
 */
package com.sysabex.service.utils;

public class ServerConnectionException extends Exception
{
	private int mResponseCode;

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public ServerConnectionException(int code)
	{
		mResponseCode = code;
	}
}
