/*
 * Runs repeating callbacks on a shared scheduled pool, one schedule per listener. Each listener's
 * future is kept in a map so it can be cancelled alone or with all the others. The pool is created
 * on the first start and discarded by stopAll.
 */
package com.sysabex.service.utils;

import com.sysabex.common.tools.Log;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UberTimer
{
    private static final String TAG = UberTimer.class.getSimpleName();

	private static UberTimer mInstance = new UberTimer();
	private HashMap<ITimerListener, ScheduledFuture<?>> mMap = new HashMap<ITimerListener, ScheduledFuture<?>>();
	private ScheduledExecutorService mScheduler;
	  
	private UberTimer()
	{
	}
	
	public static UberTimer instance()
	{
		return UberTimer.mInstance;
	}	
	
	public void stopAll()
	{	
		if (mMap != null)
		{
			mMap.clear();
		}
		
		if (mScheduler != null)
		{
			// After shutdown, periodic tasks do not run again, and the next startSchedule creates
			// a new pool.
			mScheduler.shutdown();
			mScheduler = null;
		}				
	}
				
	public void stopSchedule(ITimerListener listener)
	{
		if ((mScheduler == null) || (listener == null) || (mMap == null) || (!mMap.containsKey(listener)))
		{
			return;
		}

        ScheduledFuture<?> future = mMap.remove(listener);
        // Passing false lets a tick that is already running finish instead of interrupting it.
        boolean result = future.cancel(false);

        Log.i(TAG, "stopSchedule::result: " + result);
	}

	public void startSchedule(int timeoutMs, final ITimerListener listener)
	{
		// A listener already in the map is ignored, so one listener never gets two schedules.
		if ((listener == null) || (mMap.containsKey(listener)))
		{
			return;
		}

		if (mScheduler == null)
		{
			mScheduler = Executors.newScheduledThreadPool(2);
		}	
		
		// Fixed delay: the first tick comes after timeoutMs, and each later one timeoutMs after
		// the previous tick ends. Ticks run on pool threads.
		ScheduledFuture<?> result = mScheduler.scheduleWithFixedDelay(new Runnable() 
		{	           
	        @Override
			public void run()
	        {
	        	listener.tick();	        	           
	        }
	      }, timeoutMs, timeoutMs, TimeUnit.MILLISECONDS);
		
		mMap.put(listener, result);
	}

	
	public static interface ITimerListener
	{
		void tick();
	}	
}
