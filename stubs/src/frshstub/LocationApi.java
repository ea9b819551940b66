/*
 * Part of the stand-in for the app's backend server (see Backend.java).
 * Locations: search and service-area checks (FragmentLocationNodeSearch).
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class LocationApi {

    static void register() {
        Backend.route("/location/adminEdit/get/locationViaGoogle/*", LocationApi::search);
        Backend.route("/location/validate/isLocationUnderServiceArea/*", LocationApi::validate);
    }

    /** The city's areas whose path holds the query (any case), each with the kitchens that deliver there. */
    static Reply search(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String query = request.has("locationQuery") ? request.get("locationQuery").getAsString().trim() : "";
        JsonArray out = new JsonArray();
        if (query.isEmpty()) {
            return Reply.json(out);
        }
        String wanted = query.toLowerCase(Locale.ROOT);
        for (JsonElement e : store.data.getAsJsonArray("locations")) {
            JsonObject loc = e.getAsJsonObject();
            if (loc.get("level").getAsInt() == 0 || !loc.get("city").getAsString().equals(call.rest)
                    || !loc.get("path").getAsString().toLowerCase(Locale.ROOT).contains(wanted)) {
                continue;
            }
            JsonObject found = new JsonObject();
            found.addProperty("id", loc.get("id").getAsString());
            found.add("path", loc.get("path"));
            found.add("kitchens", store.kitchensJson(loc));
            out.add(found);
        }
        return Reply.json(out);
    }

    /** Whether a location of the city is in the service area (some kitchen delivers there), and its kitchens. */
    static Reply validate(Call call) {
        Store store = Backend.store;
        JsonObject request = call.json();
        String id = request.has("location_id") && !request.get("location_id").isJsonNull()
                ? request.get("location_id").getAsString() : "";
        JsonObject loc = store.location(id);
        if (loc != null && !loc.get("city").getAsString().equals(call.rest)) {
            loc = null;
        }
        JsonArray kitchens = loc == null ? new JsonArray() : store.kitchensJson(loc);
        JsonObject out = new JsonObject();
        out.addProperty("status", kitchens.size() != 0);
        out.addProperty("validationMessage", kitchens.size() != 0 ? ""
                : String.format(store.data.get("outOfServiceMessage").getAsString(),
                        loc == null ? "this location" : loc.get("path").getAsString()));
        out.add("kitchens", kitchens);
        return Reply.json(out);
    }
}
