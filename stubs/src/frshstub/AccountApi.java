/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Accounts: login, sign-up, password change and logout.
 */
package frshstub;

public class AccountApi {

    static void register() {
    }
}
