/*
 * Drives the order screens of MainActivity under Robolectric: tracking an order, cancelling one,
 * and listing previous orders. Each test seeds the local order tables with storeLocalOrder and
 * sets a guest session with startAs. It then opens a screen and uses Host to run the main looper
 * until the screen, toast or dialog it checks is up. Toasts are counted through ShadowToast, so
 * every toast check passes the number already shown, and dialogs are read from the latest
 * AlertDialog.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Track, cancel and my previous orders, against the stand-in's orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest {

    /** The stand-in's seed order 1001 of 9000000001 was delivered yesterday (read only here). */
    static final String ASHA = "9000000001";
    /** The stand-in's seed order 5001 of this mobile is an unpaid online order placed at its start; only the cancel test changes it. */
    static final String MEERA = "9123400008";

    /** A placed order in the local tables, as checkout writes it; lines are {item_id, unit price, quantity, name}. */
    static void storeLocalOrder(String orderId, String date, String time, String[]... lines) {
        // Writes one header row with the fixed location "101" into my_orders_all, then one
        // my_order_cart_history row per line, each prefixed with the order id so the lines join to
        // their header.
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<String[]> order = new ArrayList<>();
        order.add(new String[]{orderId, "101", date, time});
        db.putRows("my_orders_all", new String[]{"order_id", "location_id", "date", "time"}, order);
        ArrayList<String[]> rows = new ArrayList<>();
        for (String[] line : lines) {
            // The four values are copied in the order of the column list below; a line with fewer
            // than four values throws ArrayIndexOutOfBoundsException.
            rows.add(new String[]{orderId, line[0], line[1], line[2], line[3]});
        }
        db.putRows("my_order_cart_history", new String[]{"order_id", "item_id", "purchase_price", "quantity", "item_name"}, rows);
        // Each call opens and closes its own helper once both tables are written.
        db.close();
    }

    /** The app's start for a guest who ordered from this mobile. */
    static MainActivity startAs(String mobile) throws Exception {
        // The guest mobile is saved before Host.start(), and the tests then expect it in the order
        // screens' mobile fields.
        new SessionManager(RuntimeEnvironment.getApplication()).createUnknownUser("Guest", mobile);
        return Host.start();
    }

    static Fragment shown(MainActivity main) {
        // Returns null while no fragment is in content_frame, which the instanceof waits below
        // treat as not ready.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a drawer row and waits until its screen is up and has read the local orders. */
    static void openFromDrawer(MainActivity main, int row, Class<? extends Fragment> screen) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The view passed is null; both position and id are the row index.
        drawer.performItemClick(null, row, row);
        // Waits for the screen class first, then runs a fixed 500 more so the fields the tests
        // read have been filled.
        Host.runUntil(() -> screen.isInstance(shown(main)));
        Host.run(500);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits for the toast after the given number of toasts; returns its text and colour. */
    static String[] nextToast(int shownBefore) {
        // shownBefore is the toast count before the action, so 0 waits for the first toast and 1
        // for the second; the latest toast is then read.
        Host.runUntil(() -> ShadowToast.shownToastCount() > shownBefore);
        View view = ShadowToast.getLatestToast().getView();
        // The background must be a ColorDrawable or the cast throws; only that exact colour value
        // maps to "green", and every other colour maps to "red".
        int colour = ((ColorDrawable) view.getBackground()).getColor();
        return new String[]{((TextView) view.findViewById(R.id.text)).getText().toString(), colour == 0xFF2E7D32 ? "green" : "red"};
    }

    static void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog is not the cancel confirmation, so a required-field dialog
        // can't be clicked by mistake; button is an AlertDialog.BUTTON_ constant.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_cancel), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    static String dialogTitle() {
        // The required-field checks show their messages as dialog titles, and this reads the
        // latest one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void trackFromTheDrawerShowsTheImageOfTheNewestOrdersCurrentStatus() throws Exception {
        // Two local orders are stored so the screen has to pick the newer one, 1001, and not 1000.
        storeLocalOrder("1000", "Sun, Dec 13", "01:30 PM", new String[]{"12", "220", "1", "Chicken Biryani"});
        storeLocalOrder("1001", "Mon, Dec 14", "01:30 PM", new String[]{"11", "180", "2", "Paneer Rice Bowl"});
        // opened collects the URLs the app opens and is searched for the status request at the
        // end.
        List<String> opened = Host.network(uri -> false);
        MainActivity main = startAs(ASHA);
        openFromDrawer(main, 2, TrackOrderFragment.class);
        // The PICASSO log line under the screen's tag is taken as the sign that the image load is
        // done before the image is compared.
        Host.runUntil(() -> ShadowLog.getLogsForTag(TrackOrderFragment.TAG).stream().anyMatch(l -> l.msg.startsWith("PICASSO")));

        assertEquals("1001", text(main, R.id.orderIdTrack));
        assertEquals(ASHA, text(main, R.id.mobileTrack));
        ImageView image = (ImageView) main.findViewById(R.id.trackOrderImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cancelledTrack).getVisibility());
        Bitmap delivered;
        // The expected image is fetched from the same address and decoded, then compared with the
        // shown bitmap pixel by pixel through sameAs.
        try (InputStream in = new URL("http://shop.example/track/delivered.png").openStream()) {
            delivered = BitmapFactory.decodeStream(in);
        }
        assertTrue("the Delivered image", delivered.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertTrue("the session's cookie goes over https", opened.contains("https://shop.example/consumerAPP/send/order/status/"));
    }

    @Test
    public void trackAsksForEmptyFieldsAndShowsTheServersReasonForAnotherMobilesOrder() throws Exception {
        // Started without startAs, so no guest mobile is filled in and both fields begin empty.
        MainActivity main = Host.start();
        main.findViewById(R.id.trackOrderTextView).performClick();
        Host.runUntil(() -> shown(main) instanceof TrackOrderFragment);
        Host.run(500);

        // Fields are checked in order, mobile first and then the order id, and each check stops
        // the request.
        main.findViewById(R.id.trackBtn).performClick();
        assertEquals("MOBILE NUMBER REQUIRED", dialogTitle());
        ((EditText) main.findViewById(R.id.mobileTrack)).setText(MEERA);
        main.findViewById(R.id.trackBtn).performClick();
        assertEquals("ORDER ID REQUIRED", dialogTitle());
        ((EditText) main.findViewById(R.id.orderIdTrack)).setText("1001");
        main.findViewById(R.id.trackBtn).performClick();

        // Order 1001 belongs to ASHA, so asking for it with MEERA's mobile gets the server's
        // refusal as the first toast and no image.
        assertEquals("No order 1001 was placed from " + MEERA + ".", nextToast(0)[0]);
        assertEquals(View.GONE, main.findViewById(R.id.trackOrderImage).getVisibility());

        // The click is made while the status request is in flight and the screen is left; the
        // count staying at 1 shows that no answer toast came afterwards.
        Host.leaveDuring(main, "/consumerAPP/send/order/status/", () -> main.findViewById(R.id.trackBtn).performClick());
        assertEquals("no answer for the screen left", 1, ShadowToast.shownToastCount());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void cancelAfterYesGoesHomeAndTrackingThenShowsTheOrderCancelled() throws Exception {
        // The local order gives the cancel screen an id to prefill for this mobile.
        storeLocalOrder("5001", "Tue, Dec 15", "08:00 PM", new String[]{"13", "90", "1", "Curd Rice"});
        MainActivity main = startAs(MEERA);
        // Drawer row 3 is the cancel screen; it is expected to prefill the newest local order and
        // the guest mobile.
        openFromDrawer(main, 3, CancelOrderFragment.class);
        assertEquals("5001", text(main, R.id.cancelOrderId));
        assertEquals(MEERA, text(main, R.id.cancelOrderMobileNumber));

        main.findViewById(R.id.cancelOrderBtn).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        String[] toast = nextToast(0);
        assertEquals("Order 5001 is cancelled.", toast[0]);
        assertEquals("green", toast[1]);
        // A successful cancel leaves the screen and goes home.
        Host.runUntil(() -> shown(main) instanceof HomeFragment);

        main.findViewById(R.id.trackOrderTextView).performClick();
        // Both conditions are awaited together because the screen appears before the status answer
        // sets the cancelled marker.
        Host.runUntil(() -> shown(main) instanceof TrackOrderFragment
                && main.findViewById(R.id.cancelledTrack).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.trackOrderImage).getVisibility());
    }

    @Test
    public void cancelRefusesOnNoADeliveredOrderAnotherPhonesOrderAndAnEmptyId() throws Exception {
        storeLocalOrder("1001", "Mon, Dec 14", "01:30 PM", new String[]{"11", "180", "2", "Paneer Rice Bowl"});
        MainActivity main = startAs(ASHA);
        openFromDrawer(main, 3, CancelOrderFragment.class);

        // The first attempt is answered No, and after a further 1000 no toast has appeared.
        main.findViewById(R.id.cancelOrderBtn).performClick();
        confirm(AlertDialog.BUTTON_NEGATIVE);
        Host.run(1000);
        assertEquals("No sends nothing", 0, ShadowToast.shownToastCount());

        main.findViewById(R.id.cancelOrderBtn).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Yes on the delivered order 1001 gives the first toast, the server's refusal.
        assertEquals("Order 1001 is already delivered and can no longer be cancelled.", nextToast(0)[0]);
        ((EditText) main.findViewById(R.id.cancelOrderMobileNumber)).setText(MEERA);
        main.findViewById(R.id.cancelOrderBtn).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The delivered refusal was toast 1, so this waits for the second one.
        String[] toast = nextToast(1);
        assertEquals("No order 1001 was placed from " + MEERA + ".", toast[0]);
        assertEquals("red", toast[1]);
        // A refusal keeps the cancel screen open.
        assertTrue(shown(main) instanceof CancelOrderFragment);

        ((EditText) main.findViewById(R.id.cancelOrderId)).setText("");
        // An empty id is refused with a dialog title before any confirmation is asked.
        main.findViewById(R.id.cancelOrderBtn).performClick();
        assertEquals("ORDER ID REQUIRED", dialogTitle());

        ((EditText) main.findViewById(R.id.cancelOrderId)).setText("1001");
        // The confirmation is answered while the cancel request is in flight and the screen is
        // left, so the count must stay at 2.
        Host.leaveDuring(main, "/order/cancel/", () -> {
            main.findViewById(R.id.cancelOrderBtn).performClick();
            confirm(AlertDialog.BUTTON_POSITIVE);
        });
        assertEquals("no answer for the screen left", 2, ShadowToast.shownToastCount());
    }

    @Test
    public void myPreviousOrdersListsTheLocalOrdersNewestFirstWithTheirLines() throws Exception {
        // Two orders, the newer one with two lines, check both the newest-first order and
        // multi-line text.
        storeLocalOrder("1001", "Mon, Dec 14", "01:30 PM", new String[]{"11", "180", "2", "Paneer Rice Bowl"});
        storeLocalOrder("5001", "Tue, Dec 15", "08:00 PM", new String[]{"13", "90", "1", "Curd Rice"},
                new String[]{"31", "60", "2", "Gulab Jamun"});
        MainActivity main = startAs(MEERA);
        openFromDrawer(main, 4, MyOrdersFragment.class);

        ListView list = (ListView) main.findViewById(R.id.myOrdersList);
        // Waits until both orders have been loaded into the adapter.
        Host.runUntil(() -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Order ID: 5001", ((TextView) newest.findViewById(R.id.my_order_id)).getText().toString());
        // Date and time are joined by two spaces.
        assertEquals("Tue, Dec 15  08:00 PM", ((TextView) newest.findViewById(R.id.my_order_date_time)).getText().toString());
        // Each line is name, "x", the quantity, three spaces, then the rupee sign and unit price
        // times quantity: 90 × 1 = 90 and 60 × 2 = 120.
        assertEquals("Curd Rice x 1   \u20B990\nGulab Jamun x 2   \u20B9120", ((TextView) newest.findViewById(R.id.my_order_lines)).getText().toString());
        // The amount is the sum of the line totals: 90 + 120 = 210.
        assertEquals("Amount: \u20B9210", ((TextView) newest.findViewById(R.id.my_order_total)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        // 180 × 2 = 360 for the single line of the older order.
        assertEquals("Paneer Rice Bowl x 2   \u20B9360", ((TextView) older.findViewById(R.id.my_order_lines)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.noOrdersText).getVisibility());
    }

    @Test
    public void myPreviousOrdersSaysSoWhenThereAreNone() throws Exception {
        // No local orders are stored, so the list must be empty and the note shown.
        MainActivity main = Host.start();
        openFromDrawer(main, 4, MyOrdersFragment.class);
        Host.runUntil(() -> main.findViewById(R.id.noOrdersText).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) main.findViewById(R.id.myOrdersList)).getAdapter().getCount());
    }
}
