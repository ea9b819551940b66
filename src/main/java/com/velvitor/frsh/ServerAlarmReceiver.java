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

/**
 * Shows one server message scheduled by AlarmService.startServerAlarm: "title", "desc", "epoch"
 * and, when the image loaded, "imageBitmap". Tapping it opens SplashActivity with "fromServer" =
 * desc. The notification id and the PendingIntent request code both come from the epoch, which
 * MonitorService keeps unique per message, so messages neither replace each other nor share
 * extras.
 */
public class ServerAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		long epoch = intent.getLongExtra("epoch", System.currentTimeMillis());
		String title = intent.getStringExtra("title");
		String desc = intent.getStringExtra("desc");
		Bitmap imageBitmap = intent.getParcelableExtra("imageBitmap");
		if (title == null) title = "";
		if (desc == null) desc = "";

		int notificationId = (int) (epoch ^ (epoch >>> 32));

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notif_sound");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher_small).setLargeIcon(largeIcon).setContentTitle(title)
						.setContentText(desc)
						.setSound(soundUri).setAutoCancel(true);

		if (imageBitmap != null) {
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).setSummaryText(desc));
		}
		else {
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc));
		}

		Intent resultIntent = new Intent(context, SplashActivity.class);
		resultIntent.putExtra("fromServer", desc);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(SplashActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(notificationId, mBuilder.build());
	}

}
