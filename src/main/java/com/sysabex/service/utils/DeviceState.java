/*
 * Samples device conditions for reports: free RAM, battery level and charging, free space on the
 * data partition, the network name and whether location providers are on. It gathers them into a
 * DeviceEnvironment, using the UberService Android service as context, and also offers an emulator
 * check based on build properties.
 */
package com.sysabex.service.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.sysabex.common.models.DeviceEnvironment;
import com.sysabex.service.UberService;

import java.io.File;

public class DeviceState
{
	public enum LocationServiceStatus
	{
		Yes, No, UNKNOWN
	}

	public static DeviceEnvironment getDeviceState()
	{
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent intent = UberService.instance().getAndroidService().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// EXTRA_PLUGGED is 0 on battery and positive for any power source; the -1 default for a
		// missing extra counts as not charging.
		boolean isCharging = plugged > 0;

		DeviceEnvironment state = new DeviceEnvironment();
		state.setFreeRam(getAvailMemory(UberService.instance().getAndroidService()));
		// The raw level as reported, or 0 if absent; it is not scaled by EXTRA_SCALE.
		state.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
		state.setExternalPower(isCharging ? "Yes" : "No");
		state.setFreeSpace(getFreeDiscSpace());
		state.setNetwork(getConnectionName(UberService.instance().getAndroidService()));
		state.setLocation(locationServiceStatus(UberService.instance().getAndroidService()).toString());

		return state;
	}

	public static boolean isEmulator()
	{
		return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || Build.BRAND.equalsIgnoreCase("generic");
	}

	public static long getAvailMemory(Context context)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi.availMem;
	}

	public static String getConnectionName(Context context)
	{
		return Connectivity.connectionName(context);
	}

	public static long getFreeDiscSpace()
	{
		long freeSpace = 0;

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Casting before multiplying avoids int overflow: 2,000,000 blocks of 4096 bytes is
		// 8,192,000,000, above Integer.MAX_VALUE.
		freeSpace = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());

		return freeSpace;
	}

	public static LocationServiceStatus locationServiceStatus(Context context)
	{
		try
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			if (lm == null)
			{
				return LocationServiceStatus.UNKNOWN;
			}

			boolean gps_enabled = false;
			boolean network_enabled = false;

			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Yes only when both GPS and network providers are enabled; one alone gives No. Any
			// exception falls through to UNKNOWN.
			return gps_enabled && network_enabled ? LocationServiceStatus.Yes : LocationServiceStatus.No;
		}
		catch (Exception ex)
		{
		}

		return LocationServiceStatus.UNKNOWN;
	}
}
