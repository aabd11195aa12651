/*
 * Runs on each alarm broadcast. It works out the next 11:00 AM in local time and replaces any
 * earlier daily broadcast to CheckUpdateReceiver with one that starts at that time.
 */
package com.sysabex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Re-arms a repeating alarm that broadcasts to CheckUpdateReceiver once a day, starting from the
 * computed calendar time.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(getClass().getSimpleName(), "Received alarm for update hub");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent checkUpdateIntent = new Intent(context, CheckUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, checkUpdateIntent, 0);

        // schedule the daily check for the next 11 AM
        Calendar calendar = Calendar.getInstance();
        // HOUR is the 12-hour field, so it is set together with AM_PM to mean 11 AM. Seconds and
        // milliseconds keep their current values.
        calendar.set(Calendar.HOUR, 11);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        // For example, at 14:30 the computed 11:00 today is already past, so the check moves to
        // 11:00 tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        long timeMillis = calendar.getTimeInMillis();

        alarmMgr.cancel(pIntent);
        // RTC does not wake the device, and an inexact repeat lets the system shift the delivery
        // time.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, timeMillis, AlarmManager.INTERVAL_DAY, pIntent);
    }
}
