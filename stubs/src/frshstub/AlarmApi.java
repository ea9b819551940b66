/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Background work: server messages and location data (MonitorService, MonitorServiceForLocationData).
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class AlarmApi {

    static void register() {
        Backend.route("/consumerAPP/send/alarm/message/", AlarmApi::alarmMessages);
        Backend.route("/consumerAPP/get/locationModifiedTimestamp/", AlarmApi::locationModified);
        Backend.route("/location/get/json/", AlarmApi::locations);
    }

    /** The server's messages, each due inMinutes after the stand-in started; its images are served by Backend. */
    static Reply alarmMessages(Call call) {
        Store store = Backend.store;
        JsonArray out = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray("alarmMessages")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject message = new JsonObject();
            message.add("Title", m.get("Title"));
            message.add("Message", m.get("Message"));
            message.addProperty("Time", store.startedAt + m.get("inMinutes").getAsLong() * 60_000L);
            message.addProperty("ServerTime", System.currentTimeMillis());
            message.add("Image", m.get("Image"));
            out.add(message);
        }
        return Reply.json(out);
    }

    /** When the location data last changed, in epoch milliseconds (the app compares it as a long). */
    static Reply locationModified(Call call) {
        JsonObject out = new JsonObject();
        out.addProperty("lastTimeLocationEdit",
                Long.toString(Instant.parse(Backend.store.data.get("locationsModified").getAsString()).toEpochMilli()));
        return Reply.json(out);
    }

    /** Every location with its children's ids. */
    static Reply locations(Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Backend.store.data.getAsJsonArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject location = new JsonObject();
            for (String key : new String[]{"id", "name", "path", "level", "category"}) {
                location.add(key, l.get(key));
            }
            location.add("child", l.get("children"));
            out.add(location);
        }
        return Reply.json(out);
    }
}
