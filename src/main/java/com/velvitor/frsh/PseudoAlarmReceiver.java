/*
 * Reacts to any broadcast delivered to it by logging a line and starting MonitorService.
 */
package com.velvitor.frsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PseudoAlarmReceiver extends BroadcastReceiver {
    /**
     * onReceive never compares the incoming action with this constant, so any intent routed here
     * starts the service.
     */
    public static final String ACTION_PULSE_SERVER_ALARM = "com.velvitor.frsh.ACTION_PULSE_SERVER_ALARM";
    @Override
    public void onReceive(Context context, Intent intent) {


        Log.i("PSUEDO BROADCA RECEIVED", "PSUEDO BROADCA RECEIVED");
        // An explicit intent naming the service class, so no intent filter is needed to reach it.
        Intent resultIntent = new Intent(context, MonitorService.class);
        context.startService(resultIntent);


    }
}
