/*
 * Tracks whether the device has a usable network and whether the web server answers, and tells
 * registered listeners about changes. initialize reads connectivity and registers a receiver that
 * re-reads it on each connectivity broadcast. Request code calls startServerChecker after server
 * failures. It flags the server disabled and starts a timer that probes the server every four
 * seconds until a probe gets a status other than 500 or 502. isNetworkConnected combines both: the
 * network is up and the server is not disabled.
 */
package com.sysabex.service.webapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sysabex.common.Device;
import com.sysabex.service.ISysabexService;
import com.sysabex.service.UberService;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.webapi.parameters.CheckAuthParameter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkStateChecker {
	
	private boolean isNetworkConnected = true;
	private boolean isReceiverRegistered = false;
	
	/**
	 * Set to true by startServerChecker and cleared only by a probe whose status is neither 500
	 * nor 502. It is volatile because the timer thread writes it and request threads read it.
	 */
	private volatile boolean isServerDisabled = false; // shows the state of the server
	
	public interface NetworkStateListener {
		public void onNetworkChanged(boolean value);
	}
	
	private static NetworkStateChecker sInstance;
	private static List<NetworkStateListener> sListeners = new CopyOnWriteArrayList<NetworkStateListener>();
	/**
	 * Non-null only while probing. It is read and replaced under the instance lock, so one timer
	 * runs at a time.
	 */
	private volatile Timer timer;
	
	private NetworkStateChecker() {
		
	}
	
	/**
	 * Notifies listeners only when the recomputed connectivity differs from the stored value, so
	 * repeated broadcasts for the same state are silent.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean result = checkConnection(context);
			if (result != isNetworkConnected) {
				isNetworkConnected = result;
				raiseConnectionChanged();
			}
		}
	};
	
	/**
	 * Reports false while the server is flagged disabled, even with the device online; RESTClient
	 * then refuses every request except auth.
	 */
	public boolean isNetworkConnected() {
		return isNetworkConnected && !isServerDisabled;
	}
	
	public boolean isServerDisabled() {
		return isServerDisabled;
	}
	
	/**
	 * Calling this again refreshes the value but registers the receiver only once, since the flag
	 * is set only after a successful registration.
	 */
	public void initialize(Context context) {
		isNetworkConnected = checkConnection(context);
		if (!isReceiverRegistered) {
			registerReceiver(context);
		}
	}
	
	private void registerReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(networkStateReceiver, filter);
			isReceiverRegistered = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void unregisterReceiver(Context context) {
		try {
			context.unregisterReceiver(networkStateReceiver);
			isReceiverRegistered = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void addNetworkStateListener(NetworkStateListener listener) {
		if (sListeners == null) {
			sListeners = new CopyOnWriteArrayList<NetworkStateListener>();
		}
		if (sListeners.indexOf(listener) >= 0) {
			return;
		}
		sListeners.add(listener);
	}
	
	public void removeNetworkStateListener(NetworkStateListener listener) {
		if (sListeners != null) {
			sListeners.remove(listener);
		}
	}
	
	private void raiseConnectionChanged() {
		if (sListeners != null) {
			// The list is copied on write, so a listener may be added or removed, from any thread or
			// from inside onNetworkChanged, while it is iterated.
			for (NetworkStateListener listener : sListeners) {
				if (listener != null) {
					listener.onNetworkChanged(isNetworkConnected());
				}
			}
		}
	}
	
	private boolean checkConnection(Context context) {
        boolean state = false;
        try {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        state = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return state;
	}
	
	public static NetworkStateChecker getInstance() {
		if (sInstance == null) {
			synchronized (NetworkStateChecker.class) {
				if (sInstance == null) {
					sInstance = new NetworkStateChecker();
				}
			}
		}
		return sInstance;
	}
	
	public synchronized void startServerChecker() {
		// Marked disabled at once, so sends are refused until a probe clears the flag; a running
		// timer then keeps polling.
		isServerDisabled = true;
		
		if (timer != null) {
			// timer is already started
			return;
		}
		
		timer = new Timer();
		// The first tick runs after 4000 ms, then every 4000 ms. Once a probe clears the flag, the
		// tick cancels and drops the timer under the same lock, so a later call can start a fresh
		// one.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkServerState();
				synchronized (NetworkStateChecker.this) {
					if (!isServerDisabled) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				}
			}
		},  4000, 4000);
	}
	
	/**
	 * Posts a check-auth request with the stored access token, or with the API key, device token
	 * and app id when there is no token. A 500 or 502 keeps the server disabled and any other
	 * status clears it. A thrown exception leaves the flag unchanged, so polling continues.
	 */
	private void checkServerState() {
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			
			ISysabexService service = UberService.instance(); 
			// Returning here skips the listener notification at the end and leaves the flag as it
			// was.
			if (service == null) { // can't work in this case
				return;
			}
			
			String accessToken = null;
			CheckAuthParameter parameter = null;
			if ( service != null && StorageManager.getInstance().getStorage(service.getAppInfo().getAppId()) != null) {
				accessToken = StorageManager.getInstance().getStorage(service.getAppInfo().getAppId()).getAccessToken();
			}
			
			if (TextUtils.isEmpty(accessToken)) {
				String apiKey = service.getAppInfo().getApiKey();
				String udId = Device.getInstance(UberService.instance().getAndroidService()).getDeviceToken();
				String appId = service.getAppInfo().getAppId();
				parameter = new CheckAuthParameter(apiKey, udId, appId);
			} else {
				parameter = new CheckAuthParameter(accessToken);
			}
			
			String url = RESTClient.getServerURL();
			String requestUrl = Uri.withAppendedPath(Uri.parse(url), parameter.getQueryString()).toString();
			HttpUriRequest request = ServerConnector.getRequest(ConnectionUtils.METHOD_POST, requestUrl, parameter.getData());
			
			HttpResponse httpResponse = httpClient.execute(request);
			int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
			isServerDisabled = (httpStatusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || httpStatusCode == HttpStatus.SC_BAD_GATEWAY);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Runs after every completed probe, even when nothing changed, so listeners may be told
		// the same value repeatedly.
		raiseConnectionChanged();
	}
}
