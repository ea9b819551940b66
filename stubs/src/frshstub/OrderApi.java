/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Orders: coupons, placing orders and the online payment pages (CheckoutFragment, OnlineWebViewFragment).
 */
package frshstub;

public class OrderApi {

    static void register() {
    }
}
