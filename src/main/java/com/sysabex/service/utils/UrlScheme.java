/*
 * A serializable value holding a URL, a title, a reload flag and a start-immediately flag;
 * fromJson builds one from a JSON object.
 */
package com.sysabex.service.utils;

import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlScheme implements Serializable
{
	private static final long serialVersionUID = -4511824838527574508L;
	
	private static final String URL = "url";
	private static final String TITLE = "title";
	private static final String RELOAD = "refresh";

	private String _url;
	private String _title;
	private boolean _needReload;
	private boolean _startImmediately;

    public UrlScheme(String url, String title, boolean needReload)
	{	
		// Start-immediately defaults to false; only the four-argument constructor or the setter
		// turns it on.
		this._startImmediately = false;
		
		this._url = url;
		this._title = title;
		this._needReload = needReload;
	}

    public UrlScheme(String url, String title, boolean needReload, boolean needStartImmediately)
    {
        this(url, title, needReload);
        this._startImmediately = needStartImmediately;
    }
	
	public boolean getNeedStartImmediately()
	{
		return _startImmediately;
	}

	public void setNeedStartImmediately(boolean needStartImmediately)
	{
		this._startImmediately = needStartImmediately;
	}	
	
	public boolean getNeedReload()
	{
		return _needReload;
	}
	
	public String getUrl()
	{
		return _url;
	}
	
	public String getTitle()
	{
		return _title;
	}
		
	public static UrlScheme fromJson(JSONObject object) throws JSONException
	{		
		String url = JSONSerializeHelper.getString(object, URL);
		String title = JSONSerializeHelper.getString(object, TITLE);
		// Reload is true only when the "refresh" value equals 1; 0, 2 or any other value gives
		// false.
		boolean needReload = JSONSerializeHelper.getInt(object, RELOAD) == 1;
		
		// Start-immediately is never read from JSON, so a parsed scheme always has it false.
		return new UrlScheme(url, title, needReload);
	}	
}
