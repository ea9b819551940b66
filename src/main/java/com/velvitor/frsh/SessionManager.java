/*
 * Wraps one private SharedPreferences file with a pair of methods per group of keys, one to write
 * and one to read, and stores every value as a String. Every write calls commit(), so the value is
 * saved before the method returns and a later read from any instance sees it. Each getter builds a
 * new HashMap keyed by the public KEY_ constants, so callers look values up with the same
 * constants, as LostAlarmService does with the server alarm counter.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;

/**
 * Keeps the login, guest details, e-mail, notification choice, alarm counters and the location
 * time stamp in one SharedPreferences file, shared by every instance. Getters always return a
 * map; a value never stored is null in it.
 */
public class SessionManager {

	/**
	 * Values saved under this file name are found only while the name stays the same.
	 */
	private static final String PREF_NAME = "FRSHPref";

	// Login
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_NAME_TO_DISPLAY = "nameToDisplay";
	public static final String KEY_MOBILE = "mobileNumber";

	// Guest who ordered without logging in
	public static final String KEY_UNKNOWN_NAME = "unknown_name";
	public static final String KEY_UNKNOWN_MOBILE = "unknown_mobile";

	public static final String KEY_EMAIL = "eMail";
	public static final String KEY_NOTIFICATIONS_PREF = "notifications_pref";

	// Weekday reminder shown by AlarmReceiver
	public static final String KEY_ALARM_NAME = "alarm_name";
	public static final String KEY_ALARM_DESC = "alarm_desc";

	// How many server alarms have been set so far
	public static final String KEY_ALARM_COUNTER_SERVER = "alarm_counter_server";

	public static final String KEY_LOCATION_TIMESTAMP = "location_timestamp";

	SharedPreferences pref;

	public SessionManager(Context context) {
		// The file is opened through the application context, so keeping an instance does not hold
		// on to an activity.
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * All three login values are written in one commit, replacing any earlier login.
	 */
	public void createLoginSession(String sessionId, String nameToDisplay, String mobile) {
		Editor editor = pref.edit();
		editor.putString(KEY_SESSION_ID, sessionId);
		editor.putString(KEY_NAME_TO_DISPLAY, nameToDisplay);
		editor.putString(KEY_MOBILE, mobile);
		editor.commit();
	}

	/**
	 * True when a non-empty session id is stored. Only reports; it opens no screen.
	 */
	public boolean checkLogin() {
		String sessionId = pref.getString(KEY_SESSION_ID, null);
		// Example: a stored "" returns false, the same as a session id that was never stored.
		return sessionId != null && !"".equals(sessionId);
	}

	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		user.put(KEY_SESSION_ID, pref.getString(KEY_SESSION_ID, null));
		user.put(KEY_NAME_TO_DISPLAY, pref.getString(KEY_NAME_TO_DISPLAY, null));
		user.put(KEY_MOBILE, pref.getString(KEY_MOBILE, null));
		return user;
	}

	/**
	 * Removes only the login keys; guest details, e-mail, preferences and counters stay.
	 */
	public void logoutUser() {
		// Removing the keys, rather than writing empty strings, makes getUserDetails return null
		// for them afterwards.
		Editor editor = pref.edit();
		editor.remove(KEY_SESSION_ID);
		editor.remove(KEY_NAME_TO_DISPLAY);
		editor.remove(KEY_MOBILE);
		editor.commit();
	}

	public void createUnknownUser(String name, String mobile) {
		Editor editor = pref.edit();
		// Kept under keys separate from the login, so storing guest details never makes checkLogin
		// return true.
		editor.putString(KEY_UNKNOWN_NAME, name);
		editor.putString(KEY_UNKNOWN_MOBILE, mobile);
		editor.commit();
	}

	public HashMap<String, String> getUnknownUser() {
		HashMap<String, String> user = new HashMap<String, String>();
		user.put(KEY_UNKNOWN_NAME, pref.getString(KEY_UNKNOWN_NAME, null));
		user.put(KEY_UNKNOWN_MOBILE, pref.getString(KEY_UNKNOWN_MOBILE, null));
		return user;
	}

	public void createEmail(String email) {
		Editor editor = pref.edit();
		editor.putString(KEY_EMAIL, email);
		editor.commit();
	}

	public HashMap<String, String> getEmail() {
		HashMap<String, String> email = new HashMap<String, String>();
		email.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
		return email;
	}

	public void createNotificationPref(String yesOrNo) {
		Editor editor = pref.edit();
		editor.putString(KEY_NOTIFICATIONS_PREF, yesOrNo);
		editor.commit();
	}

	public HashMap<String, String> getNotificationPref() {
		HashMap<String, String> prefs = new HashMap<String, String>();
		prefs.put(KEY_NOTIFICATIONS_PREF, pref.getString(KEY_NOTIFICATIONS_PREF, null));
		return prefs;
	}

	public HashMap<String, String> getAlarmDetails() {
		HashMap<String, String> alarm = new HashMap<String, String>();
		// Either value is null in the map when it has never been stored.
		alarm.put(KEY_ALARM_NAME, pref.getString(KEY_ALARM_NAME, null));
		alarm.put(KEY_ALARM_DESC, pref.getString(KEY_ALARM_DESC, null));
		return alarm;
	}

	public void createServerAlarm(String counter) {
		Editor editor = pref.edit();
		// The counter is stored as decimal text and parsed by callers; e.g. a stored "5" plus 3
		// newly armed alarms is saved back as "8" by LostAlarmService.
		editor.putString(KEY_ALARM_COUNTER_SERVER, counter);
		editor.commit();
	}

	public HashMap<String, String> getAlarmDetailsServer() {
		HashMap<String, String> alarm = new HashMap<String, String>();
		alarm.put(KEY_ALARM_COUNTER_SERVER, pref.getString(KEY_ALARM_COUNTER_SERVER, null));
		return alarm;
	}

	public void createLocationTimeStamp(String timeStamp) {
		Editor editor = pref.edit();
		// The time stamp is stored exactly as passed in; this class never parses or compares it.
		editor.putString(KEY_LOCATION_TIMESTAMP, timeStamp);
		editor.commit();
	}

	public HashMap<String, String> getLocationTimeStamp() {
		HashMap<String, String> timeStamp = new HashMap<String, String>();
		timeStamp.put(KEY_LOCATION_TIMESTAMP, pref.getString(KEY_LOCATION_TIMESTAMP, null));
		return timeStamp;
	}
}
