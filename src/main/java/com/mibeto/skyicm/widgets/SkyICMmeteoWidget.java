/*
 * Shows the cached meteo.jpg image on each placed instance of this provider, with the city and
 * last-update time read from the properties database. onReceive sends the shared UPDATE_SCHD start
 * or cancel broadcast on enable and removal events, then runs onUpdate for every current instance.
 * For each instance, onUpdate starts SkyICMUpdateAllService when the image is missing and seeds
 * the default database row if needed. It then formats the update time, picks the layout from
 * widgetNoBar, and wires the refresh button to the update service and the settings button to the
 * SkyICM activity.
 */
package com.mibeto.skyicm.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RemoteViews;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.services.SkyICMScheduleReceiver;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class SkyICMmeteoWidget extends AppWidgetProvider {


    /**
     * Overwritten by each decode inside the loop; it carries nothing between instances or calls.
     */
    private Bitmap meteoBmp;



    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        ComponentName thisWidget = new ComponentName(context, SkyICMmeteoWidget.class);
        // Ids come from the manager, not from the parameter, so every placed instance is redrawn
        // whatever the caller passed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w("serwis", "From Intent" + String.valueOf(allWidgetIds.length));
        Log.w("serwis", "Direct" + String.valueOf(allWidgetIds2.length));

        for (int widgetId : allWidgetIds) {

            String root = context.getFilesDir().toString();
            // A missing or undecodable file starts the shared update service, and the loop still
            // builds this instance's view.
            meteoBmp = BitmapFactory.decodeFile(root + "/meteo.jpg");
            if (meteoBmp == null) {
                Intent service = new Intent(context, SkyICMUpdateAllService.class);
                context.startService(service);
                Log.i("UPDATE", "serwis");


            }

            RemoteViews remoteViews;
            SkyICMDatabaseHandler db = new SkyICMDatabaseHandler(context);

            // Any row count other than 1 seeds the default row before the lastupdate and city
            // reads below. The seventh argument depends on whether the device runs API level M
            // (23) or later.
            if(!String.valueOf(db.getRowCount()).equals("1") || String.valueOf(db.getRowCount()) == null) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "0", "52122121", "2","1","0" , "0", "no", "123456", "0", "406", "250");
                } else {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
                }
            }
            // parseLong throws NumberFormatException if the stored lastupdate is not a decimal
            // integer.
            long lastUpdate = Long.parseLong(db.getProps().get("lastupdate"));
            String cityText = db.getProps().get("city").toString();
            String lastUpStr;
            // Values under this fixed constant show a placeholder. Later ones show the local time
            // zero-padded, so 14:07 stays 14:07 and 9:05 becomes 09:05.
            if (lastUpdate < 1407458441792L) {
                lastUpStr = context.getString(R.string.aktualizacja) + "\n    --:--";
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(lastUpdate);
                Date date = cal.getTime();
                int mHour = date.getHours();
                int mMinute = date.getMinutes();
                lastUpStr = context.getString(R.string.aktualizacja) + " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
            }


            // A widgetNoBar value of "1" picks the layout without the bar. Anything else uses the
            // standard layout.
            if (db.getProps().get("widgetNoBar").equals("1")) {
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_meteo_nobar);
            }else {

                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_meteo);
            }
            // Decoded again after the service request. The view is pushed even when this decode
            // returns null.
            meteoBmp = BitmapFactory.decodeFile(root + "/meteo.jpg");
            remoteViews.setBitmap(R.id.imageWidget, "setImageBitmap", meteoBmp);
            remoteViews.setTextViewText(R.id.lastUpWidget, lastUpStr);
            remoteViews.setTextViewText(R.id.widgetCity, cityText);


            Intent clickIntent = new Intent(context, SkyICMmeteoWidget.class);
            clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            Intent service = new Intent(context, SkyICMUpdateAllService.class);
            Intent skyICM = new Intent(context, SkyICM.class);

            // Request code 0 and no flags for every instance, so all refresh and settings buttons
            // share the same two targets.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    service, 0);
            PendingIntent pendingIntentSkyICM = PendingIntent.getActivity(context, 0,
                    skyICM, 0);
            remoteViews.setOnClickPendingIntent(R.id.showBtn, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widgetSettings, pendingIntentSkyICM);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // The band widgets send the same UPDATE_SCHD actions. The schedule they all rely on is
        // cancelled only once none of them is left.
        if((intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) && !SkyICMScheduleReceiver.widgetsPlaced(context)){
            Intent cancelIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            intent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            context.sendBroadcast(cancelIntent);
        }
        // ENABLED arrives when the first instance of this provider is placed, and it starts the
        // shared schedule.
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)){
            Intent startIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            startIntent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            context.sendBroadcast(startIntent);
        }
        // Every broadcast, whatever its action, ends with a redraw of the instances still placed.
        // After the last one is removed, the id list is empty and nothing is redrawn.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), SkyICMmeteoWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }
}
