package com.sysabex.service.webapi;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.Crash;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LogData;
import com.sysabex.service.webapi.components.UIUpdateListener;

import java.util.List;

/**
 * Web API operations. webAuth uses the API key and app id; every call except webCheckAuth and
 * destroy passes the app id.
 */
public interface WebAPIv2Listener {
	public void webAuth(String apiKey, String appId, UIUpdateListener listener);

	public void webResume(String appId, UIUpdateListener listener);

	public void webSuspend(String appId, UIUpdateListener listener);

	public void webPostLogs(String appId, List<LogData> logs);

	/**
	 * The caller says for each issue post whether it is a draft.
	 */
	public void webPostIssue(String appId, Issue issue, ExtraDataMap extraData, boolean isDraft);

	public void webPostCrash(String appId, Crash crash);

	public void webIdle(String appId);

	public void webUnIdle(String appId);

	public void webCheckAuth();

	public void destroy();
}
