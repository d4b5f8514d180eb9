/*
 * Starts or cancels the repeating alarm that broadcasts to SkyICMStartServiceReceiver, with its
 * interval in hours taken from the stored updateFreq property. It also offers widgetsPlaced, which
 * checks whether any of the listed widget types has an instance placed. Start and cancel both
 * rebuild the same PendingIntent, so a cancel matches the alarm an earlier start created.
 */
package com.mibeto.skyicm.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.widgets.SkyICMcisWidget;
import com.mibeto.skyicm.widgets.SkyICMmeteoWidget;
import com.mibeto.skyicm.widgets.SkyICMmultiWidget;
import com.mibeto.skyicm.widgets.SkyICMopadWidget;
import com.mibeto.skyicm.widgets.SkyICMtempWidget;
import com.mibeto.skyicm.widgets.SkyICMwiatrWidget;
import com.mibeto.skyicm.widgets.SkyICMzachmWidget;

import java.util.Calendar;

public class SkyICMScheduleReceiver extends BroadcastReceiver
{
    private static long REPEAT_TIME = 1000*60*60;
    SkyICMDatabaseHandler db;
    // The widgets that share this schedule.
    private static final Class<?>[] WIDGETS = {SkyICMmeteoWidget.class, SkyICMmultiWidget.class, SkyICMtempWidget.class,
            SkyICMopadWidget.class, SkyICMcisWidget.class, SkyICMwiatrWidget.class, SkyICMzachmWidget.class};

    /** Whether any widget that shares this schedule is still on the home screen. */
    public static boolean widgetsPlaced(@NonNull Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Checks each widget class in turn and stops at the first one with placed instances, so
        // the result is false only when every class reports zero ids.
        for (Class<?> widget : WIDGETS) {
            if (manager.getAppWidgetIds(new ComponentName(context, widget)).length > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent)
    {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SkyICMStartServiceReceiver.class);
        // Request code 0 and the same target class make this PendingIntent equal to the one built
        // on an earlier start, which lets cancel find that alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        db = new SkyICMDatabaseHandler(context);
        // interval is the configured number of hours
        REPEAT_TIME = 1000L*60*60 * Long.parseLong(db.getProps().get("updateFreq"));

        // Actions other than the start and cancel strings fall through with no alarm change.
        if(intent.getAction().equals("android.appwidget.action.SKYICM_UPDATE_SCHD_START"))
        {
            cal.add(Calendar.SECOND, 30);
            // The first firing comes about 30 seconds later. With updateFreq "2" the interval is
            // 7,200,000 ms, and the system may batch or delay each firing.
            service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
        }

        else if(intent.getAction().equals("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL"))
        {
            // This removes the repeating alarm because the PendingIntent matches the one
            // registered by the start branch.
            service.cancel(pending);
        }
    }
}
