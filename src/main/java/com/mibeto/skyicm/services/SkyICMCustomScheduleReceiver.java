/*
 * Starts or cancels a repeating wake-up alarm, depending on the incoming action. The alarm
 * broadcasts to SkyICMStartCustomServiceReceiver, and its interval in hours is read from the
 * stored updateFreq property on every broadcast.
 */
package com.mibeto.skyicm.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

import java.util.Calendar;

public class SkyICMCustomScheduleReceiver extends BroadcastReceiver
{

    private static long REPEAT_TIME = 1000*60*60;
    SkyICMDatabaseHandler db;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent)
    {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SkyICMStartCustomServiceReceiver.class);
        // Request code 0 with the same explicit target lets the start and cancel branches build an
        // equal PendingIntent, so cancel removes the alarm set earlier.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        db = new SkyICMDatabaseHandler(context);
        // interval is the configured number of hours
        REPEAT_TIME = 1000L*60*60 * Long.parseLong(db.getProps().get("updateFreq"));

        // Any action other than the two handled here leaves the alarm unchanged.
        if(intent.getAction().equals("android.appwidget.action.SKYICM_CUSTOM_SCHD_START"))
        {
            cal.add(Calendar.SECOND, 30);
            // The first firing is about 30 seconds from now. With updateFreq "3" the interval is
            // 10,800,000 ms, and inexact repeating lets the system shift each firing.
            service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
        }

        else if(intent.getAction().equals("android.appwidget.action.SKYICM_CUSTOM_SCHD_CANCEL"))
        {
            service.cancel(pending);
        }

    }
}
