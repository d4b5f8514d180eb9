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
 * Implementation of widget with opady meteogram
 */
public class SkyICMopadWidget extends AppWidgetProvider {

    SkyICMDatabaseHandler db;
    private Bitmap opadBmp;

    /**
     * Redraws every instance of this widget, not only the ids passed in: the ids are looked up
     * again below and the argument is never read.
     */
    @Override
    public void onUpdate(@NonNull  Context context, @NonNull AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Database instance
        db = new SkyICMDatabaseHandler(context);

        // Starting database for the first time
        if (!String.valueOf(db.getRowCount()).equals("1") || String.valueOf(db.getRowCount()) == null) {
            // Seeds a default row whenever the row count is not exactly 1, including 0; the two
            // calls differ only in the seventh argument, "0" on API 23 and up, "1" below.
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "0", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");

            } else {
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
            }
        }



        // get thisWidget;
        ComponentName thisWidget = new ComponentName(context, SkyICMopadWidget.class);
        // here to get all the initial appWidgetIds
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w("serwis", "From Intent" + String.valueOf(allWidgetIds.length));
        Log.w("serwis", "Direct" + String.valueOf(allWidgetIds2.length));

        // Check all appWidgetId on the home screen and update
        for (int widgetId : allWidgetIds) {

            String root = context.getFilesDir().toString();
            opadBmp = BitmapFactory.decodeFile(root + "/meteoOpad.jpg");

            // Check if picture is available
            if (opadBmp == null) {

                // If not available load it
                Intent service = new Intent(context, SkyICMUpdateAllService.class);
                // startService returns before the service runs, so the decode below can still find
                // no file and this widget keeps its old view.
                context.startService(service);

            }


            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.activity_skyicm_widget_transparent);

            // Load the meteogram picture into the bitmap
            opadBmp = BitmapFactory.decodeFile(root + "/meteoOpad.jpg");
            // Picture still not downloaded, skip until the service has fetched it
            if (opadBmp == null) {
                continue;
            }
            // Make the bitmap mutable
            Bitmap mutableBitmap = opadBmp.copy(Bitmap.Config.ARGB_8888, true);

            // New canvas on the mutable bitmap
            Canvas mCanvas = new Canvas(mutableBitmap);

            // Settings of the line paint
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Set the right position of the line paint depending on meteoStart
            int diffBase = (int) ((System.currentTimeMillis() - 3600 * 1000 - Long.valueOf(db.getProps().get("meteoStart"))) / 3600);
            // Taking meteoStart in milliseconds, x grows about 5.64 px per hour from 50 at one
            // hour past meteoStart. Example: 5 h past meteoStart gives diffBase 14,400,000 / 3600
            // = 4000, then 4000 * 564 / 100000 = 22, so x = 72. The int product overflows past
            // diffBase 3,807,594.
            long diff = diffBase * 564 / 100000 + 50;
            // Anything below 62, including times before meteoStart, is pinned to 60.
            if (diff < 62) {
                diff = 60;
            }

            // The marker is line_widget stretched to the width of the line drawable and the full
            // meteogram height.
            Bitmap line = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.drawable.line_widget), BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.drawable.line).getWidth(), opadBmp.getHeight(), false);
            mCanvas.drawBitmap(line, diff, 0, paint);

            opadBmp = mutableBitmap;

            // Set mutableBitmap to the ImageView for future use
            remoteViews.setBitmap(R.id.imageWidget, "setImageBitmap", opadBmp);

            // Update intent for this widget class (not used further)
            Intent clickIntent = new Intent(context, SkyICMopadWidget.class);
            clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Clicking the widget starts the update service
            Intent service = new Intent(context,SkyICMUpdateAllService.class);
            // Request code 0 and an identical intent make every instance share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(context,0,service,0);


            remoteViews.setOnClickPendingIntent(R.id.showBtn, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }
    }


    /**
     * super.onReceive is not called, so this method alone dispatches; after any broadcast it
     * redraws all remaining instances.
     */
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent)
    {

        // A broadcast with no action throws here. DELETED comes per removed instance; the cancel
        // is sent only once no widget that shares the schedule remains.
        if ((intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) && !SkyICMScheduleReceiver.widgetsPlaced(context))
        {

            Intent cancelIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");

            intent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");


            context.sendBroadcast(cancelIntent);

        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ) {
            Intent startIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_START");

            startIntent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_START");

            context.sendBroadcast(startIntent);

        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), SkyICMopadWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // After the last instance is removed nothing is redrawn.
        if (appWidgetIds != null  && appWidgetIds.length>0)
        {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }

}
