/*
 * Shows a meteogram image with a marker for the current time in every placed instance of this
 * widget. onUpdate first adds a default settings row to the database when needed. It then reads
 * meteoZachm.jpg from the app's files directory, starts SkyICMUpdateAllService when that file
 * cannot be decoded, and draws a line bitmap onto a copy of the image at an x offset taken from
 * the stored meteoStart value. onReceive sends schedule start or cancel broadcasts for lifecycle
 * events, then redraws every instance by calling onUpdate.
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
import android.os.Build;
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
public class SkyICMzachmWidget extends AppWidgetProvider {

    /**
     * Replaced with a new handler at the start of each onUpdate, so it is only set after onUpdate
     * has run at least once.
     */
    SkyICMDatabaseHandler db;
    private Bitmap zachmBmp;

    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        db = new SkyICMDatabaseHandler(context);
        // Seed default properties when the database holds no single settings row
        if(!String.valueOf(db.getRowCount()).equals("1") || String.valueOf(db.getRowCount()) == null) {


            // Get current API level
            int currentapiVersion = Build.VERSION.SDK_INT;

            if(currentapiVersion >= Build.VERSION_CODES.M) {

                // The two addProps calls differ only in their seventh argument: "0" here on API 23
                // and above, "1" below.
                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "0", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");

            } else {

                db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
            }

        }


        ComponentName thisWidget = new ComponentName(context, SkyICMzachmWidget.class);
        // Get all ids
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w("serwis", "From Intent" + String.valueOf(allWidgetIds.length));
        Log.w("serwis", "Direct" + String.valueOf(allWidgetIds2.length));
        for (int widgetId : allWidgetIds) {

            String root = context.getFilesDir().toString();
            // This first decode only decides whether to ask the service for data; the result is
            // replaced by the decode below.
            zachmBmp = BitmapFactory.decodeFile(root+"/meteoZachm.jpg");

            if(zachmBmp == null) {

                Intent service = new Intent(context,
                        SkyICMUpdateAllService.class);
                context.startService(service);


            }

            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.activity_skyicm_widget_transparent);

            // Decoded again so the widget can use the file if it now exists; if it is still
            // unreadable, this widget is skipped and keeps its old view.
            zachmBmp = BitmapFactory.decodeFile(root+"/meteoZachm.jpg");
            if (zachmBmp == null) {
                continue;
            }

            // Decoded bitmaps can be immutable and a Canvas needs a mutable one, so the marker is
            // drawn on an ARGB_8888 copy.
            Bitmap mutableBitmap = zachmBmp.copy(Bitmap.Config.ARGB_8888, true);
            Canvas mCanvas = new Canvas(mutableBitmap );


            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Horizontal position of the current-time marker on the meteogram
            int diffBase = (int) ((System.currentTimeMillis()-3600000 - Long.valueOf(db.getProps().get("meteoStart"))) / 3600) ;
            // Integer arithmetic throughout: if now minus one hour minus meteoStart is 32,400,000,
            // diffBase is 9000 and diff is 50 + 5,076,000 / 100,000 = 50 + 50 = 100.
            long diff = 50+ diffBase * 564 / 100000;

            // Keeps the marker at x 60 or further right; values from 50 to 61, such as the 50 that
            // diffBase 0 gives, all become 60.
            diff = (diff < 62) ? 60 : diff;

            // Stretches line_widget to the width of the line drawable and the full height of the
            // meteogram, without filtering.
            Bitmap linia =  Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.line_widget), BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.line).getWidth(), zachmBmp.getHeight(), false);
            mCanvas.drawBitmap(linia , diff , 0 , paint);


            zachmBmp = mutableBitmap;

            remoteViews.setBitmap(R.id.imageWidget, "setImageBitmap", zachmBmp);


            Intent intent = new Intent(context, SkyICMzachmWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);


            Intent service = new Intent(context,
                    SkyICMUpdateAllService.class);
            // Tapping showBtn in any instance starts the update service through this same
            // request-code-0 PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, service, 0);


            // Register an onClickListener
            remoteViews.setOnClickPendingIntent(R.id.showBtn, pendingIntent);


            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }


    @Override
   public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if((intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) && !SkyICMScheduleReceiver.widgetsPlaced(context)) {

            // The cancel broadcast goes out only when SkyICMScheduleReceiver.widgetsPlaced reports
            // false.
            Intent cancelIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            intent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            context.sendBroadcast(cancelIntent);

        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {

            Intent startIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            startIntent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            context.sendBroadcast(startIntent);

        }

        // The base AppWidgetProvider.onReceive is never called, so this explicit call is the only
        // way onUpdate runs; it fires for every broadcast, lifecycle ones included.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisAppWidget = new ComponentName(context.getApplicationContext(), SkyICMzachmWidget.class);
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {

            onUpdate(context, appWidgetManager, appWidgetIds);

        }
    }




}
