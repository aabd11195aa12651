/*
 * Derives a short label for the active network from ConnectivityManager. The checks run in order:
 * not connected, WiFi, mobile, anything else.
 */
package com.sysabex.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Readable name of the active network, for the device state sent with reports.
 */
public final class Connectivity
{
	/**
	 * "WiFi", "Mobile" with its subtype (for example "Mobile LTE"), another network's type name,
	 * or "None" when nothing is connected.
	 */
	public static String connectionName(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like no network and gives "None".
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

		if (info == null || !info.isConnected())
		{
			return "None";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return "WiFi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			return "Mobile " + info.getSubtypeName();
		}
		// Any other type, such as Ethernet, returns the system's type name unchanged.
		return info.getTypeName();
	}

	private Connectivity()
	{ }
}
