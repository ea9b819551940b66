/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Background work: server messages and location data (MonitorService, MonitorServiceForLocationData).
 */
package frshstub;

public class AlarmApi {

    static void register() {
    }
}
