/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Order status and cancelling (TrackOrderFragment, CancelOrderFragment, OnlineWebViewFragment).
 */
package frshstub;

public class TrackApi {

    static void register() {
    }
}
