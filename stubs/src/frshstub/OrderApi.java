/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Orders: coupons, placing orders and the online payment pages (CheckoutFragment, OnlineWebViewFragment).
 * The payment gateways are billing services that can't be had here: their pages answer unpaid, and
 * nothing here ever marks an order paid.
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class OrderApi {

    /** Each gateway's page, the address it sends the browser back to (OnlineWebViewFragment waits for it), its payment mode. */
    static final String[][] GATEWAYS = {
            {"/IE/online/payment/", "http://www.grocer.example/payment/paytm_response", "PAYTM-ONLINE"},
            {"/IE/online/paymentPayUMoney/", "http://grocer.example/payment/payumoney_failure", "PAYUMoney-ONLINE"},
            {"/IE/online/paymentMobiKwik/", "http://grocer.example/payment/mobikwik_response", "MOBIKWIK-ONLINE"},
            {"/IE/online/paymentCitrus/", "http://grocer.example/citrus/ResponsePage", "CITRUS-ONLINE"},
    };
    static final List<String> MODES = Arrays.asList("CASH-ON-DELIVERY", "PAYUMoney-ONLINE", "PAYTM-ONLINE",
            "MOBIKWIK-ONLINE", "CITRUS-ONLINE");

    static void register() {
        Backend.route("/coupon/apply/", call -> couponReply(call.json(), true));
        Backend.route("/order/cancelOLPOrder/", OrderApi::cancelAndApply);
        Backend.route("/order/take/v1/", call -> takeOrder(call, false));
        Backend.route("/order/take/express/v1/", call -> takeOrder(call, true));
        for (String[] gateway : GATEWAYS) {
            Backend.route(gateway[0], OrderApi::paymentPage);
            Backend.route(gateway[1].replaceFirst("^http://[^/]+", ""), call ->
                    Reply.html("<html><body><p>Payment not completed. Your order stays unpaid.</p></body></html>"));
        }
    }

    /** An online order whose payment never came (all of them, here). */
    static boolean unpaidOnline(Store.Order order) {
        return order.paymentMode.endsWith("-ONLINE") && !order.paid;
    }

    // ---- carts and coupons ----

    /** A cart as the server prices it from its own menu, or why it refuses it. */
    static class Priced {
        final List<Store.Line> lines = new ArrayList<>();
        int total;
        String refusal;
    }

    static Priced price(JsonObject cart) {
        Store store = Backend.store;
        Priced p = new Priced();
        String kitchen = str(cart, "kitchen");
        JsonObject location = store.location(str(cart, "deliveryLocationId"));
        if (store.kitchen(kitchen) == null || location == null || !has(location.getAsJsonArray("kitchens"), kitchen)) {
            p.refusal = "This kitchen does not deliver to your location.";
            return p;
        }
        JsonArray items = cart.has("foodItems") ? cart.getAsJsonArray("foodItems") : new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = store.foodItem(num(e.getAsJsonObject(), "id"));
            int quantity = num(e.getAsJsonObject(), "quantity");
            if (item == null || !has(item.getAsJsonArray("kitchens"), kitchen) || quantity <= 0) {
                p.refusal = "Your cart holds an item this kitchen does not serve.";
                return p;
            }
            if (!item.get("isInStock").getAsBoolean() || !item.get("available").getAsBoolean()) {
                p.refusal = item.get("name").getAsString() + ": " + item.get("unavailabilityReason").getAsString();
                return p;
            }
            Store.Line line = new Store.Line();
            line.id = item.get("id").getAsInt();
            line.name = item.get("name").getAsString();
            line.price = Store.price(item);
            line.quantity = quantity;
            p.lines.add(line);
            p.total += line.price * line.quantity;
        }
        if (p.lines.isEmpty()) {
            p.refusal = "Your cart is empty.";
        }
        return p;
    }

    /** A coupon's rules for a customer's cart: its discount and cash back, or why it does not apply. */
    static class Coupon {
        String code, refusal;
        int discount, cashBack;
        /** The customer's unpaid online orders that hold the coupon. */
        final List<String> heldBy = new ArrayList<>();
    }

    static Coupon coupon(String code, String mobile, int total) {
        Store store = Backend.store;
        Coupon c = new Coupon();
        JsonObject rules = null;
        for (JsonElement e : store.data.getAsJsonArray("coupons")) {
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code.trim())) {
                rules = e.getAsJsonObject();
            }
        }
        if (rules == null) {
            c.refusal = "There is no coupon " + code.trim() + ".";
            return c;
        }
        c.code = rules.get("code").getAsString();
        int minCart = rules.get("minCart").getAsInt();
        if (total < minCart) {
            c.refusal = c.code + " needs a cart of at least \u20B9" + minCart + ".";
            return c;
        }
        for (Store.Order o : store.ordersOf(mobile)) {
            if (!o.cancelled && c.code.equals(o.coupon)) {
                if (!unpaidOnline(o)) {
                    c.refusal = "You have already used " + c.code + ".";
                    return c;
                }
                c.heldBy.add(o.orderId);
            }
        }
        if (!c.heldBy.isEmpty()) {
            c.refusal = c.code + " is held by your unpaid online order.";
        }
        int flat = rules.get("flat").getAsInt();
        int max = rules.get("maxDiscount").getAsInt();
        c.discount = flat > 0 ? flat : total * rules.get("percent").getAsInt() / 100;
        c.discount = Math.min(max > 0 ? Math.min(c.discount, max) : c.discount, total);
        c.cashBack = rules.get("cashBack").getAsInt();
        return c;
    }

    /** The answer to a coupon request; the cancel popup is offered only where the app asks it. */
    static Reply couponReply(JsonObject request, boolean offerCancel) {
        Priced p = price(obj(request, "cart"));
        if (p.refusal != null) {
            return refusal(p.refusal);
        }
        Coupon c = coupon(str(request, "couponCode"), str(request, "mobileNumber"), p.total);
        JsonObject out = new JsonObject();
        if (c.refusal != null) {
            out.addProperty("status", false);
            out.addProperty("validation", c.refusal);
            if (offerCancel && !c.heldBy.isEmpty()) {
                out.addProperty("showCancelPopUp", true);
                JsonArray ids = new JsonArray();
                c.heldBy.forEach(ids::add);
                out.add("orderIdList", ids);
            }
        } else {
            out.addProperty("status", true);
            out.addProperty("couponCode", c.code);
            out.addProperty("totalBeforeDiscount", p.total);
            out.addProperty("discountAmount", c.discount);
            out.addProperty("totalAfterDiscount", p.total - c.discount);
            out.addProperty("cashBackAmount", c.cashBack);
        }
        JsonArray answer = new JsonArray();
        answer.add(out);
        return Reply.json(answer);
    }

    /** Cancels the customer's unpaid online orders that hold the coupon, then applies it. */
    static Reply cancelAndApply(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String mobile = str(request, "mobileNumber");
        List<Store.Order> orders = new ArrayList<>();
        JsonArray ids = request.has("orderIdList") ? request.getAsJsonArray("orderIdList") : new JsonArray();
        for (JsonElement id : ids) {
            Store.Order o = store.order(id.getAsString());
            if (o == null || !o.mobile.equals(mobile) || o.cancelled || !unpaidOnline(o)) {
                return refusal("Order " + id.getAsString() + " can't be cancelled.");
            }
            orders.add(o);
        }
        synchronized (OrderApi.class) {
            for (Store.Order o : orders) {
                o.cancelled = true;
                Store.User user = store.user(o.mobile);
                if (user != null) {
                    user.points += o.pointsUsed;
                }
            }
        }
        return couponReply(request, false);
    }

    // ---- orders ----

    static Reply takeOrder(Call call, boolean express) {
        Store store = Backend.store;
        JsonObject request = call.json();
        JsonObject cart = obj(request, "cart");
        JsonObject customer = obj(cart, "customer");
        String name = str(customer, "name"), mobile = str(customer, "number"), email = str(customer, "email");
        if (name.isEmpty() || !mobile.matches("\\d{10}") || !email.matches("[^@\\s]+@[^@\\s]+")) {
            return refusal("Please give your name, a 10-digit mobile number and your e-mail address.");
        }
        Priced p = price(cart);
        if (p.refusal != null) {
            return refusal(p.refusal);
        }
        JsonObject kitchen = store.kitchen(str(cart, "kitchen"));
        if (p.total < kitchen.get("minOrder").getAsInt()) {
            return refusal("The minimum order for this kitchen is \u20B9" + kitchen.get("minOrder").getAsInt() + ".");
        }
        if (p.total != num(cart, "totalAmountBeforeDiscount")) {
            return refusal("Prices have changed. Please open the menu again.");
        }
        String mode = str(cart, "paymentMode");
        if (!MODES.contains(mode)) {
            return refusal("Please choose a payment method.");
        }
        long day = cart.get("deliveryDay").getAsLong(), time = cart.get("deliveryTime").getAsLong();
        String when = express ? expressRefusal(kitchen, day, p.total) : slotRefusal(kitchen, day, time);
        if (when != null) {
            return refusal(when);
        }
        Coupon c = null;
        if (!str(request, "couponCode").isEmpty()) {
            c = coupon(str(request, "couponCode"), mobile, p.total);
            if (c.refusal != null) {
                return refusal(c.refusal);
            }
        }
        int discount = c == null ? 0 : c.discount;
        int points = num(cart, "pointsToUse");
        Store.User user = call.user();
        int block = Integer.parseInt(store.data.get("pointsBlockSize").getAsString());
        if (points != 0 && user == null) {
            return refusal("Please log in to redeem points.");
        }

        Store.Order order = new Store.Order();
        JsonObject line;
        synchronized (OrderApi.class) {
            if (points != 0 && (points < 0 || points % block != 0 || points > user.points || discount + points > p.total)) {
                return refusal("Points are redeemed in steps of " + block + ", up to your balance and the order's amount.");
            }
            boolean knownNumber = user != null || store.lastOrder(mobile) != null;
            int next = 1;
            for (Store.Order o : store.orders) {
                next = Math.max(next, Integer.parseInt(o.orderId) + 1);
            }
            order.orderId = Integer.toString(next);
            order.sixDigitOrderId = String.format("%06d", next);
            order.mobile = mobile;
            order.name = name;
            order.email = email;
            order.kitchen = kitchen.get("kitchenName").getAsString();
            order.city = str(cart, "city");
            order.locationId = str(cart, "deliveryLocationId");
            order.extraLoc = str(cart, "customerAddressComplete");
            order.paymentMode = mode;
            order.coupon = c == null ? null : c.code;
            order.express = express;
            order.deliveryDay = day;
            order.deliveryTime = time;
            order.placedAt = System.currentTimeMillis();
            order.totalBeforeDiscount = p.total;
            order.discount = discount;
            order.cashBack = c == null ? 0 : c.cashBack;
            order.pointsUsed = points;
            order.lines.addAll(p.lines);
            if (user != null) {
                user.points -= points;
            }
            store.orders.add(order);

            line = new JsonObject();
            line.addProperty("orderId", order.orderId);
            line.addProperty("sixDigitOrderId", order.sixDigitOrderId);
            JsonObject customerOut = new JsonObject();
            customerOut.addProperty("mobileNo", mobile);
            line.add("customer", customerOut);
            line.addProperty("totalAmountCalculatedByServer", p.total);
            line.addProperty("discountAmt", discount + points);
            line.addProperty("finalAmount", order.finalAmount());
            // Online orders wait for their payment; a first order from an unknown number waits for a verification call.
            line.addProperty("orderStatusActual", unpaidOnline(order) ? "OLP in proc" : knownNumber ? "Received" : "VFCN Pending");
        }
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("paymentMode", mode);
        out.add("cart", lines);
        JsonArray answer = new JsonArray();
        answer.add(out);
        return Reply.json(answer);
    }

    /** A slot order: an offered day that is no holiday, one of the kitchen's slots, at least an hour from now. */
    static String slotRefusal(JsonObject kitchen, long day, long time) {
        JsonObject data = Backend.store.data;
        LocalDate date = Instant.ofEpochMilli(day).atZone(ZoneId.systemDefault()).toLocalDate();
        long offset = ChronoUnit.DAYS.between(LocalDate.now(), date);
        if (offset < 0 || offset >= data.get("daysOffered").getAsInt() || offset == data.get("holidayInDays").getAsInt()) {
            return "We don't deliver on that day. Please pick another date.";
        }
        LocalTime slot = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalTime();
        boolean known = false;
        for (JsonElement s : kitchen.getAsJsonArray("slots")) {
            known |= LocalTime.parse(s.getAsString()).equals(slot);
        }
        if (!known) {
            return "Please pick one of the kitchen's time slots.";
        }
        if (date.atTime(slot).isBefore(LocalDateTime.now().plusHours(1))) {
            return "That time slot has passed. Please pick a later one.";
        }
        return null;
    }

    /** An express order: today, while express is on, from the express minimum, while the kitchen can still deliver. */
    static String expressRefusal(JsonObject kitchen, long day, int total) {
        JsonObject data = Backend.store.data;
        if (!data.get("expressOn").getAsBoolean()) {
            return "Express delivery is off. Please pick a time slot.";
        }
        if (!Instant.ofEpochMilli(day).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now())) {
            return "Express delivery is for today only.";
        }
        int minimum = data.get("minimumAmountExpress").getAsInt();
        if (total < minimum) {
            return "Express delivery needs an order of at least \u20B9" + minimum + ".";
        }
        LocalTime now = LocalTime.now();
        LocalTime ready = now.plusMinutes(kitchen.get("locParQryTime").getAsInt());
        if (now.isBefore(LocalTime.parse(kitchen.get("opens").getAsString()))
                || ready.isBefore(now) || ready.isAfter(LocalTime.parse(kitchen.get("closes").getAsString()))) {
            return "The kitchen can't deliver express just now. Please pick a time slot.";
        }
        return null;
    }

    // ---- the payment pages ----

    /** The gateway's page: for an unpaid online order it sends the browser on to the gateway's answer, unpaid. */
    static Reply paymentPage(Call call) {
        String[] gateway = null;
        for (String[] g : GATEWAYS) {
            if (g[0].equals(call.path)) {
                gateway = g;
            }
        }
        Map<String, String> form = call.form();
        Store.Order order = Backend.store.order(form.getOrDefault("orderId", ""));
        if (order == null || !order.mobile.equals(form.get("phNo")) || order.cancelled || !unpaidOnline(order)
                || !order.paymentMode.equals(gateway[2])) {
            return Reply.html("<html><body><p>There is no unpaid online order to pay here.</p></body></html>");
        }
        return Reply.html("<html><body onload=\"document.forms[0].submit()\">"
                + "<p>The payment service can't be reached. Order " + order.sixDigitOrderId + " stays unpaid.</p>"
                + "<form method=\"post\" action=\"" + gateway[1] + "\">"
                + "<input type=\"hidden\" name=\"orderId\" value=\"" + order.orderId + "\">"
                + "<input type=\"hidden\" name=\"status\" value=\"failure\">"
                + "<input type=\"submit\" value=\"Back to the app\"></form></body></html>");
    }

    // ---- JSON ----

    static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    static boolean has(JsonArray array, String value) {
        if (array != null) {
            for (JsonElement e : array) {
                if (e.getAsString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Reply refusal(String validation) {
        JsonObject out = new JsonObject();
        out.addProperty("status", false);
        out.addProperty("validation", validation);
        JsonArray answer = new JsonArray();
        answer.add(out);
        return Reply.json(answer);
    }
}
