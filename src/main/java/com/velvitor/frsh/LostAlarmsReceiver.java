/*
 * On any broadcast it is registered for, logs the event and the context, then starts
 * LostAlarmService; the received intent is neither inspected nor forwarded to that service.
 */
package com.velvitor.frsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LostAlarmsReceiver extends BroadcastReceiver {
    public LostAlarmsReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LOST ALARM BROADCAST RECEIVED","LOST ALARM BROADCAST RECEIVED");
        Log.i("CONTEXT",context.toString());

        Intent serviceIntent = new Intent(context, LostAlarmService.class);
        context.startService(serviceIntent);

    }


}
