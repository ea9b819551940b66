package com.velvitor.frsh;

import java.util.ArrayList;

/**
 * A delivery location: its id, its display path and the kitchens that serve it (null when none
 * were given).
 */
public class NewLocationItem {
	public String locationId;
	public String locationPath;
	public ArrayList<Kitchen> kitchens;

	public NewLocationItem() {
	}

	public NewLocationItem(String locationId, String locationPath) {
		this.locationId = locationId;
		this.locationPath = locationPath;
	}

	public NewLocationItem(String locationId, String locationPath, ArrayList<Kitchen> kitchens) {
		this.locationId = locationId;
		this.locationPath = locationPath;
		this.kitchens = kitchens;
	}
}
