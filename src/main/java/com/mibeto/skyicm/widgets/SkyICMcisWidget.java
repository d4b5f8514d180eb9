/*
 * Redraws every placed instance of this provider from the cached image meteoCis.jpg in the app's
 * files directory. It draws a vertical marker bitmap over the image, and the marker's horizontal
 * position grows with the time since the stored meteoStart value. onReceive handles each broadcast
 * first: it sends the shared schedule start or cancel broadcast for enable and removal events,
 * then calls onUpdate for all current instances. onUpdate makes sure the properties database holds
 * its default row, starts SkyICMUpdateAllService when the image is missing, and wires the refresh
 * button to that same service.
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
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RemoteViews;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.services.SkyICMScheduleReceiver;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;

/**
 * Implementation of App Widget functionality.
 */

public class SkyICMcisWidget extends AppWidgetProvider {
    /**
     * Overwritten by every decode and copy inside the loop, so it carries nothing from one
     * instance or call to the next.
     */
    private Bitmap cisBmp;
    /**
     * Created anew on each onUpdate and read again inside the loop for the meteoStart value.
     */
    SkyICMDatabaseHandler db;

    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        db = new SkyICMDatabaseHandler(context);
        // Any row count other than 1 seeds the default row. The two calls differ only in the
        // seventh argument, which depends on whether the device runs API level M (23) or later.
        if(!String.valueOf(db.getRowCount()).equals("1") || String.valueOf(db.getRowCount()) == null) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "0", "52122121", "2","1","0" , "0", "no", "123456", "0", "406", "250");
            } else {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
            }
        }
        ComponentName thisWidget = new ComponentName(context, SkyICMcisWidget.class);
        // Ids come from the manager, not from the appWidgetIds parameter, so every placed instance
        // is redrawn whatever ids the caller passed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w("serwis", "From Intent" + String.valueOf(allWidgetIds.length));
        Log.w("serwis", "Direct" + String.valueOf(allWidgetIds2.length));

        for (int widgetId : allWidgetIds) {

            String root = context.getFilesDir().toString();
            // A missing or undecodable file starts the update service, and the loop goes on.
            cisBmp = BitmapFactory.decodeFile(root + "/meteoCis.jpg");
            if (cisBmp == null) {
                Intent service = new Intent(context, SkyICMUpdateAllService.class);
                context.startService(service);



            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.activity_skyicm_widget_transparent);

            // Decoded again after the service request. If it still fails, this instance gets no
            // updateAppWidget call and keeps its previous view.
            cisBmp = BitmapFactory.decodeFile(root + "/meteoCis.jpg");
            if (cisBmp == null) {
                continue;
            }

            // Decoded bitmaps are immutable by default and Canvas needs a mutable target, so the
            // marker is drawn onto an ARGB_8888 copy.
            Bitmap mutableBitmap = cisBmp.copy(Bitmap.Config.ARGB_8888, true);

            Canvas mCanvas = new Canvas(mutableBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // The elapsed time minus one hour is divided by 3600. For example, 36,000,000 elapsed
            // units beyond the hour gives diffBase 10000. That yields 564*10000/100000 + 50 = 56 +
            // 50 = 106 pixels. The product is int arithmetic, so it stays exact only while
            // diffBase is below about 3,807,000.
            int diffBase = (int) ((System.currentTimeMillis() - 1000*60*60 - Long.valueOf(db.getProps().get("meteoStart"))) / 3600);
            long diff = (564*diffBase)/100000 + 50;
            // Results from 50 up to 61 are raised to 60, so the marker is never drawn left of x =
            // 60. With zero elapsed time, diff is 50 and becomes 60.
            if(diff <62) diff = 60;

            // The marker image is stretched to the chart's full height, keeps the width of
            // R.drawable.line, and is drawn at x = diff, y = 0 without filtering.
            Bitmap line = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                            R.drawable.line_widget),
                    BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                            R.drawable.line).getWidth(),
                    cisBmp.getHeight(), false);
            mCanvas.drawBitmap(line, diff, 0, paint);
            cisBmp = mutableBitmap;
            remoteViews.setBitmap(R.id.imageWidget, "setImageBitmap", cisBmp);

            Intent clickIntent = new Intent(context, SkyICMcisWidget.class);
            clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            Intent service = new Intent(context, SkyICMUpdateAllService.class);

            // Every instance uses request code 0 and no flags, so each refresh button starts the
            // same update service.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    service, 0);
            remoteViews.setOnClickPendingIntent(R.id.showBtn, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // The band widgets and SkyICMmeteoWidget send the same actions and share one schedule, so
        // the cancel goes out only once none of them is left.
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
        // Whatever the action, every broadcast ends with a redraw of all instances still placed.
        // After the last instance is removed, the id list is empty and nothing is redrawn.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), SkyICMcisWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }
}
