/*
 * Drives the launch from SplashActivity to MainActivity under Robolectric and checks what Home
 * shows and how back behaves there. Each test seeds its state before launching, because the
 * activities read it when they start: saved rows in the app's database, a per-URI network switch
 * given to Host, or the shadow ConnectivityManager. Host.run is given milliseconds between steps,
 * and settle steps the drawer's slide frame by frame.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (Splash -> Main -> Home) and the back key on Home, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Writes one my_locations row marked current (is_current "1") with zero coordinates; the eight
     * column names and the eight values line up by position. The id decides the outcome: the first
     * test's 101 is kept, while the second test's 999 is dropped.
     */
    static void saveCurrentLocation(String id, String path, String city) {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{id, "1", path, "1", city, "0", "0", "Flat 4B"});
        db.putRows("my_locations", new String[]{"id", "last_used_time", "name", "is_current", "city", "latitude",
                "longitude", "extraLocInfo"}, rows);
        db.close();
    }

    @Test
    public void startShowsHomeWithTheSavedLocationsKitchensOffersAndDrawer() throws Exception {
        saveCurrentLocation("101", "Koramangala, Bangalore", "Bangalore");
        // The predicate gets each requested URI; false lets every request through, and the retry
        // test passes true to make the load fail. The returned list of opened URIs is checked
        // below for https.
        List<String> opened = Host.network(uri -> false);
        SplashActivity splash = Host.launch().get();
        MainActivity main = Host.follow(splash, MainActivity.class);

        assertEquals("Bangalore", ((TextView) main.findViewById(R.id.cityNameTextView)).getText().toString());
        assertEquals("Koramangala, Bangalore", ((TextView) main.findViewById(R.id.newNodeTextView)).getText().toString());
        LinearLayout kitchens = (LinearLayout) main.findViewById(R.id.kitchensLay);
        // These counts come from the server's data and the drawer's entries: 2 kitchens, 2 cities,
        // 3 offers, 7 delivery dates and 10 drawer rows. Changing that data means changing these
        // numbers.
        assertEquals(2, kitchens.getChildCount());
        assertEquals("Central Kitchen", ((TextView) kitchens.getChildAt(0).findViewById(R.id.kitchenNameTextView)).getText().toString());
        assertEquals(2, MainActivity.cities.length);
        assertEquals(3, MainActivity.textSliderViewList.size());
        assertEquals(7, MainActivity.dateArray.length);
        assertEquals(10, ((android.widget.ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertTrue("the session's cookie goes over https", opened.contains("https://foodservice.example/consumerAPP/get/initialData/v1/"));

        // The four splash letters are hidden and 2000 ms are run. Any splash animation still going
        // after Main started would show them again, so each must stay INVISIBLE.
        int[] letters = {R.id.f, R.id.r, R.id.s, R.id.h};
        for (int letter : letters) {
            splash.findViewById(letter).setVisibility(View.INVISIBLE);
        }
        Host.run(2000);
        for (int letter : letters) {
            assertEquals("the finished splash animates no more", View.INVISIBLE, splash.findViewById(letter).getVisibility());
        }
    }

    @Test
    public void anUnknownSavedLocationIsDroppedAndHomeAsksForOne() throws Exception {
        saveCurrentLocation("999", "Gone, Bangalore", "Bangalore");
        MainActivity main = Host.start();

        assertEquals("Search Delivery Locations", ((TextView) main.findViewById(R.id.newNodeTextView)).getText().toString());
        // The saved row must be deleted, not just ignored, so the query must find no id at all.
        assertEquals(null, new DataBaseHelper(main).getRawStringArray("select id from my_locations", "id", null));
    }

    @Test
    public void aFailedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        // Every request fails until the retry dialog appears. The finally switches requests back
        // even if runUntil throws, so the retry click below reaches the server.
        Host.network(uri -> true);
        SplashActivity splash;
        try {
            splash = Host.launch().get();
            Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            Host.network(uri -> false);
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity main = Host.follow(splash, MainActivity.class);
        assertNotNull(main.findViewById(R.id.sliderOffers));
    }

    @Test
    public void withoutANetworkSplashSaysSoAndLoadsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With null active network info the device reads as offline. After 3000 ms the splash must
        // have shown its toast and started no activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Host.launch().get();
        Host.run(3000);

        assertEquals(splash.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** The display's frames, which move the drawer. */
    static void settle(MainActivity main) {
        // 30 frames of 20 ms, about 600 ms in all. computeScroll is called on each frame to step
        // the drawer's slide, so isDrawerOpen reflects where the slide has ended.
        for (int frame = 0; frame < 30; frame++) {
            main.findViewById(R.id.drawer_layout).computeScroll();
            Host.run(20);
        }
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity main = Host.start();
        main.openDrawer();
        settle(main);
        assertTrue(main.isDrawerOpen());
        // While the drawer is open, back only closes it and does not start the exit countdown.
        main.onBackPressed();
        settle(main);
        assertFalse(main.isDrawerOpen());
        assertFalse(main.isFinishing());

        // The first press with the drawer closed only shows the back_again toast. Running 2100 ms
        // lets the two-second window lapse, so the press at 184 just warns again. The press right
        // after it falls inside the new window and finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Host.run(2100);
        main.onBackPressed();
        assertFalse("a press after two seconds only warns again", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
