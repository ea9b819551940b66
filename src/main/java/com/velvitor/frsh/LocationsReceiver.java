/*
 * On any broadcast it is registered for, logs the event and the context, then starts
 * MonitorServiceForLocationData, which refreshes the stored location data when needed.
 */
package com.velvitor.frsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationsReceiver extends BroadcastReceiver {
    public LocationsReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LOCATION BROADCAST","LOCATION BROADCAST RECEIVED");
        Log.i("CONTEXT",context.toString());
        context.startService(new Intent(context, MonitorServiceForLocationData.class));

    }
}
