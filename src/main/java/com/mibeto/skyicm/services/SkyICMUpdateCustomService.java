/*
 * Reuses the update-all service's db field, loadBitmap, icmStringBuild and SaveImageNew, replacing
 * only the intent handling, so it ignores intent extras and reads rowCustom and colCustom written
 * by SkyICM.cityCheckerCustom.
 */
package com.mibeto.skyicm.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

/**
 * Downloads the 60-hour meteogram of the custom widget's city (rowCustom, colCustom) as
 * meteoCustom.jpg, stamps the lastUpCustom preference and tells the custom widget to redraw.
 */
public class SkyICMUpdateCustomService extends SkyICMUpdateAllService {

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // Opened for each intent, so values just stored by cityCheckerCustom are read.
        db = new SkyICMDatabaseHandler(this);
        Bitmap meteo = loadBitmap(icmStringBuild(db.getProps().get("rowCustom"), db.getProps().get("colCustom")));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper; a
        // failed download leaves the file, timestamp and widget as they were.
        if (meteo == null) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.noMeteo, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        SaveImageNew(meteo, "meteoCustom");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("lastUpCustom", String.valueOf(System.currentTimeMillis())).apply();
        sendBroadcast(new Intent("android.appwidget.action.SKYICM_CUSTOM_WIDGET_UPDATE"));
    }
}
