/*
 * Posts a notification each time an alarm broadcast arrives, using the alarm name and description
 * saved through SessionManager as its title and text. The notification plays the app's bundled
 * sound and, when tapped, opens SplashActivity on top of its declared parent back stack.
 */
package com.velvitor.frsh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.HashMap;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Both fields are overwritten on every onReceive, so they only ever hold the text of the
	 * latest alarm.
	 */
	String alarmDesc, alarmName;

	@Override
	public void onReceive(Context context, Intent intent) {

		SessionManager session = new SessionManager(context);

		// Title of the notification
		alarmDesc = "";
		alarmName = "";

		// The text is read from the keys "alarm_name" and "alarm_desc"; if a key is absent, get
		// returns null and the notification shows no title or text for it.
		HashMap<String, String> user = session.getAlarmDetails();

		alarmName = user.get("alarm_name");
		alarmDesc = user.get("alarm_desc");

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		// Points at the raw resource notif_sound inside this app's own package.
		Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notif_sound");

		// BigTextStyle lets a long description expand when the notification is pulled down, and
		// setAutoCancel removes the notification once it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher_small).setLargeIcon(largeIcon).setContentTitle(alarmName).setStyle(new NotificationCompat.BigTextStyle().bigText(alarmDesc))
						.setContentText(alarmDesc)
						.setSound(soundUri).setAutoCancel(true);

		Intent resultIntent = new Intent(context, SplashActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(SplashActivity.class); // Adds the back
															// stack
		stackBuilder.addNextIntent(resultIntent); // Adds the Intent to be
													// fired
													// on tap

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across all alarms
		// rather than creating a new one each time.
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed, so a later alarm replaces the earlier notification instead of adding a
		// second one.
		mNM.notify(R.string.alarm_service_label, mBuilder.build()); // Builds and
																	// issues
																	// the
																	// notification
	}

}
