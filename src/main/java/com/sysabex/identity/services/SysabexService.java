/*
 * Owns one DefaultSysabexService hub per service instance: onCreate makes and starts it, onBind
 * hands out its binder, and onDestroy ends it. While the service lives, a broadcast receiver
 * forwards clock and time zone changes to the hub.
 */
package com.sysabex.identity.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.sysabex.common.service.IHubService;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.UberService;

/**
 * The hub's Android Service, the component the SDK binds to. It hands its life cycle to the hub
 * and tells it when the device time or time zone changes.
 */
public class SysabexService extends Service {

    private IHubService mHub;

    /**
     * Reads mHub when a broadcast arrives. It is registered only after mHub is set and started, so
     * it never sees a null hub.
     */
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHub.notifyTimeChanged();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHub = new DefaultSysabexService();
        mHub.start(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeChangedReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mHub.getBinder();
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so that no time change reaches the hub while or after it is torn
        // down.
        unregisterReceiver(mTimeChangedReceiver);
        // A logout has terminated the hub already.
        if (UberService.instance() == mHub) {
            mHub.terminate();
        }
        mHub.destroy();
        super.onDestroy();
    }
}
