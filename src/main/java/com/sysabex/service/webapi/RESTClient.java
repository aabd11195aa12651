/*
 * Sends the app's web API calls to the configured server, each on its own background thread, and
 * delivers a Response to the caller's IWebListener. The per-operation helpers only build a
 * RequestParameter and hand it to sendRequest. Requests other than auth are refused while the
 * device is offline, lacks a real device id, or has the server flagged disabled by
 * NetworkStateChecker. Failures while sending start that checker, so later requests are refused
 * until the server answers again.
 */
package com.sysabex.service.webapi;

import android.net.Uri;
import android.util.Log;

import com.sysabex.common.models.LogData;
import com.sysabex.common.settings.Config;
import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.service.ISysabexService;
import com.sysabex.service.UberService;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.utils.ServerConnectionException;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.RequestParameter;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.PostLogsParameter;
import com.sysabex.service.webapi.parameters.RequirementParameter;
import com.sysabex.service.webapi.parameters.RequirementsParameter;
import com.sysabex.service.webapi.parameters.SetRequirementStatusParameter;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpStatus;

public class RESTClient {
	private static final String TAG = "UtServiceWebClient";
	private static final String INTERNET_ERROR_MESSAGE = "Unable to invoke this action, there is no internet connection.";
	private static final String SERVER_ERROR_MESSAGE = "Sorry, Sysabex server currently is unavailable.";
	
	public static final int INTERNET_ERROR_CODE = -1;
	public static final int ISSUE_CACHED_CODE = -3;
	public static final int SERVER_ERROR_CODE = -4; 
	
	public static String getServerURL() {
		return Config.serverUrl();
	}
	
	/**
	 * With a stored sdk_version of 1.2 this yields Sysabex-android-sdk-1.2; ServerConnector sends
	 * it as the User-Agent of every request.
	 */
	public static String getUserAgent() {
		return String.format("Sysabex-android-sdk-%s", PreferenceCache.getInstance().getString(UberService.instance().getAndroidService(), "sdk_version"));
	}
	
	public static void checkHubVersion(RequestParameter parameter, IWebListener listener) {
		sendRequest(parameter, ConnectionUtils.METHOD_POST, listener);
	}
	
	public static void requirements(String accessToken, int page, TestStatus status, IWebListener listener ) {
		RequestParameter parameter = new RequirementsParameter(accessToken, page, status.getId());
		sendRequest(parameter, ConnectionUtils.METHOD_POST, listener);
	}
	
	public static void requirement(String accessToken, Long rid, IWebListener listener) {
		RequestParameter parameter = new RequirementParameter(accessToken, rid);
		sendRequest(parameter, ConnectionUtils.METHOD_POST, listener);
	}
	
	public static void setRequirementStatus(String accessToken, Long rid, int status, IWebListener listener) {
		RequestParameter parameter = new SetRequirementStatusParameter(accessToken, rid, status);
		sendRequest(parameter, ConnectionUtils.METHOD_POST, listener);
	}
	
	public static void postLogs(String accessToken, List<LogData> logs, IWebListener listener) {
		RequestParameter parameter = new PostLogsParameter(accessToken, logs);
		sendRequest(parameter, ConnectionUtils.METHOD_POST, listener);
	}
	
	/**
	 * A refused request is answered synchronously on the calling thread; otherwise the listener is
	 * called on the new worker thread, so callers cannot rely on either thread.
	 */
	public static void sendRequest(final RequestParameter parameter, final int method, final IWebListener listener) {
		if (!canSendRequest() && !parameter.getMethod().equals("auth")) {
			Response response = Response.getResponse(INTERNET_ERROR_CODE, INTERNET_ERROR_MESSAGE);
			raiseResponse(response, listener);
			return;
		}
		// The parameter's query string is appended as a path to the server URL taken from Config.
		final Uri queryUrl = Uri.withAppendedPath(Uri.parse(getServerURL()), parameter.getQueryString()); 
		
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("sendRequest(..)\n");
		logBuilder.append(String.format("method: %s\n", parameter.getMethod()));
		final String httpBody = parameter.getData();
		logBuilder.append(String.format("body: %s\n", httpBody));
		Log.i(TAG, logBuilder.toString());
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				Response response = null;
				try {
					String jsonResponse = ServerConnector.makeRequest(queryUrl.toString(),
							httpBody,
							method);
					response = parameter.getResponse(jsonResponse);
					Log.i(TAG, "Method: " + parameter.getMethod() + " Response: " + jsonResponse);
					
					// A parsed server-error response still reaches the listener, but the checker
					// is started so that following non-auth requests are refused.
					if (response.getResponseCode() == Response.RESPONSE_SERVER_ERROR) {
						NetworkStateChecker.getInstance().startServerChecker();
					}
				} catch (ServerConnectionException ex) {
					// Any non-200 status lands here. Only 500 and 502 start the checker, and every
					// status is reported to the listener as a connection error.
					if (ex.getResponseCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR ||
							ex.getResponseCode() == HttpStatus.SC_BAD_GATEWAY) {
						NetworkStateChecker.getInstance().startServerChecker();
					}
					response = Response.getResponse(INTERNET_ERROR_CODE, INTERNET_ERROR_MESSAGE);
				} catch (Exception ex) {
					// The checker sets the disabled flag at once, so the test below usually holds
					// and most exceptions become a server error; an unknown host is still reported
					// as no internet.
					NetworkStateChecker.getInstance().startServerChecker();
					if (NetworkStateChecker.getInstance().isServerDisabled() && 
							!(ex instanceof UnknownHostException)) {
						response = Response.getResponse(SERVER_ERROR_CODE, SERVER_ERROR_MESSAGE);
					} else {
						response = Response.getResponse(INTERNET_ERROR_CODE, INTERNET_ERROR_MESSAGE);
					}
				}
				raiseResponse(response, listener);
			}
		});
		thread.start();
	}
	
	/**
	 * True only with a running service, a real device id, and NetworkStateChecker reporting both
	 * the network and the server as usable.
	 */
	private static boolean canSendRequest() {
		ISysabexService service = UberService.instance();
		return (   service != null && 
				   DeviceInfo.hasRealUDID(service.getAndroidService()) && 
				   NetworkStateChecker.getInstance().isNetworkConnected());
	}
	
	/**
	 * Listener exceptions are caught so they cannot end the worker thread; a null listener or
	 * response is dropped.
	 */
	private static void raiseResponse(final Response response, final IWebListener listener) {
		if (listener == null || response == null) {
			return;
		}
		
		try {
			listener.onResponse(response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
