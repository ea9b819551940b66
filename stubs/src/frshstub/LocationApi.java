/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Locations: search and service-area checks (FragmentLocationNodeSearch).
 */
package frshstub;

public class LocationApi {

    static void register() {
    }
}
