/*
 * Detects device shakes from the accelerometer and reports them to one registered listener. start
 * registers the sensor listener and shows an alert when the accelerometer cannot be used; stop
 * unregisters it and drops the listener. dispose also discards the singleton, so the next
 * instance() builds a new one. Each sample's acceleration magnitude becomes a smoothed change
 * value, and onShake fires while it is above 12.
 */
package com.sysabex.service.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.sysabex.service.BuildConfig;
import com.sysabex.service.R;

import java.util.List;

public class ShakeIndicator
{
	private static final int SHAKE_THRESHOLD = 600;
	/**
	 * Set to null by dispose; instance() recreates it on the next call.
	 */
	private static ShakeIndicator INSTANCE = new ShakeIndicator();

	private boolean mIsRegisteredSensor = false;
	private SensorManager mSensorManager;
	/**
	 * Holds one listener at a time: registerListener replaces it, and stop or dispose clears it.
	 */
	private IShakeListener mCurrentSensorListener;

	private ShakeIndicator()
	{
	}

	public static ShakeIndicator instance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ShakeIndicator();
		}

		return INSTANCE;
	}

	public void registerListener(IShakeListener l)
	{
		mCurrentSensorListener = l;
	}

	public boolean getIsRegistered()
	{
		return mIsRegisteredSensor;
	}

	public void dispose()
	{
		if (mIsRegisteredSensor && mSensorManager != null)
		{
			mSensorManager.unregisterListener(_sensorListener);
		}

		mCurrentSensorListener = null;

		INSTANCE = null;
	}

	public void start(Context context)
	{
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mIsRegisteredSensor = false;

		try
		{
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
			{
				Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// Unregistering first means repeated start calls leave a single registration.
				mSensorManager.unregisterListener(_sensorListener);

				if (accelerometer != null)
				{
					mIsRegisteredSensor = mSensorManager.registerListener(_sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
		catch (Exception ex)
		{
			if (BuildConfig.DEBUG)
			{
				ex.printStackTrace();
			}
		}

		// Reached when there is no accelerometer feature or default sensor, when registration
		// fails, or when an exception was thrown.
		if (!mIsRegisteredSensor)
		{
			DialogUtils.showAlertDialog(context.getResources().getString(R.string.sensor_not_supported),
					context.getResources().getString(R.string.ok), null);
		}
	}
	
	public void stop(final Context context)
	{
		mCurrentSensorListener = null;

		mSensorManager =(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		try
		{
			List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			if (sensorList.size() > 0)
			{
				mSensorManager.unregisterListener(_sensorListener);
			}			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		mIsRegisteredSensor=false;
	}

	public interface IShakeListener
	{
		void onShake();
	}

	SensorEventListener _sensorListener = new SensorEventListener()
	{
		private float mAccel;
		private float mAccelCurrent;
		private float mAccelLast;
		private long _lastUpdate = 0;

		public void onSensorChanged(SensorEvent se)
		{
			long curTime = System.currentTimeMillis();

			if ((curTime - _lastUpdate) > 100)
			{
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];

				mAccelLast = mAccelCurrent;
				mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
				float delta = mAccelCurrent - mAccelLast;
				// A decaying sum of magnitude changes that keeps 90% of the previous value each
				// step. At rest the magnitude stays near 9.8, so deltas are near 0. A jump from
				// 9.8 to 23.0 gives a delta of 13.2; starting from an mAccel of 0 that gives 13.2,
				// above 12, so onShake fires.
				mAccel = mAccel * 0.9f + delta;

				if (mAccel > 12)
				{
					if (ShakeIndicator.this.mCurrentSensorListener != null)
					{
						ShakeIndicator.this.mCurrentSensorListener.onShake();
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			Log.i("SensorEventListener", "shake!!!");
		}
	};
}
