/*
 * Schedules broadcasts through AlarmManager in three groups. Six weekly slots, day codes 0 to 5
 * for Monday to Saturday, repeat and fire AlarmReceiver. Each server item gets a one-shot alarm
 * that fires ServerAlarmReceiver and carries its content as extras. One hourly alarm fires
 * PseudoAlarmReceiver. Each pending intent is told apart by its request code, so setting and
 * cancelling an alarm only match when they use the same code.
 */
package com.velvitor.frsh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmService {
	/**
	 * 1 × 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
	 */
	private static final long HOUR_INTERVAL = 1 * 60 * 60 * 1000;
	private Context context;
	private PendingIntent mAlarmSenderMon, mAlarmSenderTue, mAlarmSenderWed, mAlarmSenderThu, mAlarmSenderFri, mAlarmSenderSat;

	public AlarmService(Context context) {
		this.context = context;
	
		// With flags 0, getBroadcast returns any matching pending intent that already exists. A
		// fresh AlarmService therefore gets the same six pending intents, and cancelAlarm can stop
		// alarms that another instance set.
		mAlarmSenderMon = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
		mAlarmSenderTue = PendingIntent.getBroadcast(context, 1, new Intent(context, AlarmReceiver.class), 0);
		mAlarmSenderWed = PendingIntent.getBroadcast(context, 2, new Intent(context, AlarmReceiver.class), 0);
		mAlarmSenderThu = PendingIntent.getBroadcast(context, 3, new Intent(context, AlarmReceiver.class), 0);
		mAlarmSenderFri = PendingIntent.getBroadcast(context, 4, new Intent(context, AlarmReceiver.class), 0);
		mAlarmSenderSat = PendingIntent.getBroadcast(context, 5, new Intent(context, AlarmReceiver.class), 0);
	}

	public void startAlarm(int dayCode, long timeStartMilli, long intervalMilli) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A day code outside 0 to 5 matches no branch and schedules nothing. The first firing is
		// at timeStartMilli in wall-clock time, which wakes the device, and it then repeats every
		// intervalMilli.
		if (dayCode == 0) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderMon);
		} else if (dayCode == 1) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderTue);
		} else if (dayCode == 2) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderWed);
		} else if (dayCode == 3) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderThu);
		} else if (dayCode == 4) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderFri);
		} else if (dayCode == 5) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeStartMilli, intervalMilli, mAlarmSenderSat);
		}

	}
	/**
	 * The lists are read in parallel by index, so title, desc, imageURL and imageBitmap must each
	 * be at least as long as timeStartMilli. Each item becomes a separate one-shot alarm at its
	 * own epoch time.
	 */
	public void startServerAlarm(ArrayList<String> title, ArrayList<String> desc, ArrayList<Long> timeStartMilli, int lastCounter, ArrayList<String> imageURL, ArrayList<Bitmap> imageBitmap){
		PendingIntent mAlarmSenderSERVER;

		for (int i=0;i<timeStartMilli.size();i++){
		Intent intent = new Intent(context, ServerAlarmReceiver.class);
		
		intent.putExtra("epoch", timeStartMilli.get(i));
		intent.putExtra("title", title.get(i));
		intent.putExtra("desc", desc.get(i));
		intent.putExtra("imageURL", imageURL.get(i));
		// The bitmap extra is only added when the bitmap is present, so the receiver may find no
		// "imageBitmap" extra.
		if(imageBitmap.get(i)!=null){
			intent.putExtra("imageBitmap", imageBitmap.get(i));
			}
		Log.i("epoch",Long.toString(timeStartMilli.get(i)));
		Log.i("title",title.get(i));
		Log.i("desc",desc.get(i));
		Log.i("imageURL",imageURL.get(i));
		// Extras are not part of pending-intent matching, so each item needs a request code of its
		// own. For example, lastCounter 10 with three items uses codes 10, 11 and 12. With flags
		// 0, a code that is already in use returns the existing pending intent with its older
		// extras.
		mAlarmSenderSERVER = PendingIntent.getBroadcast(context, lastCounter+i, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP,  timeStartMilli.get(i), mAlarmSenderSERVER);}
	}
	public void startNakli() {
		Calendar c = Calendar.getInstance();
		// The first firing is one minute from now, and it then repeats every HOUR_INTERVAL.
		c.add(Calendar.MINUTE, 1);
		long firstTime = c.getTimeInMillis();
		PendingIntent nakli = PendingIntent.getBroadcast(context, 420, new Intent(context, PseudoAlarmReceiver.class), 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, HOUR_INTERVAL, nakli);
	}

	public Boolean isNakliSet() {
		// This uses the same request code and target as startNakli. FLAG_NO_CREATE only looks the
		// pending intent up, so the method reports whether it exists without creating it.
		return PendingIntent.getBroadcast(context, 420, new Intent(context, PseudoAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;
	}

	public void cancelAlarm(int dayCode) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// This must use the same day code that was passed to startAlarm, because each code maps to
		// its own pending intent. Other codes do nothing.
		if (dayCode == 0) {
			am.cancel(mAlarmSenderMon);
		} else if (dayCode == 1) {
			am.cancel(mAlarmSenderTue);
		} else if (dayCode == 2) {
			am.cancel(mAlarmSenderWed);
		} else if (dayCode == 3) {
			am.cancel(mAlarmSenderThu);
		} else if (dayCode == 4) {
			am.cancel(mAlarmSenderFri);
		} else if (dayCode == 5) {
			am.cancel(mAlarmSenderSat);
		}

	}

}
