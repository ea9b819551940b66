/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Refer a friend, feedback and the blog page.
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class ShopApi {

    static void register() {
        Backend.route("/consumerAPP/get/referFriendValues/", ShopApi::referValues);
        Backend.route("/consumerAPP/send/referFriend/", ShopApi::referFriend);
        Backend.route("/feedback/add/", ShopApi::feedback);
        Backend.route("/health/blog/", ShopApi::blog);
    }

    /** What ReferFragment.GetValues reads; an empty refersDone tells the app nobody is logged in. */
    static synchronized Reply referValues(Call call) {
        Store store = Backend.store;
        JsonObject refer = store.data.getAsJsonObject("refer");
        Store.User user = call.user();
        JsonObject out = new JsonObject();
        out.addProperty("minCartValue", refer.get("minCartValue").getAsString());
        out.addProperty("coupon_value", refer.get("couponValue").getAsString());
        out.addProperty("maxCartValue", refer.get("maxCartValue").getAsString());
        out.addProperty("referPoints", store.data.getAsJsonObject("points").get("referBonus").getAsString());
        if (user == null) {
            out.addProperty("refersDone", "");
            out.addProperty("referralCode", "");
            out.addProperty("referralCompetitionScore", "");
            return Reply.json(out);
        }
        // the score: orders placed by the friends this user referred
        int orders = 0;
        for (String[] friend : user.refers) {
            for (Store.Order o : store.ordersOf(friend[1])) {
                if (!o.cancelled) {
                    orders++;
                }
            }
        }
        out.addProperty("refersDone", Integer.toString(user.refers.size()));
        out.addProperty("referralCode", user.referralCode);
        out.addProperty("referralCompetitionScore", Integer.toString(orders));
        return Reply.json(out);
    }

    /**
     * {friendName, friendNumber} -> {status, reason}; both keys always, as ReferFragment.Refer reads
     * them. Refers are read and changed only under this class's lock.
     */
    static synchronized Reply referFriend(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String name = request.has("friendName") ? request.get("friendName").getAsString().trim() : "";
        String number = request.has("friendNumber") ? request.get("friendNumber").getAsString().trim() : "";
        Store.User user = call.user();
        String reason = "";
        if (user == null) {
            reason = "Please log in to refer your friends.";
        } else if (name.isEmpty()) {
            reason = "Please give your friend's name.";
        } else if (!number.matches("\\d{10}")) {
            reason = "A mobile number has 10 digits.";
        } else if (store.user(number) != null) {
            reason = number + " already orders from FRSH.";
        } else {
            for (Store.User u : store.users) {
                for (String[] friend : u.refers) {
                    if (friend[1].equals(number)) {
                        reason = number + " has already been referred.";
                    }
                }
            }
            if (reason.isEmpty()) {
                user.refers.add(new String[]{name, number});
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", reason.isEmpty());
        out.addProperty("reason", reason);
        return Reply.json(out);
    }

    /**
     * {feedbackMsg, feedbackNum, rating} -> [{status, validation}], from the feedback screen and
     * the popup at start. Kept feedback marks the logged-in user's last order as rated.
     */
    static Reply feedback(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String mobile = request.has("feedbackNum") ? request.get("feedbackNum").getAsString().trim() : "";
        int rating = request.has("rating") ? request.get("rating").getAsInt() : 0;
        String validation = "";
        if (mobile.isEmpty()) {
            validation = "Please give your mobile number.";
        } else if (rating < 0 || rating > 5) {
            validation = "A rating is from 0 to 5 stars.";
        } else {
            Store.User user = call.user();
            JsonObject kept = new JsonObject();
            kept.addProperty("mobile", mobile);
            kept.addProperty("text", request.has("feedbackMsg") ? request.get("feedbackMsg").getAsString() : "");
            kept.addProperty("rating", rating);
            kept.addProperty("user", user == null ? null : user.mobile);
            kept.addProperty("at", System.currentTimeMillis());
            store.feedback.add(kept);
            Store.Order last = user == null ? null : store.lastOrder(user.mobile);
            if (last != null) {
                last.feedbackGiven = true;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", validation.isEmpty());
        answer.addProperty("validation", validation);
        JsonArray out = new JsonArray();
        out.add(answer);
        return Reply.json(out);
    }

    /** The health blog BlogFragment's WebView shows: a plain HTML page of the posts in the data. */
    static Reply blog(Call call) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>FRSH health blog</title></head>\n<body>\n<h1>FRSH health blog</h1>\n");
        for (JsonElement e : Backend.store.data.getAsJsonArray("blog")) {
            JsonObject post = e.getAsJsonObject();
            page.append("<h2>").append(escape(post.get("title").getAsString())).append("</h2>\n<p>")
                    .append(escape(post.get("text").getAsString())).append("</p>\n");
        }
        return Reply.html(page.append("</body></html>\n").toString());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
