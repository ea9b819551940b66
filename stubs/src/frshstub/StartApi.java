/*
 * Part of the stand-in for the app's backend server (see Backend.java): what the app's start
 * asks for. The initial data SplashActivity parses, and the error reports NetworkUtility sends.
 */
package frshstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import frshstub.Backend.Call;
import frshstub.Backend.Reply;

public class StartApi {

    static void register() {
        Backend.route("/consumerAPP/get/initialData/v1/", StartApi::initialData);
        Backend.route("/consumerAPP/send/errorReport/", StartApi::errorReport);
    }

    static Reply initialData(Call call) {
        Store store = Backend.store;
        JsonObject data = store.data;
        JsonObject request = call.json();
        String currentLoc = request.has("currentLoc") ? request.get("currentLoc").getAsString() : "";
        JsonObject out = new JsonObject();

        JsonArray cities = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("cities")) {
            JsonObject city = new JsonObject();
            city.add("cityName", c);
            cities.add(city);
        }
        out.add("locationInformation", cities);

        JsonArray dates = new JsonArray();
        int holiday = data.get("holidayInDays").getAsInt();
        for (int d = 0; d < data.get("daysOffered").getAsInt(); d++) {
            JsonObject date = new JsonObject();
            date.addProperty("date", Long.toString(Store.dayEpoch(d)));
            date.addProperty("holiday", Boolean.toString(d == holiday));
            dates.add(date);
        }
        out.add("dateInformation", dates);

        JsonObject utilities = new JsonObject();
        utilities.addProperty("time", Long.toString(System.currentTimeMillis()));
        for (String key : new String[]{"custCareNumber", "pointsBlockSize", "shareText", "expressOn",
                "minimumAmountExpress", "expressTime"}) {
            utilities.add(key, data.get(key));
        }
        JsonArray utilitiesArray = new JsonArray();
        utilitiesArray.add(utilities);
        out.add("utilitiesInformation", utilitiesArray);

        JsonObject location = currentLoc.isEmpty() ? null : store.location(currentLoc);
        JsonObject deleted = new JsonObject();
        deleted.addProperty("isThisLocationDeleted", !currentLoc.isEmpty() && location == null);
        out.add("deletedLocationInfo", deleted);

        JsonObject setLocation = new JsonObject();
        setLocation.addProperty("setLocationStatus", location != null);
        if (location != null) {
            setLocation.addProperty("setLocationId", location.get("id").getAsString());
            setLocation.add("setLocationPath", location.get("path"));
            setLocation.add("setLocationCity", location.get("city"));
            setLocation.add("setLocationLat", location.get("latitude"));
            setLocation.add("setLocationLong", location.get("longitude"));
            setLocation.add("minimumExpress", data.get("minimumAmountExpress"));
            setLocation.add("setLocationKitchens", store.kitchensJson(location));
        }
        out.add("setLocationInformation", setLocation);

        out.add("whatsNewInformation", data.get("whatsNew"));
        out.add("itemCategoryInformation", data.get("categories"));
        out.add("foodItemsInformation", foodItems(data));

        JsonObject loggedIn = new JsonObject();
        Store.User user = call.user();
        loggedIn.addProperty("isSessionIdWrong", user == null);
        if (user != null) {
            loggedIn.addProperty("loyaltyPoints", Integer.toString(user.points));
            loggedIn.addProperty("category", user.category);
            Store.Order last = store.lastOrder(user.mobile);
            JsonObject popup = new JsonObject();
            popup.addProperty("showFeedbackPopup", last != null && !last.feedbackGiven);
            JsonArray items = new JsonArray();
            if (last != null) {
                for (Store.Line line : last.lines) {
                    items.add(line.name + " x " + line.quantity);
                }
            }
            popup.add("lastOrderItems", items);
            loggedIn.add("showFeedbackPopupDetails", popup);
        }
        out.add("loggedInInformation", loggedIn);
        return Reply.json(out);
    }

    /** The menu as MainActivity.populateFoodForThisKitchen parses it. */
    static JsonArray foodItems(JsonObject data) {
        JsonArray out = new JsonArray();
        long firstDay = Store.dayEpoch(0);
        long lastDay = Store.dayEpoch(data.get("daysOffered").getAsInt() - 1);
        for (JsonElement e : data.getAsJsonArray("foodItems")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject f = new JsonObject();
            for (String key : new String[]{"id", "name", "category_id", "desc1", "desc2", "calorie", "app_image",
                    "app_special_image", "quantity", "tag", "kitchens", "isInStock", "unavailabilityReason", "available"}) {
                f.add(key, item.get(key));
            }
            f.addProperty("price", Store.price(item));
            JsonArray days = new JsonArray();
            JsonObject between = new JsonObject();
            between.addProperty("start", firstDay);
            between.addProperty("end", lastDay);
            days.add(between);
            f.add("availableBetweenDays", days);
            JsonArray times = new JsonArray();
            for (JsonElement h : item.getAsJsonArray("hours")) {
                JsonObject window = new JsonObject();
                window.addProperty("start", Store.timeEpoch(h.getAsJsonArray().get(0).getAsString()));
                window.addProperty("end", Store.timeEpoch(h.getAsJsonArray().get(1).getAsString()));
                times.add(window);
            }
            f.add("availableAtTime", times);
            JsonArray vat = new JsonArray();
            for (JsonElement k : item.getAsJsonArray("kitchens")) {
                JsonObject v = new JsonObject();
                v.add("kitchen", k);
                v.addProperty("priceWithoutVat", item.get("priceWithoutVat").getAsString());
                v.addProperty("Vat", item.get("Vat").getAsString());
                vat.add(v);
            }
            f.add("cityWiseVat", vat);
            out.add(f);
        }
        return out;
    }

    static Reply errorReport(Call call) {
        JsonObject report = call.json();
        Backend.store.errorReports.add(report.toString());
        System.out.println("error report from the app: " + report);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        return Reply.json(answer);
    }
}
