/*
 * Holds one kitchen's details in package-visible fields: names, description, image, express
 * delivery time, minimum order amount, start and end times, time slots and coordinates. The
 * constructor copies each argument into the field at the same position and does no checking, so
 * null boxed values are kept as given.
 */
package com.velvitor.frsh;

public class Kitchen {
    String kitchenName;
    String kitchenDisplayName;
    String kitchenDescription;
    String kitchenImage;
    int kitchenExpressDeliveryTime;
    int minimumOrderAmount;
    Long kitchenStartTime;
    Long kitchenEndTime;
    String[] timeSlots;
    Double latitude;
    Double longitude;

    Kitchen    (String KitchenName, String KitchenDisplayName, String KitchenDescription, String KitchenImage, int KitchenExpressDeliveryTime, int MinimumOrderAmount, Long KitchenStartTime, Long KitchenEndTime, String[] TimeSlots, Double Latitude, Double Longitude)
    {
        kitchenName = KitchenName;
        kitchenDisplayName = KitchenDisplayName;
        kitchenDescription = KitchenDescription;
        kitchenImage = KitchenImage;
        kitchenExpressDeliveryTime = KitchenExpressDeliveryTime;
        minimumOrderAmount = MinimumOrderAmount;
        kitchenStartTime = KitchenStartTime;
        kitchenEndTime = KitchenEndTime;
        // The array reference is stored as is, so later changes to the caller's array show through
        // here.
        timeSlots = TimeSlots;
        latitude = Latitude;
        longitude = Longitude;
    }
}
