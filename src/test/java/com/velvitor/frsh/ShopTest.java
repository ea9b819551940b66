/*
 * Covers the refer-a-friend screen, the blog, feedback from its screen and from the popup at
 * start, and the notifications centre. Screens are opened through AccountTest.drawerRow, and the
 * main looper is then idled so the screen is in place. Logged-in tests use MEERA, whose refers and
 * last order are read or changed on the server. New numbers come from AccountTest.freshMobile,
 * because a number already referred is refused. Toasts are compared by text through toastText.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Refer a friend, blog, feedback (screen and popup at start), notifications centre. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** The stand-in's seed user these tests own (data.json): her refers and her last order's feedback. */
    static final String MEERA = "9000000093";

    static void drawerRow(MainActivity main, int row) {
        AccountTest.drawerRow(main, row);
        // Runs the main-looper tasks already queued, so the fragment the row opened has been
        // attached before the caller looks up its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's login screen (drawer row 9), which then goes home. */
    static void logIn(MainActivity main, String mobile, String password) {
        drawerRow(main, AccountTest.LOGIN);
        // The login screen returns to home, so callers open the screen they need afterwards.
        AccountTest.logIn(main, mobile, password);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null while no toast has been shown, so the constant.equals(toastText()) waits
        // below stay false instead of throwing.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    static void refer(MainActivity main, String name, String number) {
        ((EditText) main.findViewById(R.id.referFriendName)).setText(name);
        ((EditText) main.findViewById(R.id.referFriendMobile)).setText(number);
        // Both fields are always overwritten, so empty strings test the required checks.
        main.findViewById(R.id.referBtn).performClick();
    }

    @Test
    public void aGuestSeesTheLoginNoteOnReferAndSharesTheShareText() throws Exception {
        MainActivity main = Host.start();
        // Drawer row 5 is the refer screen; a guest sees the login note in place of the refer
        // form.
        drawerRow(main, 5);

        assertEquals(View.VISIBLE, main.findViewById(R.id.referNotLoggedInLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.referMainAboveLayout).getVisibility());
        main.findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share intent carries MainActivity.shareText unchanged as its text.
        assertTrue(MainActivity.shareText.startsWith("I order my lunch from FRSH"));
        assertEquals(MainActivity.shareText, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLoggedInUserSeesHerReferValuesAndRefersAFriend() throws Exception {
        MainActivity main = Host.start();
        logIn(main, MEERA, "meera789");
        // The main layout may not exist yet when the wait starts, hence the null check.
        main.findViewById(R.id.shareTextView).performClick();
        Host.runUntil(() -> main.findViewById(R.id.referMainAboveLayout) != null
                && main.findViewById(R.id.referMainAboveLayout).getVisibility() == View.VISIBLE);
        // The count before the refer; after success it must read one more.
        int done = Integer.parseInt(text(main, R.id.referLeftText));
        assertEquals("MEER50", text(main, R.id.referCodeIs));
        assertEquals("0", text(main, R.id.refertotalOrders));

        refer(main, "Ravi", AccountTest.freshMobile());
        Host.runUntil(() -> main.getString(R.string.referred).equals(toastText())
                && text(main, R.id.referLeftText).equals(Integer.toString(done + 1)));
        // After success both fields are cleared for the next refer.
        assertEquals("", text(main, R.id.referFriendName));
        assertEquals("", text(main, R.id.referFriendMobile));

        int toasts = ShadowToast.shownToastCount();
        // The refer is sent while its request is in flight and the screen is left; the toast count
        // must not change.
        Host.leaveDuring(main, "/consumerAPP/send/referFriend/", () -> refer(main, "Ravi", AccountTest.freshMobile()));
        assertEquals("no answer for the screen left", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void referAsksForANameAndANumberAndTheServerRefusesUsersAndReferredNumbers() throws Exception {
        MainActivity main = Host.start();
        logIn(main, MEERA, "meera789");
        drawerRow(main, 5);
        Host.runUntil(() -> main.findViewById(R.id.referMainAboveLayout).getVisibility() == View.VISIBLE);

        // With both fields empty, the name message comes first.
        refer(main, "", "");
        assertEquals(main.getString(R.string.no_name_refer), AccountTest.dialogMessage());
        refer(main, "Ravi", "");
        assertEquals(main.getString(R.string.no_number_refer), AccountTest.dialogMessage());

        // A mobile that already orders is refused by the server, and the field keeps the number.
        refer(main, "Asha", "9000000001");
        Host.runUntil(() -> "9000000001 already orders from FRSH.".equals(toastText()));
        assertEquals("9000000001", text(main, R.id.referFriendMobile));

        String friend = AccountTest.freshMobile();
        refer(main, "Ravi", friend);
        Host.runUntil(() -> main.getString(R.string.referred).equals(toastText()));
        // The same new number is accepted once, then refused the second time.
        refer(main, "Ravi", friend);
        Host.runUntil(() -> (friend + " has already been referred.").equals(toastText()));
    }

    @Test
    public void feedbackFromTheScreenIsSentAndGoesHome() throws Exception {
        MainActivity main = Host.start();
        // Drawer row 8 is the feedback screen, used here without a login.
        drawerRow(main, 8);
        ((EditText) main.findViewById(R.id.mobileFeedback)).setText(AccountTest.freshMobile());
        ((EditText) main.findViewById(R.id.feedbackText)).setText("Hot and on time");
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(4);
        main.findViewById(R.id.feedbackBtn).performClick();

        Host.runUntil(() -> main.getString(R.string.feedback_sent).equals(toastText()));
        // After sending, the app goes home, which shows in MainActivity.globalFTag.
        assertEquals("homeFragment", MainActivity.globalFTag);
    }

    @Test
    public void feedbackNeedsAMobileAndARatingOrText() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, 8);
        // An empty form is refused first for the missing mobile.
        main.findViewById(R.id.feedbackBtn).performClick();
        assertEquals(main.getString(R.string.no_number_feedback), AccountTest.dialogMessage());

        ((EditText) main.findViewById(R.id.mobileFeedback)).setText(AccountTest.freshMobile());
        // With only a mobile filled in, neither a rating nor text has been given.
        main.findViewById(R.id.feedbackBtn).performClick();
        assertEquals(main.getString(R.string.no_values_feedback), AccountTest.dialogMessage());

        ((EditText) main.findViewById(R.id.mobileFeedback)).setText("   ");
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(3);
        main.findViewById(R.id.feedbackBtn).performClick();
        // A mobile of only spaces is refused as missing even with a rating set.
        assertEquals("only spaces are no mobile", main.getString(R.string.no_number_feedback), AccountTest.dialogMessage());

        ((EditText) main.findViewById(R.id.mobileFeedback)).setText(AccountTest.freshMobile());
        // The feedback is sent while its request is in flight and the screen is left; no toast may
        // follow.
        Host.leaveDuring(main, "/feedback/add/", () -> main.findViewById(R.id.feedbackBtn).performClick());
        assertEquals("no answer for the screen left", 0, ShadowToast.shownToastCount());
    }

    @Test
    public void theStartAfterAnOrderAsksForFeedbackOnceAndSendsIt() throws Exception {
        // The first start logs in; the next start is the one expected to ask for feedback on
        // MEERA's last order.
        logIn(Host.start(), MEERA, "meera789");

        List<String> opened = Host.network(uri -> false);
        MainActivity main = Host.start();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        // The popup lists the last order's items as name, "x" and quantity, one item per line.
        assertEquals("Curd Rice x 1\nGulab Jamun x 2", ((TextView) popup.findViewById(R.id.feedbackPopupItems)).getText().toString());
        ((RatingBar) popup.findViewById(R.id.feedbackPopupRating)).setRating(5);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> main.getString(R.string.feedback_sent).equals(toastText()));
        // opened is searched for the feedback request made over https.
        assertTrue("the session's cookie goes over https", opened.contains("https://meals.example/feedback/add/"));

        Host.start();
        // A third start no longer asks, so the popup is shown only once per order.
        assertFalse(MainActivity.showFeedbackPopup);
    }

    @Test
    public void theBlogShowsTheServersHealthBlogPage() throws Exception {
        MainActivity main = Host.start();
        // Drawer row 7 opens the blog, which loads the health blog page and keeps the drawer
        // locked closed.
        drawerRow(main, 7);

        WebView blog = (WebView) main.findViewById(R.id.blogWebView);
        assertEquals("http://shop.example/health/blog/", shadowOf(blog).getLastLoadedUrl());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.mDrawerLayout.getDrawerLockMode(Gravity.START));
        // Robolectric's WebView loads nothing: fetch the page as the WebView would
        HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(blog).getLastLoadedUrl()).openConnection();
        // The page must answer 200 with HTML that contains the blog heading.
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("text/html"));
        assertTrue(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>FRSH health blog</h1>"));
    }

    @Test
    public void theNotificationsCentreListsTheFiveNewestAndSwitchesNotificationsOffAndOn() throws Exception {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<String[]> rows = new ArrayList<>();
        // Six notifications with epoch 1000·i make "Message 6" the newest and "Message 1" the
        // oldest.
        for (int i = 1; i <= 6; i++) {
            rows.add(new String[]{"Message " + i, "Text " + i, Long.toString(1000L * i), "1"});
        }
        db.putRows("my_notifications", new String[]{"notification_title", "notification_desc", "epoch", "status"}, rows);
        db.close();
        MainActivity main = Host.start();
        drawerRow(main, 6);
        main.findViewById(R.id.myAccountNotificationsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) main.findViewById(R.id.myNotificationsList);
        Host.runUntil(() -> list.getAdapter().getCount() == 5);
        // Only five rows are listed, newest first: Message 6 down to Message 2, so Message 1 is
        // dropped.
        assertEquals("Message 6", list.getAdapter().getItem(0));
        assertEquals("Message 2", list.getAdapter().getItem(4));
        Switch onOff = (Switch) main.findViewById(R.id.notificationSwitch);
        // A separate SessionManager reads the preference that the switch writes.
        SessionManager session = new SessionManager(main);
        assertTrue(onOff.isChecked());
        assertEquals("true", session.getNotificationPref().get("notifications_pref"));
        // Each click flips the switch and the stored preference with it, from "true" to "false"
        // and back.
        onOff.performClick();
        assertEquals("false", session.getNotificationPref().get("notifications_pref"));
        onOff.performClick();
        assertEquals("true", session.getNotificationPref().get("notifications_pref"));
    }
}
