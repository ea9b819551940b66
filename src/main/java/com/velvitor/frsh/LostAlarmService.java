package com.velvitor.frsh;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * Started by LostAlarmsReceiver after a reboot, which clears every AlarmManager alarm. Re-arms the
 * hourly pseudo alarm and the stored server messages (my_notifications) whose epoch is still in
 * the future, then stops (IntentService stops itself when onHandleIntent returns).
 * my_notifications keeps no image URL, so re-armed messages come without their picture.
 */
public class LostAlarmService extends IntentService {

    public LostAlarmService() {
        super("LostAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("LostAlarmService", "RE-ARMING LOST ALARMS");

        AlarmService alarmService = new AlarmService(LostAlarmService.this);
        if (!alarmService.isNakliSet()) {
            alarmService.startNakli();
        }

        ArrayList<String> title = new ArrayList<>();
        ArrayList<String> description = new ArrayList<>();
        ArrayList<Long> startEpoch = new ArrayList<>();
        ArrayList<String> imageURL = new ArrayList<>();
        ArrayList<Bitmap> imageBitmap = new ArrayList<>();

        DataBaseHelper mDbHelper = new DataBaseHelper(LostAlarmService.this);
        String query = "select * from my_notifications where cast(epoch as integer) > cast(? as integer) order by _id;";
        Cursor notificationsCursor = mDbHelper.getCursorForTable(query, new String[]{Long.toString(System.currentTimeMillis())});
        while (notificationsCursor.moveToNext()) {
            title.add(notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("notification_title")));
            description.add(notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("notification_desc")));
            startEpoch.add(Long.parseLong(notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("epoch"))));
            imageURL.add("");
            imageBitmap.add(null);
        }
        notificationsCursor.close();
        mDbHelper.close();

        if (startEpoch.size() != 0) {
            // Request codes continue from the stored counter, as MonitorService does.
            SessionManager sessionManager = new SessionManager(LostAlarmService.this);
            String count_server = sessionManager.getAlarmDetailsServer().get("alarm_counter_server");
            if (count_server == null || "".equals(count_server)) {
                count_server = "0";
            }
            alarmService.startServerAlarm(title, description, startEpoch, Integer.parseInt(count_server), imageURL, imageBitmap);
            sessionManager.createServerAlarm(Integer.toString(Integer.parseInt(count_server) + startEpoch.size()));
        }
    }
}
