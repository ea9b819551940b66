package com.velvitor.frsh;

/**
 * One row of the navigation drawer. The row built with the int constructor is the header (user
 * name, FRSH category, points); its title is the category, so getTitle() is not null for it. Menu
 * rows carry a name and an icon and have no title, which is what MainActivity's click handler
 * tests before opening a screen.
 */
public class DrawerItem {

	String ItemName;
	int imgResID;
	String title;
	String points;
	boolean isHeader;

	public DrawerItem(int header, String category, String points) {
		this.isHeader = true;
		this.title = category;
		this.points = points;
	}

	public DrawerItem(String itemName, int imgResID) {
		this.ItemName = itemName;
		this.imgResID = imgResID;
	}

	public String getTitle() {
		return title;
	}
}
