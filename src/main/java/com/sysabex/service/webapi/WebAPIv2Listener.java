package com.sysabex.service.webapi;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.Crash;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LogData;
import com.sysabex.service.webapi.components.UIUpdateListener;

import java.util.List;

/**
 * Web API operations. webAuth uses the API key and device id; every call except webCheckAuth and
 * destroy passes an access token.
 */
public interface WebAPIv2Listener {
	public void webAuth(String apiKey, String udId, UIUpdateListener listener);

	public void webResume(String accessToken, UIUpdateListener listener);

	public void webSuspend(String accessToken, UIUpdateListener listener);

	public void webPostLogs(String accessToken, List<LogData> logs);

	/**
	 * The caller supplies network availability for each issue post.
	 */
	public void webPostIssue(String accessToken, Issue issue, ExtraDataMap extraData, boolean networkAvailable);

	public void webPostCrash(String accessToken, Crash crash);

	public void webIdle(String accessToken);

	public void webUnIdle(String accessToken);

	public void webCheckAuth();

	public void destroy();
}
