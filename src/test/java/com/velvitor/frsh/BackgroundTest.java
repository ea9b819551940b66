/*
 * Runs the app's background work under Robolectric as the system would start it: hourly pseudo
 * alarms, server message alarms, the boot broadcast, location data sync and weekly reminders. The
 * helpers chain these steps: alarmsFor picks scheduled alarms by target receiver, fire delivers
 * one and drains the main looper, and runStarted builds and starts the service the app queued.
 * pulse joins them into one hourly round that fetches server messages through MonitorService.
 * Results are read back through column from DataBaseHelper tables, SessionManager values and the
 * shadow NotificationManager.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Server messages, reboot, location data sync, weekday reminder: work the system
 * starts. Alarms fire through AlarmManager, broadcasts reach the receivers the manifest declares,
 * and a service the app started runs with the intent it was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** The application of the running test (each test has its own). */
    static Application app() {
        // Each helper below goes through this, so it always acts on the application of the running
        // test.
        return RuntimeEnvironment.getApplication();
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms whose broadcast goes to the given receiver, in the order they are due. */
    static List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Matches by the class name of the component in the PendingIntent's saved intent, so
            // alarms for other receivers are skipped.
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                out.add(a);
            }
        }
        return out;
    }

    static void fire(ScheduledAlarm alarm) {
        // Firing only sends the broadcast; idling the main looper is what makes the receiver and
        // anything it posts actually run.
        shadowOf(alarmManager()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started of this type, as Android would, with the app's intent. */
    static <T extends Service> void runStarted(Class<T> type, boolean untilStopped) {
        Intent started;
        do {
            // Services of other types started in between are skipped and taken off the queue.
            started = shadowOf(app()).getNextStartedService();
            // Fails with a clear message instead of a NullPointerException once the queue is
            // empty.
            assertNotNull("the app started no " + type.getSimpleName(), started);
        } while (!type.getName().equals(started.getComponent().getClassName()));
        // Started with flags 0 and start id 1, using the app's own intent so the service sees its
        // extras.
        T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        if (untilStopped) {
            // Waits until the service has called stopSelf, i.e. its work is done.
            Host.runUntil(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** Fires the hourly pseudo alarm and runs the MonitorService it starts. */
    static void pulse(boolean untilStopped) {
        List<ScheduledAlarm> pseudo = alarmsFor(PseudoAlarmReceiver.class);
        // Exactly one pseudo alarm is expected; more would mean it was scheduled twice.
        assertEquals(1, pseudo.size());
        fire(pseudo.get(0));
        runStarted(MonitorService.class, untilStopped);
    }

    static String[] column(String query, String column) {
        DataBaseHelper db = new DataBaseHelper(app());
        // When the query finds no rows the result is null, which the tests check with assertNull.
        String[] values = db.getRawStringArray(query, column, null);
        db.close();
        return values;
    }

    @Test
    public void serverMessagesAreFetchedStoredAndShownAndTheNotificationOpensTheApp() throws Exception {
        Host.start();
        // The pseudo alarm repeats every 3600_000 ms, one hour.
        assertEquals(3600_000L, alarmsFor(PseudoAlarmReceiver.class).get(0).interval);
        List<String> opened = Host.network(uri -> false);
        pulse(true);
        assertTrue("the session's cookie goes over https", opened.contains("https://kitchen-app.example/consumerAPP/send/alarm/message/"));

        assertArrayEquals(new String[]{"Lunch is on", "Biryani week", "Points"},
                column("select notification_title from my_notifications order by _id", "notification_title"));
        List<ScheduledAlarm> messages = alarmsFor(ServerAlarmReceiver.class);
        assertEquals(3, messages.size());
        Intent lunch = shadowOf(messages.get(0).operation).getSavedIntent();
        // Each message alarm is due at the epoch stored for its row.
        assertEquals(column("select epoch from my_notifications order by _id", "epoch")[0],
                Long.toString(messages.get(0).triggerAtTime));
        assertNotNull("the image was downloaded", lunch.getParcelableExtra("imageBitmap"));
        assertNull("an empty Image is scheduled without a picture",
                shadowOf(messages.get(2).operation).getSavedIntent().getParcelableExtra("imageBitmap"));

        fire(messages.get(0));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lunch is on", shadowOf(shown).getContentTitle().toString());

        shown.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // Following SplashActivity on to MainActivity is what makes the message show as a dialog.
        Host.follow(Host.build(SplashActivity.class, tap).get(), MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NOTIFICATION", shadowOf(dialog).getTitle().toString());
        assertEquals(lunch.getStringExtra("desc"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void messagesAreOnlyFetchedWhenSwitchedOnAndStoredOnceByTheirTime() throws Exception {
        Host.start();
        new SessionManager(app()).createNotificationPref("false");
        // Not waited to stop, because with notifications switched off there may be nothing to wait
        // for.
        pulse(false);
        // A fixed sleep is the only way to show that no fetch happened.
        Thread.sleep(2000); // time enough for a fetch, were one made
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(column("select epoch from my_notifications", "epoch"));
        assertTrue(alarmsFor(ServerAlarmReceiver.class).isEmpty());

        new SessionManager(app()).createNotificationPref("true");
        pulse(true);
        // A second round gets the same messages; rows and alarms stay at 3 because messages are
        // stored once per time.
        pulse(true);
        assertEquals(3, column("select epoch from my_notifications", "epoch").length);
        assertEquals(3, alarmsFor(ServerAlarmReceiver.class).size());
        // The server alarm counter in SessionManager counts stored messages, not fetches.
        assertEquals("3", new SessionManager(app()).getAlarmDetailsServer().get("alarm_counter_server"));
    }

    @Test
    public void aMessageWhoseImageFailsIsStillScheduledWithoutAPicture() throws Exception {
        Host.start();
        // Only the second message's image download fails.
        Host.network(uri -> uri.getPath().equals("/alarms/biryani.png"));
        try {
            pulse(true);
        } finally {
            // Restored in finally so later steps are not affected if pulse fails.
            Host.network(uri -> false);
        }
        List<ScheduledAlarm> messages = alarmsFor(ServerAlarmReceiver.class);
        assertEquals(3, messages.size());
        String[] pictures = new String[3];
        for (int i = 0; i < 3; i++) {
            Intent intent = shadowOf(messages.get(i).operation).getSavedIntent();
            pictures[i] = intent.getStringExtra("title") + (intent.hasExtra("imageBitmap") ? " with picture" : "");
        }
        assertArrayEquals(new String[]{"Lunch is on with picture", "Biryani week", "Points"}, pictures);
    }

    @Test
    public void rebootReArmsThePseudoAlarmAndTheMessagesStillToCome() throws Exception {
        // A fresh process with no alarms, as after a reboot.
        Host.newProcess();
        long now = System.currentTimeMillis();
        DataBaseHelper db = new DataBaseHelper(app());
        ArrayList<String[]> rows = new ArrayList<>();
        // One message already past and one due an hour from now.
        rows.add(new String[]{"Past", "Was due an hour ago", Long.toString(now - 3600_000L), "0"});
        rows.add(new String[]{"Future", "Is due in an hour", Long.toString(now + 3600_000L), "0"});
        db.putRows("my_notifications", new String[]{"notification_title", "notification_desc", "epoch", "status"}, rows);
        db.close();
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast starts LostAlarmService, which re-arms the alarms.
        runStarted(LostAlarmService.class, true);

        assertEquals(1, alarmsFor(PseudoAlarmReceiver.class).size());
        List<ScheduledAlarm> messages = alarmsFor(ServerAlarmReceiver.class);
        assertEquals(1, messages.size());
        // Only the future message is re-armed, at its stored epoch unchanged.
        assertEquals(now + 3600_000L, messages.get(0).triggerAtTime);
        assertEquals("Future", shadowOf(messages.get(0).operation).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void theAppsStartSyncsTheLocationData() throws Exception {
        Host.start();
        runStarted(MonitorServiceForLocationData.class, true);

        // The sync fills 7 locations; 201 and 202 are children of 200.
        assertEquals(7, column("select location_id from locations_all", "location_id").length);
        assertArrayEquals(new String[]{"Koramangala, Bangalore"},
                column("select path from locations_all where location_id = 101", "path"));
        assertArrayEquals(new String[]{"201", "202"},
                column("select child_id from loc_parent_child_mapping where parent_id = 200 order by child_id", "child_id"));
        assertTrue(Long.parseLong(new SessionManager(app()).getLocationTimeStamp().get("location_timestamp")) > 0);
    }

    static void syncLocations() {
        // The broadcast goes to LocationsReceiver, which starts MonitorServiceForLocationData for
        // runStarted to run.
        app().sendBroadcast(new Intent(app(), LocationsReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(MonitorServiceForLocationData.class, true);
    }

    @Test
    public void locationDataIsRefilledOnlyWhenTheServersTimestampIsNewer() throws Exception {
        Host.newProcess();
        syncLocations();
        SessionManager session = new SessionManager(app());
        long server = Long.parseLong(session.getLocationTimeStamp().get("location_timestamp"));
        DataBaseHelper db = new DataBaseHelper(app());
        // Emptying locations_all shows whether the next sync refills it.
        db.deleteRow("locations_all", null, null);

        syncLocations();
        assertNull("same timestamp: nothing refilled", column("select name from locations_all", "name"));

        // A stored timestamp older than the server's by 1 makes the next sync refill.
        session.createLocationTimeStamp(Long.toString(server - 1));
        syncLocations();
        assertEquals(7, column("select name from locations_all", "name").length);
        assertEquals(5, column("select child_id from loc_parent_child_mapping", "child_id").length);
        // After a refill the stored timestamp equals the server's again.
        assertEquals(Long.toString(server), session.getLocationTimeStamp().get("location_timestamp"));

        session.createLocationTimeStamp(Long.toString(server - 1));
        // Makes the location data download fail while the timestamp is still older.
        Host.network(uri -> uri.getPath().equals("/location/get/json/"));
        try {
            syncLocations();
        } finally {
            Host.network(uri -> false);
        }
        assertEquals("a failed download keeps what it would replace", 7, column("select name from locations_all", "name").length);
        assertEquals(5, column("select child_id from loc_parent_child_mapping", "child_id").length);
        // The timestamp is not advanced on failure, so a later sync will try again.
        assertEquals(Long.toString(server - 1), session.getLocationTimeStamp().get("location_timestamp"));
        db.close();
    }

    @Test
    public void aWeekdayReminderPostsTheNotificationThatOpensTheApp() throws Exception {
        Host.newProcess();
        // Schedules reminder 2 a minute from now, repeating weekly (7 × INTERVAL_DAY).
        new AlarmService(app()).startAlarm(2, System.currentTimeMillis() + 60_000L, AlarmManager.INTERVAL_DAY * 7);
        List<ScheduledAlarm> reminders = alarmsFor(AlarmReceiver.class);
        assertEquals(1, reminders.size());

        fire(reminders.get(0));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder notification is posted under the id R.string.alarm_service_label.
        Notification shown = shadowOf(nm).getNotification(R.string.alarm_service_label);
        assertNotNull(shown);
        shown.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // A reminder tap carries no fromServer extra, which keeps it apart from a server message.
        assertFalse(tap.hasExtra("fromServer"));
    }
}
