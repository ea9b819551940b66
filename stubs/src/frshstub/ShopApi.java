/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Refer a friend, feedback and the blog page.
 */
package frshstub;

public class ShopApi {

    static void register() {
    }
}
