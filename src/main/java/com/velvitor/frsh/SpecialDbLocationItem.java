package com.velvitor.frsh;

/**
 * A location saved in the my_locations table: id, display path, city and the extra address text.
 */
public class SpecialDbLocationItem {
	public String locationId;
	public String locationPath;
	public String city;
	public String extraLoc;

	public SpecialDbLocationItem(String locationId, String locationPath, String city, String extraLoc) {
		this.locationId = locationId;
		this.locationPath = locationPath;
		this.city = city;
		this.extraLoc = extraLoc;
	}
}
