/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Accounts: login, sign-up, password change and logout.
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class AccountApi {

    /** How many passwords the stand-in has issued to each mobile number. */
    private static final Map<String, Integer> issued = new ConcurrentHashMap<>();

    static void register() {
        Backend.route("/consumerAPP/auth/v1/", AccountApi::login);
        Backend.route("/app/signup/", AccountApi::signUp);
        Backend.route("/shop/user/changePassword/", AccountApi::changePassword);
        Backend.route("/app/logout/", AccountApi::logout);
    }

    static JsonObject status(boolean status, String validation) {
        JsonObject s = new JsonObject();
        s.addProperty("status", status);
        s.addProperty("validation", validation);
        return s;
    }

    /**
     * LoginFragment: {username, password, ordersList: the order ids the app holds}. The app
     * replaces its order tables with the list it gets, so the list holds the user's orders and the
     * orders the app sent that the server knows, oldest first (the app treats the last row as its
     * newest order).
     */
    static Reply login(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        Store.User user = store.user(OrderApi.str(request, "username"));
        JsonObject out = new JsonObject();
        if (user == null) {
            out.add("loginStatusInformation", status(false, "This mobile number has no account. Please sign up."));
            return Reply.json(out);
        }
        if (!user.password.equals(OrderApi.str(request, "password"))) {
            out.add("loginStatusInformation", status(false, "The password does not match this mobile number."));
            return Reply.json(out);
        }
        JsonObject loginStatus = status(true, "Welcome, " + user.name);
        loginStatus.addProperty("nameToDisplay", user.name);
        out.add("loginStatusInformation", loginStatus);

        JsonObject gift = new JsonObject();
        gift.addProperty("loyaltyPoints", Integer.toString(user.points));
        gift.addProperty("category", user.category);
        out.add("giftCategoryInformation", gift);

        Set<String> held = new HashSet<>();
        if (request.has("ordersList")) {
            for (JsonElement id : request.getAsJsonArray("ordersList")) {
                held.add(id.getAsString());
            }
        }
        List<Store.Order> orders = new ArrayList<>();
        for (Store.Order o : store.orders) {
            if (o.mobile.equals(user.mobile) || held.contains(o.orderId)) {
                orders.add(o);
            }
        }
        orders.sort(Comparator.comparingLong(o -> o.placedAt));
        JsonArray list = new JsonArray();
        for (Store.Order o : orders) {
            list.add(orderJson(store, o));
        }
        JsonObject orderList = new JsonObject();
        orderList.addProperty("status", true);
        orderList.add("ordersList", list);
        out.add("orderListInformation", orderList);
        return Reply.json(out).header("Set-Cookie", store.startSession(user));
    }

    static JsonObject orderJson(Store store, Store.Order o) {
        JsonObject location = store.location(o.locationId);
        JsonObject order = new JsonObject();
        order.addProperty("orderTag", o.orderId);
        order.addProperty("deliveryLocationId", o.locationId);
        JsonObject date = new JsonObject();
        date.addProperty("date", Long.toString(o.deliveryDay));
        order.add("deliveryDate", date);
        order.addProperty("deliveryTime", Long.toString(o.deliveryTime));
        JsonArray cart = new JsonArray();
        for (Store.Line line : o.lines) {
            JsonObject item = new JsonObject();
            item.addProperty("id", line.id);
            item.addProperty("itemPrice", line.price);
            item.addProperty("quantity", line.quantity);
            item.addProperty("name", line.name);
            cart.add(item);
        }
        order.add("itemCart", cart);
        order.add("deliveryLocation", location.get("path"));
        order.addProperty("deliveryCity", o.city);
        order.add("deliveryLatitude", location.get("latitude"));
        order.add("deliveryLongitude", location.get("longitude"));
        order.addProperty("deliveryCustomerAddress", o.extraLoc);
        order.add("deliveryKitchens", store.kitchensJson(location));
        return order;
    }

    /**
     * ForgotPasswordFragment, which is also the sign-up screen: {mobileNo, userName, email}. A new
     * mobile number gets an account; a known one with its own name gets a new password. The
     * password is "sent" by writing it to this stand-in's log (no SMS can be sent here); it is
     * "frsh", the number's last four digits and how many passwords that number has been given.
     */
    static Reply signUp(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String mobile = OrderApi.str(request, "mobileNo");
        String name = OrderApi.str(request, "userName");
        String email = OrderApi.str(request, "email");
        JsonArray out = new JsonArray();
        if (!mobile.matches("\\d{10}")) {
            out.add(status(false, "Please enter a 10-digit mobile number."));
            return Reply.json(out);
        }
        if (name.isEmpty()) {
            out.add(status(false, "Please enter your name."));
            return Reply.json(out);
        }
        Store.User user = store.user(mobile);
        if (user != null && !user.name.equalsIgnoreCase(name)) {
            out.add(status(false, "This mobile number is registered under another name."));
            return Reply.json(out);
        }
        if (user == null) {
            user = new Store.User();
            user.mobile = mobile;
            user.name = name;
            user.email = email;
            user.category = "FRSHer";
            String letters = name.replaceAll("[^A-Za-z]", "").toUpperCase();
            user.referralCode = letters.substring(0, Math.min(4, letters.length())) + mobile.substring(6);
            store.users.add(user);
        }
        user.password = "frsh" + mobile.substring(6) + issued.merge(mobile, 1, Integer::sum);
        System.out.println("password for " + mobile + " sent: " + user.password);
        out.add(status(true, "Your password has been sent to " + mobile + "."));
        return Reply.json(out);
    }

    /**
     * ChangePasswordFragment, a form: userName (the mobile), oldPassword, newPassword1,
     * newPassword2. A changed password ends the user's sessions.
     */
    static Reply changePassword(Call call) {
        Store store = Backend.store;
        Map<String, String> form = call.form();
        Store.User user = store.user(form.getOrDefault("userName", ""));
        String newPassword = form.getOrDefault("newPassword1", "");
        if (user == null || !user.password.equals(form.get("oldPassword"))) {
            return Reply.json(status(false, "The mobile number or the old password is wrong."));
        }
        if (newPassword.isEmpty() || !newPassword.equals(form.get("newPassword2"))) {
            return Reply.json(status(false, "The two new passwords do not match."));
        }
        user.password = newPassword;
        store.sessions.values().removeIf(user.mobile::equals);
        return Reply.json(status(true, "Your password has been changed."));
    }

    /** MainActivity.logoutNow: ends the session the Cookie names. */
    static Reply logout(Call call) {
        String token = Store.sessionToken(call.cookie);
        boolean ended = token != null && Backend.store.sessions.remove(token) != null;
        return Reply.json(status(ended, ended ? "You are logged out." : "There was no session to end."));
    }
}
