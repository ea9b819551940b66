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

    static void register() {
        Backend.route("/consumerAPP/send/order/status/", TrackApi::orderStatus);
    }

    /**
     * The steps of an order, the one it is at marked with status true: an unpaid online order is at
     * "OLP in proc" (the stand-in's gateways never take a payment), a cancelled one at the
     * cancelled step, the others at the last step whose minutes since the order have passed.
     */
    static Reply orderStatus(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String id = request.has("orderId") ? request.get("orderId").getAsString().trim() : "";
        String mobile = request.has("mobileNumber") ? request.get("mobileNumber").getAsString().trim() : "";
        Store.Order order = store.order(id);
        JsonObject out = new JsonObject();
        if (order == null || !order.mobile.equals(mobile)) {
            out.addProperty("status", false);
            out.addProperty("validation", "There is no order " + id + " for this mobile number.");
            return Reply.json(out);
        }
        JsonArray steps = store.data.getAsJsonArray("trackStatuses");
        long minutes = (System.currentTimeMillis() - order.placedAt) / 60000;
        int at = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getAsJsonObject().get("minutes").getAsLong() <= minutes) {
                at = i;
            }
        }
        boolean unpaid = order.paymentMode.endsWith("-ONLINE") && !order.paid;
        JsonArray list = new JsonArray();
        list.add(step("OLP in proc", unpaid && !order.cancelled, steps.get(0).getAsJsonObject().get("image").getAsString()));
        for (int i = 0; i < steps.size(); i++) {
            JsonObject s = steps.get(i).getAsJsonObject();
            list.add(step(s.get("name").getAsString(), !unpaid && !order.cancelled && i == at, s.get("image").getAsString()));
        }
        list.add(step("Cancelled", order.cancelled, store.data.get("cancelledImage").getAsString()));
        out.addProperty("status", true);
        out.add("orderStatusList", list);
        return Reply.json(out);
    }

    static JsonObject step(String name, boolean current, String image) {
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        s.addProperty("status", current);
        s.addProperty("url", image);
        return s;
    }
}
