/*
 * Handles the repeating alarm set by SkyICMCustomScheduleReceiver by starting
 * SkyICMUpdateCustomService through an explicit intent, ignoring the received intent's contents.
 */
package com.mibeto.skyicm.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public class SkyICMStartCustomServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(@NonNull Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, SkyICMUpdateCustomService.class);
        context.startService(serviceIntent);
    }
}
