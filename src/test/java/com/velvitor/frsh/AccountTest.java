/*
 * Drives MainActivity's account screens under Robolectric through the same views a user touches,
 * then checks the drawer header, toasts, alert dialogs, SessionManager and the local database. The
 * static helpers build on each other: shown waits for a fragment type in content_frame, type and
 * text write and read its fields, and logIn, send and signUpAndLogIn chain these into whole flows.
 * Every test calls Host.start, and the state carried between steps lives in MainActivity's static
 * fields, SessionManager and DataBaseHelper tables. Host.leaveDuring is paired with a toast count
 * to check that a reply arriving after its screen is left shows nothing.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, sign up, forgot and change password, logout, and My account, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Positions in the left drawer's adapter, passed to drawerRow; position 0 is the header row
     * that header reads.
     */
    static final int MY_ACCOUNT = 6, LOGIN = 9;

    /** A mobile number no other test uses. */
    static String freshMobile() {
        // Zero-padding keeps the result at ten digits: nextInt returning 42 gives "7000000042".
        return "7" + String.format("%09d", new Random().nextInt(1000000000));
    }

    /** The n-th password the stand-in issues to a number (it "sends" it only to its log). */
    static String issued(String mobile, int n) {
        // Takes the characters from index 6 on, the last four of a ten-digit number, so
        // "7000000042" with n = 1 gives "frsh00421".
        return "frsh" + mobile.substring(6) + n;
    }

    /**
     * Hands the check to Host.runUntil, so it returns only once content_frame holds a fragment of
     * the given type, and then casts that fragment.
     */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Host.runUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /**
     * The row comes from getView with no view to reuse, so it is built fresh from the adapter's
     * current data; this is what lets header read up-to-date names after a login or logout.
     */
    static View drawerRow(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The click is performed with this built row and the position as its id, the same path as
        // a tap on the drawer.
        View row = drawer.getAdapter().getView(position, null, drawer);
        drawer.performItemClick(row, position, position);
        return row;
    }

    /**
     * Works for any TextView subclass, including the EditText fields that type fills in.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Joins user name, category and points with "|", e.g. "Guest|Guest|0" for a user who is not
     * logged in.
     */
    static String header(MainActivity main) {
        View h = drawerRow(main, 0);
        return text(h, R.id.drawerUserName) + "|" + text(h, R.id.drawerCategory) + "|" + text(h, R.id.drawerPoints);
    }

    /**
     * Reads the R.id.text view inside the latest toast's view, so it fits only toasts whose view
     * contains that TextView.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** On the login screen: types and presses LOGIN, then waits for Home or a dialog. */
    static void logIn(MainActivity main, String mobile, String password) {
        // Waiting for LoginFragment first makes sure the fields typed into belong to the screen
        // now shown.
        View login = shown(main, LoginFragment.class).getView();
        type(login, R.id.et_mobile_number, mobile);
        type(login, R.id.et_password, password);
        // Clearing earlier dialogs keeps an alert from a previous attempt from ending the wait
        // below at once.
        ShadowAlertDialog.reset();
        login.findViewById(R.id.btn_login).performClick();
        // The wait ends on either outcome, so callers check afterwards which one they got:
        // HomeFragment or the dialog's title and message.
        Host.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment
                || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** On the sign-up / forgot password screen: types and sends, then waits for the answer. */
    static void send(MainActivity main, String mobile, String name) {
        // Sign-up and forgot password share ForgotPasswordFragment, so one helper serves both.
        View form = shown(main, ForgotPasswordFragment.class).getView();
        type(form, R.id.mobileForgot, mobile);
        type(form, R.id.nameForgot, name);
        // The email is fixed because no test checks it.
        type(form, R.id.emailForgot, "someone@mail.example");
        // After the reset, the wait below ends only on the toast from this request.
        ShadowToast.reset();
        form.findViewById(R.id.forgotBtn).performClick();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);
    }

    /** A new account, logged in: from the drawer's login row, sign up, then log in. */
    static String signUpAndLogIn(MainActivity main, String name) {
        // A number from freshMobile keeps this sign-up from meeting an account made by another
        // test.
        String mobile = freshMobile();
        drawerRow(main, LOGIN);
        shown(main, LoginFragment.class).getView().findViewById(R.id.tv_signup).performClick();
        send(main, mobile, name);
        // A new account's first password is the one issued with n = 1.
        logIn(main, mobile, issued(mobile, 1));
        return mobile;
    }

    static String dialogMessage() {
        // Reads android.R.id.message, the platform id for an AlertDialog's message text.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginFromTheDrawerSyncsTheOrdersAndGoesHomeAsTheUser() throws Exception {
        MainActivity main = Host.start();
        // Before any login the header shows Guest as the name.
        assertTrue(header(main).startsWith("Guest|"));
        drawerRow(main, LOGIN);
        logIn(main, "9000000001", "asha123");

        View home = shown(main, HomeFragment.class).getView();
        assertEquals("Welcome, Asha Rao", toast());
        assertTrue(header(main).startsWith("Asha Rao|FRSHer|"));
        // The stored session id must begin with the cookie name, sessionid=.
        assertTrue(new SessionManager(main).getUserDetails().get("sessionId").startsWith("sessionid="));
        assertEquals("9000000001", MainActivity.mobile);
        DataBaseHelper db = new DataBaseHelper(main);
        // Order 1001 must come back with two item lines in my_order_cart_history.
        assertEquals(2, db.getRawStringArray("select item_id from my_order_cart_history where order_id = '1001'", "item_id", null).length);
        // the orders' locations, new to this phone, are saved, and the last becomes the current one
        assertEquals("101", db.getRawStringArray("select id from my_locations where id = 101", "id", null)[0]);
        // Exactly one row may be current, and it must match MainActivity.finalLocationItem.
        assertArrayEquals(new String[]{MainActivity.finalLocationItem.locationId},
                db.getRawStringArray("select id from my_locations where is_current = 1", "id", null));
        assertEquals(MainActivity.finalLocationItem.locationPath, text(home, R.id.newNodeTextView));
        assertFalse(MainActivity.finalLocationItem.kitchens.isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersReasonAndEmptyFieldsSendNothing() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, LOGIN);
        logIn(main, "9000000001", "wrong");
        // The dialog title comes from the app's string, the message from the server's reply.
        assertEquals(main.getString(R.string.incorrect_details), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("The password does not match this mobile number.", dialogMessage());
        assertFalse(new SessionManager(main).checkLogin());

        View login = shown(main, LoginFragment.class).getView();
        // An empty password must be rejected on the phone, before any request.
        type(login, R.id.et_password, "");
        // Resetting here means any dialog seen next, such as a progress dialog, could only come
        // from this click.
        ShadowDialog.reset();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.validation_unsuccessful), ShadowToast.getTextOfLatestToast());
        assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());

        type(login, R.id.et_password, "asha123");
        // The count before the click; leaving during the auth request must not add to it.
        int toasts = ShadowToast.shownToastCount();
        Host.leaveDuring(main, "/consumerAPP/auth/v1/", () -> login.findViewById(R.id.btn_login).performClick());
        assertEquals("no answer for the screen left", toasts, ShadowToast.shownToastCount());
    }

    /**
     * The rewrite: both order tables become the server's list (for a new user, the orders the phone
     * holds that the server knows); a location the phone knows only gets its last use updated.
     */
    @Test
    public void loginReplacesTheLocalOrderTablesWithTheServersList() throws Exception {
        // The tables are seeded before Host.start so that the login further down meets them.
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<String[]> orders = new ArrayList<>();
        // Order 1001 exists on the server but its stored date and time are stale; order 555 exists
        // only here and must be removed.
        orders.add(new String[]{"1001", "101", "stale", "stale"});
        orders.add(new String[]{"555", "102", "not on the server", "-"});
        db.putRows("my_orders_all", new String[]{"order_id", "location_id", "date", "time"}, orders);
        ArrayList<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"1001", "11", "1", "9", "stale line"});
        lines.add(new String[]{"555", "12", "220", "1", "Chicken Biryani"});
        db.putRows("my_order_cart_history", new String[]{"order_id", "item_id", "purchase_price", "quantity", "item_name"}, lines);
        // Location 102 is made current before start; the assertions below expect it to stay
        // current after login.
        StartTest.saveCurrentLocation("102", "Indiranagar, Bangalore", "Bangalore");
        ArrayList<String[]> older = new ArrayList<>();
        // Location 101 is known with last_used_time "1", which the check further down requires to
        // change.
        older.add(new String[]{"101", "1", "Koramangala, Bangalore", "0", "Bangalore", "0", "0", "Flat 4B"});
        db.putRows("my_locations", new String[]{"id", "last_used_time", "name", "is_current", "city", "latitude", "longitude", "extraLocInfo"}, older);
        db.close();

        MainActivity main = Host.start();
        // The account is new, so what the phone holds is matched against the server's orders: 1001
        // stays, 555 goes.
        signUpAndLogIn(main, "Nisha Rao");
        shown(main, HomeFragment.class);

        db = new DataBaseHelper(main);
        assertArrayEquals(new String[]{"1001"}, db.getRawStringArray("select order_id from my_orders_all", "order_id", null));
        // the seed order is for the stand-in's yesterday (the day before, once midnight passed since it started)
        String date = db.getRawStringArray("select date from my_orders_all", "date", null)[0];
        // Both yesterday and the day before are accepted, in case midnight passed between the
        // server start and this check.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        String yesterday = "Delivery date: " + new SimpleDateFormat("EEE, MMM d").format(day.getTime());
        day.add(Calendar.DATE, -1);
        assertTrue(date, date.equals(yesterday) || date.equals("Delivery date: " + new SimpleDateFormat("EEE, MMM d").format(day.getTime())));
        assertArrayEquals(new String[]{"Delivery time: 01:30 PM"},
                db.getRawStringArray("select time from my_orders_all", "time", null));
        // The SQL || operator joins each line's columns with spaces, and order by _id gives
        // insertion order; the stale and unknown lines are gone.
        assertArrayEquals(new String[]{"11 180 2 Paneer Rice Bowl", "31 60 1 Gulab Jamun"}, db.getRawStringArray(
                "select item_id || ' ' || purchase_price || ' ' || quantity || ' ' || item_name as line"
                        + " from my_order_cart_history order by _id", "line", null));
        // 101 was known: only its last use changes; 102 stays the current location
        assertArrayEquals(new String[]{"102"}, db.getRawStringArray("select id from my_locations where is_current = 1", "id", null));
        // Only a changed last_used_time shows that the known location 101 was touched and not
        // inserted again.
        assertFalse("1".equals(db.getRawStringArray("select last_used_time from my_locations where id = 101", "last_used_time", null)[0]));
        assertEquals("102", MainActivity.finalLocationItem.locationId);
    }

    @Test
    public void signUpFromLoginGivesAPasswordThatLogsIn() throws Exception {
        MainActivity main = Host.start();
        String mobile = freshMobile();
        drawerRow(main, LOGIN);
        shown(main, LoginFragment.class).getView().findViewById(R.id.tv_signup).performClick();
        send(main, mobile, "Meera Iyer");
        // The string resource shown after a password is issued.
        assertEquals(main.getString(R.string.new_password_sent), toast());

        logIn(main, mobile, issued(mobile, 1));
        shown(main, HomeFragment.class);
        // A new account shows its own name, the category FRSHer and 0 points.
        assertEquals("Meera Iyer|FRSHer|0", header(main));
    }

    @Test
    public void forgotPasswordIssuesANewOneAndTheOldStopsWorking() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, LOGIN);
        shown(main, LoginFragment.class).getView().findViewById(R.id.tv_signup).performClick();
        String mobile = freshMobile();
        send(main, mobile, "Kiran Das");

        shown(main, LoginFragment.class).getView().findViewById(R.id.forgotPasswordText).performClick();
        // The same name in lower case is still accepted for this number.
        send(main, mobile, "kiran das");
        assertEquals(main.getString(R.string.new_password_sent), toast());
        logIn(main, mobile, issued(mobile, 1));
        // Issuing password 2 makes password 1 stop working.
        assertEquals("The password does not match this mobile number.", dialogMessage());
        logIn(main, mobile, issued(mobile, 2));
        shown(main, HomeFragment.class);
        assertTrue(header(main).startsWith("Kiran Das|"));
    }

    @Test
    public void aKnownNumberUnderAnotherNameGetsNoPassword() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, LOGIN);
        shown(main, LoginFragment.class).getView().findViewById(R.id.forgotPasswordText).performClick();
        // A known number with a different name must get a refusal, not a password.
        send(main, "9000000001", "Someone Else");
        assertEquals("This mobile number is registered under another name.", toast());
        int toasts = ShadowToast.shownToastCount();
        // Leaving while the signup request is open must not add a toast.
        Host.leaveDuring(main, "/app/signup/", () -> shown(main, ForgotPasswordFragment.class).getView().findViewById(R.id.forgotBtn).performClick());
        assertEquals("no answer for the screen left", toasts, ShadowToast.shownToastCount());
        // The refusal left the existing password unchanged.
        logIn(main, "9000000001", "asha123");
        shown(main, HomeFragment.class);
    }

    @Test
    public void changePasswordFromMyAccountLogsOutAndOnlyTheNewOneWorks() throws Exception {
        MainActivity main = Host.start();
        String mobile = signUpAndLogIn(main, "Anil Kumar");
        drawerRow(main, MY_ACCOUNT);
        shown(main, MyAccountFragment.class).getView().findViewById(R.id.myAccountChangePassBtn).performClick();
        View form = shown(main, ChangePasswordFragment.class).getView();
        // The form is filled in beforehand with the logged-in number.
        assertEquals(mobile, text(form, R.id.mobileChange));
        type(form, R.id.oldPassChange, issued(mobile, 1));
        type(form, R.id.newPassChange, "lunch2day");
        type(form, R.id.newPassAgainChange, "lunch2day");
        form.findViewById(R.id.changePassBtn).performClick();
        // The change is only sent after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shown(main, LoginFragment.class);
        assertEquals(main.getString(R.string.password_changed), toast());
        // A successful change ends the session, so the header falls back to the guest values.
        assertEquals("Guest|Guest|0", header(main));
        assertFalse(new SessionManager(main).checkLogin());
        logIn(main, mobile, issued(mobile, 1));
        assertEquals("The password does not match this mobile number.", dialogMessage());
        logIn(main, mobile, "lunch2day");
        shown(main, HomeFragment.class);
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndUnequalNewOnes() throws Exception {
        MainActivity main = Host.start();
        String mobile = signUpAndLogIn(main, "Ritu Sen");
        main.gotoChangePage();
        View form = shown(main, ChangePasswordFragment.class).getView();
        // Two failing attempts: a wrong old password, then a right old password with new passwords
        // that differ.
        String[][] tries = {{"not-it", "abc", "abc"}, {issued(mobile, 1), "abc", "abd"}};
        String[] reasons = {"The mobile number or the old password is wrong.", "The two new passwords do not match."};
        for (int i = 0; i < tries.length; i++) {
            type(form, R.id.oldPassChange, tries[i][0]);
            type(form, R.id.newPassChange, tries[i][1]);
            type(form, R.id.newPassAgainChange, tries[i][2]);
            ShadowToast.reset();
            form.findViewById(R.id.changePassBtn).performClick();
            // Each attempt also needs the confirm dialog's positive button before it is sent.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(reasons[i], toast());
        }
        // Neither failure ends the session or leaves the form.
        assertTrue(new SessionManager(main).checkLogin());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChangePasswordFragment);

        // The form still holds the second attempt's values; leaving during the request must add no
        // toast.
        Host.leaveDuring(main, "/shop/user/changePassword/", () -> {
            form.findViewById(R.id.changePassBtn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        // The count is 1 because the toast count was reset before the last loop pass, which showed
        // exactly one.
        assertEquals("no answer for the screen left", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void myAccountOffersAGuestLoginThenShowsTheUserAndOpensNotifications() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, MY_ACCOUNT);
        View hub = shown(main, MyAccountFragment.class).getView();
        // For a guest only the login button is offered; logout and change password are hidden.
        assertEquals(View.GONE, hub.findViewById(R.id.myAccountLogoutBtn).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.myAccountChangePassBtn).getVisibility());
        hub.findViewById(R.id.myAccountLoginBtn).performClick();
        logIn(main, "9000000002", "vik456");

        drawerRow(main, MY_ACCOUNT);
        hub = shown(main, MyAccountFragment.class).getView();
        assertEquals("Vikram Shah", text(hub, R.id.myAccountName));
        assertEquals("9000000002", text(hub, R.id.myAccountMobile));
        assertEquals("FRSH Gold", text(hub, R.id.myAccountCategory));
        // Points are compared with MainActivity.points, not a fixed value.
        assertEquals(MainActivity.points, text(hub, R.id.myAccountPoints));
        assertEquals(View.GONE, hub.findViewById(R.id.myAccountLoginBtn).getVisibility());
        hub.findViewById(R.id.myAccountNotificationsBtn).performClick();
        shown(main, NotificationsFragment.class);
    }

    @Test
    public void logoutFromMyAccountEndsTheSessionAndShowsTheGuest() throws Exception {
        MainActivity main = Host.start();
        drawerRow(main, LOGIN);
        logIn(main, "9000000002", "vik456");
        String cookie = MainActivity.sessionId;
        // a feedback the start's popup could not send leaves its error behind
        Host.network(uri -> uri.getPath().equals("/feedback/add/"));
        main.sendFeedback("9000000002", "Late", 2);
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Stops any request from failing; the list returned is checked below for the logout URL.
        List<String> opened = Host.network(uri -> false);
        drawerRow(main, MY_ACCOUNT);
        shown(main, MyAccountFragment.class).getView().findViewById(R.id.myAccountLogoutBtn).performClick();
        // Logout is finished once MainActivity.sessionId is the empty string.
        Host.runUntil(() -> "".equals(MainActivity.sessionId));

        assertEquals(main.getString(R.string.logged_out), toast());
        assertTrue("the session's cookie goes over https", opened.contains("https://meals.example/app/logout/"));
        assertEquals("Guest|Guest|0", header(main));
        assertFalse(new SessionManager(main).checkLogin());
        shown(main, HomeFragment.class);

        // the server forgot the session: a phone still holding it is told so at the next start
        new SessionManager(main).createLoginSession(cookie, "Vikram Shah", "9000000002");
        // The new start must find that the server no longer accepts the cookie and end the local
        // login.
        Host.start();
        assertFalse(new SessionManager(main).checkLogin());
    }

    /** Logout removes only the login: the guest's own name and number (from a guest order) come back. */
    @Test
    public void logoutKeepsTheGuestDetails() throws Exception {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Guest details are saved before start, so the first header shows this guest's name.
        session.createUnknownUser("Ravi", "9111111111");
        session.createEmail("ravi@mail.example");
        MainActivity main = Host.start();
        assertTrue(header(main).startsWith("Ravi|"));
        drawerRow(main, LOGIN);
        logIn(main, "9000000002", "vik456");
        assertTrue(header(main).startsWith("Vikram Shah|"));

        main.logoutNow();
        Host.runUntil(() -> "".equals(MainActivity.sessionId));
        // After logout the header shows the guest's own name, with Guest category and 0 points.
        assertEquals("Ravi|Guest|0", header(main));
        assertEquals("9111111111", MainActivity.mobile);
        assertEquals("ravi@mail.example", session.getEmail().get("eMail"));
    }
}
