/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Order status and cancelling (TrackOrderFragment, CancelOrderFragment, OnlineWebViewFragment).
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class TrackApi {

    /** The status of an online order whose payment has not come in (the gateways here never pay). */
    static final String UNPAID = "OLP in proc";
    static final String CANCELLED = "Cancelled";
    /** From this status on an order can no longer be cancelled. */
    static final String DISPATCHED = "Dispatched";

    static void register() {
        Backend.route("/consumerAPP/send/order/status/", TrackApi::orderStatus);
        Backend.route("/order/cancel/", TrackApi::cancel);
    }

    /** The order with that id placed from that mobile, or null. */
    static Store.Order orderOf(String orderId, String mobile) {
        Store.Order order = Backend.store.order(orderId);
        return order != null && order.mobile.equals(mobile) ? order : null;
    }

    static String noSuchOrder(String orderId, String mobile) {
        return "No order " + orderId + " was placed from " + mobile + ".";
    }

    /**
     * How far an order has come: the index in trackStatuses of the last status whose minutes since
     * placing have passed, or -1 while an online order is unpaid (its kitchen has not got it yet).
     */
    static int reached(Store.Order order) {
        if (OrderApi.unpaidOnline(order)) {
            return -1;
        }
        long minutes = (System.currentTimeMillis() - order.placedAt) / 60_000L;
        JsonArray statuses = Backend.store.data.getAsJsonArray("trackStatuses");
        int reached = 0;
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getAsJsonObject().get("minutes").getAsLong() <= minutes) {
                reached = i;
            }
        }
        return reached;
    }

    static int statusIndex(String name) {
        JsonArray statuses = Backend.store.data.getAsJsonArray("trackStatuses");
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getAsJsonObject().get("name").getAsString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static JsonObject entry(String name, String url, boolean current) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("url", url);
        entry.addProperty("status", current);
        return entry;
    }

    /**
     * {orderId, mobileNumber} -> {status, orderStatusList: [{name, url, status}]} listing every step
     * in order, with status true only on the current one; or {status: false, validation}.
     */
    static Reply orderStatus(Call call) {
        JsonObject request = call.json();
        String orderId = OrderApi.str(request, "orderId");
        String mobile = OrderApi.str(request, "mobileNumber");
        Store.Order order = orderOf(orderId, mobile);
        JsonObject out = new JsonObject();
        out.addProperty("status", order != null);
        if (order == null) {
            out.addProperty("validation", noSuchOrder(orderId, mobile));
            return Reply.json(out);
        }
        JsonArray statuses = Backend.store.data.getAsJsonArray("trackStatuses");
        int reached = order.cancelled ? -2 : reached(order);
        JsonArray list = new JsonArray();
        if (order.paymentMode.endsWith("-ONLINE")) {
            list.add(entry(UNPAID, statuses.get(0).getAsJsonObject().get("image").getAsString(), reached == -1));
        }
        for (int i = 0; i < statuses.size(); i++) {
            JsonObject s = statuses.get(i).getAsJsonObject();
            list.add(entry(s.get("name").getAsString(), s.get("image").getAsString(), reached == i));
        }
        list.add(entry(CANCELLED, Backend.store.data.get("cancelledImage").getAsString(), order.cancelled));
        out.add("orderStatusList", list);
        return Reply.json(out);
    }

    /**
     * {orderId, phoneNumber} -> {status, validation}: cancels an order of that phone that is not
     * cancelled yet and not yet dispatched; otherwise says why not.
     */
    static Reply cancel(Call call) {
        JsonObject request = call.json();
        String orderId = OrderApi.str(request, "orderId");
        String phone = OrderApi.str(request, "phoneNumber");
        Store.Order order = orderOf(orderId, phone);
        int reached = order == null ? -1 : reached(order);
        String refusal = null;
        if (order == null) {
            refusal = noSuchOrder(orderId, phone);
        } else if (order.cancelled) {
            refusal = "Order " + orderId + " is already cancelled.";
        } else if (reached >= statusIndex(DISPATCHED)) {
            String now = Backend.store.data.getAsJsonArray("trackStatuses").get(reached)
                    .getAsJsonObject().get("name").getAsString();
            refusal = "Order " + orderId + " is already " + now.toLowerCase() + " and can no longer be cancelled.";
        } else {
            order.cancelled = true;
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", refusal == null);
        out.addProperty("validation", refusal == null ? "Order " + orderId + " is cancelled." : refusal);
        return Reply.json(out);
    }
}
