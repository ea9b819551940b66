/*
 * Carries one location's id, name, path, level, category, child ids and a highlight flag, and can
 * be passed between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.velvitor.frsh;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationItemDetails implements Parcelable {
    String locationId;
    String locationName;
    String locationPath;
    String locationLevel;
    String locationCategory;
    String[] locationChildren;
    Boolean isHighlighted;

    LocationItemDetails(String LocationId, String LocationName, String LocationPath, String LocationLevel, String LocationCategory, String[] LocationChildren)
    {
        locationId = LocationId;
        locationName = LocationName;
        locationPath = LocationPath;
        locationLevel = LocationLevel;
        locationCategory = LocationCategory;
        locationChildren = LocationChildren;
        // New items start unhighlighted; changeHighlight sets the flag later.
        isHighlighted = false;
    }

    public void changeHighlight(Boolean yesNo)
    {
        isHighlighted = yesNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locationId);
        dest.writeString(locationName);
        dest.writeString(locationPath);
        dest.writeString(locationLevel);
        dest.writeString(locationCategory);
        dest.writeStringArray(locationChildren);
        // writeValue is used for the Boolean so that a null flag round-trips as null.
        dest.writeValue(isHighlighted);
    }

    public static final Creator<LocationItemDetails> CREATOR
            = new Creator<LocationItemDetails>() {
        public LocationItemDetails createFromParcel(Parcel in) {
            return new LocationItemDetails(in);
        }

        public LocationItemDetails[] newArray(int size) {
            return new LocationItemDetails[size];
        }
    };

    /**
     * Each read must match the write order in writeToParcel; swapping two lines there without the
     * same swap here would put values into the wrong fields.
     */
    private LocationItemDetails (Parcel in)
    {
        locationId = in.readString();
        locationName = in.readString();
        locationPath = in.readString();
        locationLevel = in.readString();
        locationCategory = in.readString();
        locationChildren = in.createStringArray();
        isHighlighted = (Boolean) in.readValue(null);
    }
}
