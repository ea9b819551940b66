/*
 * Part of the stand-in for the app's backend server (see Backend.java): its data, read from
 * stubs/data.json, and the state it keeps in memory (users, sessions, orders, feedback, refers,
 * error reports). Times of day in the data become epoch milliseconds of the server's today.
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    public final JsonObject data;
    /** Paths (without the leading slash) of every image the data names. */
    public final Set<String> images = new HashSet<>();
    /** The moment the stand-in started. */
    public final long startedAt = System.currentTimeMillis();

    public final List<User> users = new CopyOnWriteArrayList<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    public final List<String> errorReports = new CopyOnWriteArrayList<>();

    public static class User {
        public String mobile, name, email, password, category, referralCode;
        public int points;
        /** Friends this user referred: name and number of each. */
        public final List<String[]> refers = new ArrayList<>();
    }

    public static class Line {
        public int id, price, quantity;
        public String name;
    }

    public static class Order {
        public String orderId, sixDigitOrderId, mobile, name, email, kitchen, city, locationId, extraLoc;
        public String paymentMode, coupon;
        public long deliveryDay, deliveryTime, placedAt;
        public boolean express, cancelled, paid, feedbackGiven;
        public int totalBeforeDiscount, discount, cashBack, pointsUsed;
        public final List<Line> lines = new ArrayList<>();

        public int finalAmount() {
            return totalBeforeDiscount - discount - pointsUsed;
        }
    }

    Store(String dataFile) throws IOException {
        try (Reader in = new FileReader(dataFile)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("whatsNew")) {
            images.add("Media/" + e.getAsJsonObject().get("imagePath").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("kitchens")) {
            images.add(e.getAsJsonObject().get("appImage").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("foodItems")) {
            images.add(e.getAsJsonObject().get("app_image").getAsString());
            images.add(e.getAsJsonObject().get("app_special_image").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("alarmMessages")) {
            images.add(e.getAsJsonObject().get("Image").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("trackStatuses")) {
            images.add(e.getAsJsonObject().get("image").getAsString());
        }
        images.add(data.get("cancelledImage").getAsString());
        images.remove("");

        for (JsonElement e : data.getAsJsonArray("users")) {
            users.add(Backend.GSON.fromJson(e, User.class));
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            Order order = new Order();
            order.orderId = o.get("orderId").getAsString();
            order.sixDigitOrderId = String.format("%06d", Integer.parseInt(order.orderId));
            order.mobile = o.get("mobile").getAsString();
            order.name = o.get("name").getAsString();
            order.email = o.get("email").getAsString();
            order.kitchen = o.get("kitchen").getAsString();
            order.city = o.get("city").getAsString();
            order.locationId = o.get("locationId").getAsString();
            order.extraLoc = o.get("extraLoc").getAsString();
            order.paymentMode = o.get("payment").getAsString();
            order.deliveryDay = dayEpoch(-o.get("daysAgo").getAsInt());
            order.deliveryTime = timeEpoch(o.get("slot").getAsString());
            order.placedAt = order.deliveryDay + (order.deliveryTime - dayEpoch(0)) - 3600_000L;
            if (o.has("minutesAgo")) {
                order.placedAt = startedAt - o.get("minutesAgo").getAsLong() * 60_000L;
            }
            for (JsonElement l : o.getAsJsonArray("lines")) {
                JsonObject item = foodItem(l.getAsJsonObject().get("id").getAsInt());
                Line line = new Line();
                line.id = item.get("id").getAsInt();
                line.name = item.get("name").getAsString();
                line.price = price(item);
                line.quantity = l.getAsJsonObject().get("quantity").getAsInt();
                order.lines.add(line);
                order.totalBeforeDiscount += line.price * line.quantity;
            }
            orders.add(order);
        }
    }

    // ---- time ----

    /** Midnight, server time, of today plus the given number of days. */
    public static long dayEpoch(int days) {
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Today at the given time of day ("HH:mm"). */
    public static long timeEpoch(String hhmm) {
        return LocalDate.now().atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---- data ----

    public JsonObject kitchen(String name) {
        for (JsonElement e : data.getAsJsonArray("kitchens")) {
            if (e.getAsJsonObject().get("kitchenName").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject location(String id) {
        for (JsonElement e : data.getAsJsonArray("locations")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject foodItem(int id) {
        for (JsonElement e : data.getAsJsonArray("foodItems")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** An item's price with VAT. */
    public static int price(JsonObject item) {
        return item.get("priceWithoutVat").getAsInt() + item.get("Vat").getAsInt();
    }

    /** A kitchen as the app parses it: today's opening hours and time slots as epoch milliseconds. */
    public JsonObject kitchenJson(String name) {
        JsonObject k = kitchen(name);
        JsonObject out = new JsonObject();
        for (String key : new String[]{"kitchenName", "kitchenDisplayName", "description", "appImage",
                "locParQryTime", "minOrder", "latitude", "longitude"}) {
            out.add(key, k.get(key));
        }
        out.addProperty("kitchenStartTime", timeEpoch(k.get("opens").getAsString()));
        out.addProperty("kitchenEndTime", timeEpoch(k.get("closes").getAsString()));
        JsonArray slots = new JsonArray();
        for (JsonElement s : k.getAsJsonArray("slots")) {
            slots.add(Long.toString(timeEpoch(s.getAsString())));
        }
        JsonArray timeslot = new JsonArray();
        timeslot.add(slots);
        out.add("timeslot", timeslot);
        return out;
    }

    /** The kitchens that deliver to a location (none outside the service area). */
    public JsonArray kitchensJson(JsonObject location) {
        JsonArray out = new JsonArray();
        if (location.has("kitchens")) {
            for (JsonElement k : location.getAsJsonArray("kitchens")) {
                out.add(kitchenJson(k.getAsString()));
            }
        }
        return out;
    }

    // ---- users and sessions ----

    public User user(String mobile) {
        for (User u : users) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    /** Starts a session and returns the Set-Cookie value that names it. */
    public String startSession(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.mobile);
        return "sessionid=" + token + "; Path=/; HttpOnly";
    }

    /** The user whose session the Cookie header names (the app sends the stored Set-Cookie value). */
    public User userForCookie(String cookie) {
        String token = sessionToken(cookie);
        String mobile = token == null ? null : sessions.get(token);
        return mobile == null ? null : user(mobile);
    }

    public static String sessionToken(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("sessionid=")) {
                return p.substring("sessionid=".length());
            }
        }
        return null;
    }

    public List<Order> ordersOf(String mobile) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            if (o.mobile.equals(mobile)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The user's newest order that was not cancelled, or null. */
    public Order lastOrder(String mobile) {
        Order last = null;
        for (Order o : ordersOf(mobile)) {
            if (!o.cancelled && (last == null || o.placedAt > last.placedAt)) {
                last = o;
            }
        }
        return last;
    }

    public Order order(String orderId) {
        for (Order o : orders) {
            if (o.orderId.equals(orderId) || o.sixDigitOrderId.equals(orderId)) {
                return o;
            }
        }
        return null;
    }
}
