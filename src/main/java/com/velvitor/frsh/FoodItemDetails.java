/*
 * Holds one menu category as parallel per-item arrays and lists, where index i in every field
 * describes the same item, and lets Android pass it between components as a Parcel. writeToParcel
 * writes the fields in a fixed sequence, and the private Parcel constructor reads them back in
 * exactly that sequence; CREATOR calls that constructor when a Parcel is unpacked. Plain string
 * arrays and string lists use Parcel's typed methods. The lists of Long arrays, the Boolean arrays
 * and the lists of String arrays go through Java serialization.
 */
package com.velvitor.frsh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FoodItemDetails implements Parcelable {

	String catId, catName;
     /**
      * Element i of each array belongs to item i. quantities holds counts as decimal strings, and
      * the tab fragment rewrites them in place when the cart changes.
      */
     String[] itemNames, itemDescs1, itemDescs2, itemPrices, imageIds, itemCalories, imageFiles, quantities, foodIds;


    /**
     * Each list element is one item's Long array. The tab fragment turns each value into a Date,
     * so the values are epoch milliseconds.
     */
    ArrayList<Long[]> availableStartDates, availableEndDates, availableStartTimes, availableEndTimes;
    Boolean[] isInStock, available;
    String[] unavailabilityReason;
    ArrayList<String[]> tags;

    /**
     * Like tags, each element is the String array for the item at the same index.
     */
    ArrayList<String[]> kitchens;

    ArrayList<String> itemPricesWithoutVat;
    ArrayList<String> itemVats;

	/**
	 * Only references are stored, nothing is copied. An array the caller changes later also
	 * changes here, and the reverse holds too.
	 */
	FoodItemDetails(String CatId, String CatName, String[] ItemNames, String[] ItemDescs1, String[] ItemDescs2,
                    String[] ItemPrices, String[] ItemCalories,
                    String[] ImageIds, String[] ImageFiles, String[] Quantity, String[] FoodIds,
                    ArrayList<Long[]> availableStartDates, ArrayList<Long[]> availableEndDates, Boolean[] isInStock,
                    String[] unavailabilityReason, Boolean[] available, ArrayList<Long[]> availableStartTimes,
                    ArrayList<Long[]> availableEndTimes, ArrayList<String[]> tags,
                    ArrayList<String[]> kitchens, ArrayList<String> itemPricesWithoutVat, ArrayList<String> itemVats)
	{
		itemNames = ItemNames;
		catName = CatName;
		itemDescs1 = ItemDescs1;
		itemDescs2 = ItemDescs2;
		itemPrices = ItemPrices;
        itemCalories = ItemCalories;
		imageIds = ImageIds;
		catId = CatId;
		imageFiles = ImageFiles;
		quantities = Quantity;
		foodIds = FoodIds;
        this.availableStartDates = availableStartDates;
        this.availableEndDates = availableEndDates;
        this.isInStock = isInStock;
        this.unavailabilityReason = unavailabilityReason;
        this.available = available;
        this.availableStartTimes = availableStartTimes;
        this.availableEndTimes = availableEndTimes;
        this.tags = tags;
        this.kitchens = kitchens;
        this.itemPricesWithoutVat = itemPricesWithoutVat;
        this.itemVats = itemVats;
	}


	/**
	 * Parcel unpacking finds this field by reflection, so it must stay public, static and named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<FoodItemDetails> CREATOR = new Parcelable.Creator<FoodItemDetails>() {
        public FoodItemDetails createFromParcel(Parcel in) {
            return new FoodItemDetails(in); 
        }

        public FoodItemDetails[] newArray(int size) {
            return new FoodItemDetails[size];
        }
    };


	@Override
	public int describeContents() {
		// Zero means the Parcel carries no special objects such as file descriptors.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// When we read from parcel, these fields
        // come back in the same order
        dest.writeString(catId);
        dest.writeString(catName);
        dest.writeStringArray(itemNames);
        dest.writeStringArray(itemDescs1);
        dest.writeStringArray(itemDescs2);
        dest.writeStringArray(itemPrices);
        dest.writeStringArray(imageIds);
        dest.writeStringArray(itemCalories);
        dest.writeStringArray(imageFiles);
        dest.writeStringArray(quantities);
        dest.writeStringArray(foodIds);
        // Lists of Long arrays and Boolean arrays have no typed Parcel writer, so they are
        // serialized. ArrayList and arrays of Long, Boolean and String are all Serializable.
        dest.writeSerializable(availableStartDates);
        dest.writeSerializable(availableEndDates);
        dest.writeSerializable(isInStock);
        // This string array sits between two serialized fields, and the reader must take it at the
        // same point.
        dest.writeStringArray(unavailabilityReason);
        dest.writeSerializable(available);
        dest.writeSerializable(availableStartTimes);
        dest.writeSerializable(availableEndTimes);
        dest.writeSerializable(tags);
        dest.writeSerializable(kitchens);
        dest.writeStringList(itemPricesWithoutVat);
        dest.writeStringList(itemVats);
	}

    /**
     * readSerializable returns a plain Serializable, so the casts to generic lists cannot be
     * checked at run time.
     */
    @SuppressWarnings("unchecked")
    private FoodItemDetails(Parcel in) {
        // Each read must mirror the matching write in writeToParcel. Swapping two lines would read
        // bytes as the wrong type or shift every later field.
        catId = in.readString();
        catName = in.readString();
        itemNames = in.createStringArray();
        itemDescs1 = in.createStringArray();
        itemDescs2 = in.createStringArray();
        itemPrices = in.createStringArray();
        imageIds = in.createStringArray();
        itemCalories = in.createStringArray();
        imageFiles = in.createStringArray();
        quantities = in.createStringArray();
        foodIds = in.createStringArray();
        availableStartDates = (ArrayList<Long[]>) in.readSerializable();
        availableEndDates = (ArrayList<Long[]>) in.readSerializable();
        isInStock = (Boolean[]) in.readSerializable();
        unavailabilityReason = in.createStringArray();
        available = (Boolean[]) in.readSerializable();
        availableStartTimes = (ArrayList<Long[]>) in.readSerializable();
        availableEndTimes = (ArrayList<Long[]>) in.readSerializable();
        tags = (ArrayList<String[]>) in.readSerializable();
        kitchens = (ArrayList<String[]>) in.readSerializable();
        // Pairs with writeStringList, which stores the list's size followed by its strings.
        itemPricesWithoutVat = in.createStringArrayList();
        itemVats = in.createStringArrayList();
    }
	

}
