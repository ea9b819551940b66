/*
 * Drives the app from its launch through the menu and checkout screens, covering cash and online
 * orders, coupons, delivery dates and slots, points and the final page. Each small helper does one
 * user step and then runs the main looper through Host, so every test is a chain of taps, typed
 * fields and picker choices followed by asserts on shown text, toasts, dialogs, the local database
 * and session values. Waits go through Host.runUntil, awaitView or toastAfter, which keep the
 * looper running until the backend's answer has changed the screen. Host.leaveDuring holds one
 * request open while the test presses back, to check that a screen already left shows nothing.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout, online payment and the final page, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /** From the start at Indiranagar (one kitchen) to its menu, with one plus press per item. */
    static MainActivity toMenu(String... items) throws Exception {
        // The current location is saved before the launch, so home opens with it already chosen
        // and the menu button goes straight to that location's one kitchen.
        StartTest.saveCurrentLocation("102", "Indiranagar, Bangalore", "Bangalore");
        MainActivity main = Host.start();
        main.findViewById(R.id.goToFoodBtn).performClick();
        // Gives the menu 300 ms of looper time to build its pages and rows before plus looks for
        // item names among them.
        Host.run(300);
        for (String item : items) {
            plus(main, item);
        }
        return main;
    }

    static MainActivity toCheckout(String... items) throws Exception {
        return checkout(toMenu(items));
    }

    /**
     * The checkout icon opens checkout only if the cart passes the kitchen's checks; the 300 ms of
     * looper time lets the screen appear before callers read or type into its fields.
     */
    static MainActivity checkout(MainActivity main) {
        main.findViewById(R.id.checkoutImage).performClick();
        Host.run(300);
        return main;
    }

    static void plus(MainActivity main, String item) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Only rows each pager page has already laid out are searched, page by page, and plus is
        // pressed once on the first row whose name matches. Failing when no shown row matches
        // stops a misspelt item from passing silently with an emptier cart.
        for (int page = 0; page < pager.getChildCount(); page++) {
            ListView menu = (ListView) pager.getChildAt(page).findViewById(R.id.foodGridView);
            for (int row = 0; row < menu.getChildCount(); row++) {
                if (item.equals(((TextView) menu.getChildAt(row).findViewById(R.id.foodNameOnGridItem)).getText().toString())) {
                    menu.getChildAt(row).findViewById(R.id.plusBtn).performClick();
                    return;
                }
            }
        }
        fail("no " + item + " on the menu");
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /**
     * Fills the three fields that checkout requires before a coupon or an order; callers pass a
     * fresh mobile so each test orders as a new customer.
     */
    static void customer(MainActivity main, String mobile) {
        type(main, R.id.nameCheckout, "Ravi Kumar");
        type(main, R.id.mobileCheckout, mobile);
        type(main, R.id.emailCheckout, "ravi@mail.example");
    }

    /** Opens a picker (date or time) and chooses a row; returns the picker's rows as shown. */
    static ListAdapter pick(MainActivity main, int picker, int row) {
        main.findViewById(picker).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        // A negative row dismisses the dialog without choosing, which lets a test read the listed
        // dates or slots without changing the selection.
        if (row >= 0) {
            shadowOf(dialog).clickOnItem(row);
        } else {
            dialog.dismiss();
        }
        return rows;
    }

    /**
     * Builds the row view afresh from the adapter, so it also works on rows of a dialog that has
     * been dismissed.
     */
    static String row(ListAdapter rows, int row) {
        return ((TextView) rows.getView(row, null, null).findViewById(R.id.locText)).getText().toString();
    }

    /** Does the step and waits for the green or red toast the stand-in's answer brings; returns its text. */
    static String toastAfter(Runnable step) {
        // The count is taken before the step, so only a toast raised after it ends the wait and an
        // older toast is never mistaken for the answer.
        int shown = ShadowToast.shownToastCount();
        step.run();
        Host.runUntil(() -> ShadowToast.shownToastCount() > shown);
        // The message sits in the toast's custom view under R.id.text rather than in a plain toast
        // text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The code is typed before the press because the apply step reads the field at click time; the
     * result is either the success text or the refusal reason.
     */
    static String applyCoupon(MainActivity main, String code) {
        type(main, R.id.couponCodeCheckout, code);
        return toastAfter(() -> main.findViewById(R.id.applyBtnCheckout).performClick());
    }

    /**
     * Presses the positive button of the newest dialog, whichever confirmation the previous step
     * raised.
     */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Place order, then Yes in the confirmation. */
    static void placeOrder(MainActivity main) {
        main.findViewById(R.id.placeOrderButton).performClick();
        yes();
    }

    /**
     * The view must both exist and be shown, since the final page's views are absent until its
     * fragment is inflated.
     */
    static void awaitView(MainActivity main, int id) {
        Host.runUntil(() -> main.findViewById(id) != null && main.findViewById(id).isShown());
    }


    @Test
    public void aCashOrderForTomorrowIsPlacedStoredAndShownOnTheFinalPage() throws Exception {
        // One Chicken Biryani and one Curd Rice come to 310; CASHBACK30 leaves that amount
        // unchanged and shows up only as 30 of cash back on the final page.
        MainActivity main = toCheckout("Chicken Biryani", "Curd Rice");
        assertEquals("310", text(main, R.id.orderTBDCheckout));
        String mobile = AccountTest.freshMobile();
        customer(main, mobile);
        assertEquals("Coupon applied", applyCoupon(main, "CASHBACK30"));
        // Row 1 of the date picker sets the time to its first slot, 12:00 PM, in place of the
        // express row that today starts with.
        pick(main, R.id.checkoutDateLay, 1);
        assertEquals("12:00 PM", text(main, R.id.checkoutTime));
        placeOrder(main);
        awaitView(main, R.id.actualOrderId);

        // The order id that checkout keeps in its static field must match the final page and the
        // first order stored locally.
        assertEquals("Order ID: " + CheckoutFragment.orderId, text(main, R.id.actualOrderId));
        assertEquals("Delivery time: 12:00 PM", text(main, R.id.actualTime));
        assertEquals("Amount: \u20B9310", text(main, R.id.actualPrice));
        assertEquals("Cash back: \u20B930", text(main, R.id.actualCashBack));
        assertEquals("Indiranagar, Bangalore (Flat 4B)", text(main, R.id.actualLocation));
        assertTrue("a first order from a new number waits for a call", main.findViewById(R.id.svcmtv).isShown());
        // The order, its two cart lines, the current location 102 and the customer's mobile and
        // e-mail must all persist after ordering, so later screens and launches can read them.
        DataBaseHelper db = new DataBaseHelper(main);
        assertEquals(CheckoutFragment.orderId, db.getRawStringArray("select order_id from my_orders_all", "order_id", null)[0]);
        assertEquals(2, db.getRawStringArray("select item_name from my_order_cart_history where order_id = ?", "item_name",
                new String[]{CheckoutFragment.orderId}).length);
        assertEquals("102", db.getRawStringArray("select id from my_locations where is_current = '1'", "id", null)[0]);
        assertEquals(mobile, new SessionManager(main).getUnknownUser().get("unknown_mobile"));
        assertEquals("ravi@mail.example", new SessionManager(main).getEmail().get("eMail"));
    }

    @Test
    public void anOnlineOrderTheGatewayLeavesUnpaidEndsUnsuccessful() throws Exception {
        MainActivity main = toCheckout("Chicken Biryani", "Curd Rice");
        String mobile = AccountTest.freshMobile();
        customer(main, mobile);
        // Choosing online payment relabels the place-order button to the proceed-to-payment text.
        main.findViewById(R.id.PayTMBtn).performClick();
        assertEquals(main.getString(R.string.proceed_to_payment), text(main, R.id.placeOrderButton));
        pick(main, R.id.checkoutDateLay, 1);
        placeOrder(main);
        awaitView(main, R.id.onlineWebView);

        // The host's part: the browser posts to the gateway's page, which sends it on to the gateway's answer.
        HttpURLConnection page = (HttpURLConnection) new URL("https://grocer.example/IE/online/payment/").openConnection();
        // Posts the order id, the mobile and the six-digit order id as the browser's form would;
        // the reply is a page whose form action names the next address.
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("orderId=" + CheckoutFragment.orderId + "&phNo=" + mobile + "&sixDigitOrderId="
                    + CheckoutFragment.sixDigitOrderId).getBytes(StandardCharsets.UTF_8));
        }
        // Only the first action attribute in the reply is taken; if there is none the next assert
        // fails.
        Matcher next = Pattern.compile("action=\"([^\"]+)\"").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(next.find());
        WebView browser = (WebView) main.findViewById(R.id.onlineWebView);
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // The WebViewClient callbacks are called by hand with that address, since the Robolectric
        // WebView loads nothing; the start callback shows the processing text and the finish
        // callback lets the app settle the payment.
        client.onPageStarted(browser, next.group(1), null);
        assertEquals("Please Wait while PayTM is processing...", text(main, R.id.paytmProcessingText));
        client.onPageFinished(browser, next.group(1));

        // The wait ends only on a showing dialog with the unsuccessful-payment message, because
        // this order was left unpaid; no final page may follow it.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && AccountTest.dialogMessage().equals(main.getString(R.string.online_payment_unsuccessful)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("finalPageFragment"));
    }

    /** A PayTM order of two items (with the coupon, if any) placed: the app shows the gateway's page. */
    static MainActivity toPaymentPage(String mobile, String coupon) throws Exception {
        MainActivity main = toCheckout("Chicken Biryani", "Curd Rice");
        customer(main, mobile);
        main.findViewById(R.id.PayTMBtn).performClick();
        // The coupon is applied after online payment is chosen, so it goes with the online order
        // placed below.
        if (coupon != null) {
            assertEquals("Coupon applied", applyCoupon(main, coupon));
        }
        pick(main, R.id.checkoutDateLay, 1);
        placeOrder(main);
        awaitView(main, R.id.onlineWebView);
        return main;
    }

    /** FLAT50 went with an online order left unpaid: back on checkout, applying it again asks to cancel that order. */
    static MainActivity askToFreeFlat50() throws Exception {
        String mobile = AccountTest.freshMobile();
        MainActivity main = toPaymentPage(mobile, "FLAT50");
        // Two back presses leave the payment page and return to checkout, where the same coupon is
        // tried again with the same mobile.
        main.onBackPressed();
        main.onBackPressed();
        awaitView(main, R.id.applyBtnCheckout);

        // The customer fields are filled again, since apply requires them.
        customer(main, mobile);
        type(main, R.id.couponCodeCheckout, "FLAT50");
        main.findViewById(R.id.applyBtnCheckout).performClick();
        // This time no toast comes back: the coupon is held by the unpaid order, so the app asks
        // whether to cancel that order and apply the coupon; callers answer the question.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && AccountTest.dialogMessage().equals(main.getString(R.string.confirm_cancel_and_apply)));
        return main;
    }

    @Test
    public void leavingThePaymentPageBeforeItsStatusComesShowsNothing() throws Exception {
        MainActivity main = toPaymentPage(AccountTest.freshMobile(), null);
        WebView browser = (WebView) main.findViewById(R.id.onlineWebView);
        // A finish on the payment response address starts the app's two-second delay before it
        // asks for the payment status.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "http://www.grocer.example/payment/paytm_response");

        // back twice leaves the page within the two seconds before the app asks for the status
        ShadowAlertDialog.reset();
        main.onBackPressed();
        main.onBackPressed();
        // 2500 ms of looper time passes that two-second delay, and awaitBackground lets any
        // request that was started finish and hand on its answer.
        Host.run(2500);
        Host.awaitBackground();
        // No dialog may appear after the reset, and the app's fragment tag stays on checkout.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("checkoutFragment", MainActivity.globalFTag);
    }

    @Test
    public void aDateWithoutDeliveryTimesIsRefusedBeforeACouponOrAnOrder() throws Exception {
        MainActivity main = toCheckout("Chicken Biryani");
        customer(main, AccountTest.freshMobile());
        // Emptying the selected kitchen's slots after checkout has opened gives a date with no
        // delivery times; both the coupon step and the order step then refuse with a dialog at
        // once, with no looper time run.
        MainActivity.selectedKitchen.timeSlots = new String[0]; // a kitchen whose "timeslot" is [[]]
        pick(main, R.id.checkoutDateLay, 1);
        type(main, R.id.couponCodeCheckout, "FLAT50");
        main.findViewById(R.id.applyBtnCheckout).performClick();
        assertEquals("NO DELIVERY TIME", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        main.findViewById(R.id.placeOrderButton).performClick();
        assertEquals(main.getString(R.string.no_time_checkout), AccountTest.dialogMessage());
    }

    @Test
    public void theFinalPageShowsTheOrderAndBackOrPlaceAnotherStartAgain() throws Exception {
        MainActivity main = toCheckout("Chicken Biryani", "Curd Rice");
        customer(main, AccountTest.freshMobile());
        assertEquals("Coupon applied", applyCoupon(main, "CASHBACK30"));
        // Leaving checkout after CASHBACK30 drops the coupon: the order placed on the second visit
        // comes to 310 with the cash-back line hidden.
        main.onBackPressed();
        awaitView(main, R.id.checkoutImage);
        checkout(main);
        // A second fresh mobile is typed for the new visit, before the date is picked and the
        // order placed.
        customer(main, AccountTest.freshMobile());
        pick(main, R.id.checkoutDateLay, 1);
        placeOrder(main);
        awaitView(main, R.id.placeAnotherBtn);
        assertEquals("Amount: \u20B9310", text(main, R.id.actualPrice));
        assertEquals("the coupon left with the first checkout", View.GONE, main.findViewById(R.id.actualCashBack).getVisibility());

        // Back on the final page finishes the main activity and asks for the splash activity;
        // getNextStartedActivity takes that request off the queue, so the start that Host.follow
        // sees is the one from the place-another button.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.placeAnotherBtn).performClick();
        SplashActivity splash = Host.follow(main, SplashActivity.class);
        MainActivity again = Host.follow(splash, MainActivity.class);
        // The relaunch keeps the saved current location and shows it on home.
        assertEquals("Indiranagar, Bangalore", text(again, R.id.newNodeTextView));
    }

    @Test
    public void aCouponHeldByAnUnpaidOnlineOrderIsFreedByCancellingThatOrder() throws Exception {
        MainActivity main = askToFreeFlat50();
        // Yes cancels the unpaid order and applies FLAT50: 310 - 50 = 260 due.
        assertEquals("Coupon applied", toastAfter(CheckoutTest::yes));
        assertEquals("260", text(main, R.id.orderTADCheckout));
        // Paying by cash this time lets the order reach the final page with the reduced amount.
        main.findViewById(R.id.cashBtn).performClick();
        pick(main, R.id.checkoutDateLay, 1);
        placeOrder(main);
        awaitView(main, R.id.actualPrice);
        assertEquals("Amount: \u20B9260", text(main, R.id.actualPrice));
    }

    @Test
    public void leavingCheckoutWhileTheUnpaidOrderIsCancelledShowsNothing() throws Exception {
        MainActivity main = askToFreeFlat50();
        int toasts = ShadowToast.shownToastCount();
        // The cancel request is held until back has left checkout; its answer must then raise no
        // toast for the screen that is gone.
        Host.leaveDuring(main, "/order/cancelOLPOrder/", CheckoutTest::yes);
        assertEquals("no answer for the screen left", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void couponRulesDecideTheDiscountOrTheRefusal() throws Exception {
        // Two Gulab Jamun stay below FLAT50's ₹200 minimum. The lower-case tenoff is accepted with
        // a discount of 12 and 108 due, so the cart before the discount was 120.
        MainActivity main = toCheckout("Gulab Jamun", "Gulab Jamun");
        customer(main, AccountTest.freshMobile());
        assertEquals("There is no coupon NOPE.", applyCoupon(main, "NOPE"));
        assertEquals("FLAT50 needs a cart of at least \u20B9200.", applyCoupon(main, "FLAT50"));
        assertEquals("0", text(main, R.id.orderDiscountCheckout));
        assertEquals("Coupon applied", applyCoupon(main, "tenoff"));
        assertEquals("12", text(main, R.id.orderDiscountCheckout));
        assertEquals("108", text(main, R.id.orderTADCheckout));

        int toasts = ShadowToast.shownToastCount();
        // The same apply is repeated while back leaves checkout; the held answer must raise no
        // toast.
        Host.leaveDuring(main, "/coupon/apply/", () -> main.findViewById(R.id.applyBtnCheckout).performClick());
        assertEquals("no answer for the screen left", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void applyAsksForNameMobileEmailAndCodeInTurn() throws Exception {
        MainActivity main = toCheckout("Chicken Biryani");
        // Each press shows the title for the first empty required field, in the order name,
        // mobile, e-mail, coupon code. Typing "x" into that field moves the next press on to the
        // next title, and the fourth title has no field to fill.
        String[] titles = {"NAME REQUIRED", "MOBILE NUMBER REQUIRED", "E-MAIL REQUIRED", "COUPON CODE REQUIRED"};
        int[] fields = {R.id.nameCheckout, R.id.mobileCheckout, R.id.emailCheckout};
        for (int i = 0; i < titles.length; i++) {
            main.findViewById(R.id.applyBtnCheckout).performClick();
            assertEquals(titles[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            if (i < fields.length) {
                type(main, fields[i], "x");
            }
        }
    }

    @Test
    public void theDateDecidesTheSlotsAndTheServerRefusesAHolidayAndASmallExpressOrder() throws Exception {
        MainActivity main = toCheckout("Gulab Jamun", "Gulab Jamun");
        customer(main, AccountTest.freshMobile());
        // Today starts on the express row, and its time picker lists five rows with express first.
        assertEquals("Within 30 minutes from now", text(main, R.id.checkoutTime));
        ListAdapter today = pick(main, R.id.checkoutTimeLay, -1);
        assertEquals(5, today.getCount());
        assertEquals("Within 30 minutes from now", row(today, 0));

        // Date row 2 is marked a holiday but can still be chosen. The later date resets the time
        // to 12:00 PM and drops the express row, leaving four slots; slot 2 is 07:00 PM. The
        // refusal only comes when the order is placed.
        ListAdapter dates = pick(main, R.id.checkoutDateLay, 2);
        assertTrue(row(dates, 2).endsWith("(Holiday)"));
        assertEquals("12:00 PM", text(main, R.id.checkoutTime));
        ListAdapter slots = pick(main, R.id.checkoutTimeLay, 2);
        assertEquals("no express row on a later date", 4, slots.getCount());
        assertEquals("07:00 PM", text(main, R.id.checkoutTime));
        assertEquals("We don't deliver on that day. Please pick another date.", toastAfter(() -> placeOrder(main)));

        // Back on today the time returns to express, and placing the order is refused because the
        // two desserts are below the ₹150 express minimum.
        pick(main, R.id.checkoutDateLay, 0);
        assertEquals("Within 30 minutes from now", text(main, R.id.checkoutTime));
        assertEquals("Express delivery needs an order of at least \u20B9150.", toastAfter(() -> placeOrder(main)));

        // The next date avoids both refusals, so only the held order request is tested: leaving
        // before its answer must not open the final page.
        pick(main, R.id.checkoutDateLay, 1);
        Host.leaveDuring(main, "/order/take/v1/", () -> placeOrder(main));
        assertNull("no answer for the screen left", main.getSupportFragmentManager().findFragmentByTag("finalPageFragment"));
    }

    @Test
    public void pointsAreRedeemedInBlocksUpToTheBalance() throws Exception {
        // A logged-in account with a 120-point balance checks out one Chicken Biryani, for which
        // 220 is due when no points are used.
        StartTest.saveCurrentLocation("102", "Indiranagar, Bangalore", "Bangalore");
        MainActivity main = Host.start();
        AccountTest.drawerRow(main, AccountTest.LOGIN);
        AccountTest.logIn(main, "9000000001", "asha123");
        main.findViewById(R.id.goToFoodBtn).performClick();
        Host.run(300);
        plus(main, "Chicken Biryani");
        checkout(main);

        assertEquals("0/120", text(main, R.id.redeemPoints));
        // Each press moves the points by a block of 50 within 0 and the balance, and the amount
        // due falls by 50 per block: 220, 170, 120. From 100, another plus would reach 150 > 120
        // and is ignored; at 0, minus stays at 0.
        int[] presses = {R.id.redeemPlus, R.id.redeemPlus, R.id.redeemPlus, R.id.redeemMinus, R.id.redeemMinus, R.id.redeemMinus};
        // the third plus would pass the balance; the third minus finds nothing left to take back
        String[][] shown = {{"50/120", "170"}, {"100/120", "120"}, {"100/120", "120"}, {"50/120", "170"}, {"0/120", "220"}, {"0/120", "220"}};
        for (int i = 0; i < presses.length; i++) {
            main.findViewById(presses[i]).performClick();
            assertEquals(shown[i][0], text(main, R.id.redeemPoints));
            assertEquals(shown[i][1], text(main, R.id.orderTADCheckout));
        }
    }
}
