/*
 * Checks that logout clears only the login and leaves the guest, email and notification values,
 * and that an empty session id does not count as a login. Values written through one
 * SessionManager instance are read back through others on the same application, and the logout
 * runs on a separate thread.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void logoutOnABackgroundThreadEndsOnlyTheLogin() throws Exception {
        SessionManager checkout = new SessionManager(RuntimeEnvironment.getApplication());
        // The checkout instance stores the guest name and mobile, the email and the notification
        // preference.
        checkout.createUnknownUser("Ravi", "9111111111");
        checkout.createEmail("ravi@mail.example");
        checkout.createNotificationPref("false");
        // The login is created through a separate instance, yet checkout.checkLogin() sees it.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("sessionid=abc", "Ravi K", "9111111111");
        assertTrue(checkout.checkLogin());

        Thread splash = new Thread(() -> new SessionManager(RuntimeEnvironment.getApplication()).logoutUser());
        // The thread is joined before anything is read, so the logout has finished.
        splash.start();
        splash.join();

        SessionManager main = new SessionManager(RuntimeEnvironment.getApplication());
        assertFalse(main.checkLogin());
        // The session id is gone, while each value set before the login stays as it was.
        assertNull(main.getUserDetails().get("sessionId"));
        assertEquals("Ravi", main.getUnknownUser().get("unknown_name"));
        assertEquals("9111111111", main.getUnknownUser().get("unknown_mobile"));
        assertEquals("ravi@mail.example", main.getEmail().get("eMail"));
        assertEquals("false", main.getNotificationPref().get("notifications_pref"));
    }

    @Test
    public void anEmptySessionIdIsNoLogin() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertFalse(session.checkLogin());
        // A login stored with an empty id still reports no login.
        session.createLoginSession("", "Guest", "");
        assertFalse(session.checkLogin());
    }
}
