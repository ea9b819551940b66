/*
 * Draws the navigation drawer rows from one layout that holds both a header block and a menu-item
 * block, showing one and hiding the other for each row. getView reuses recycled views through a
 * DrawerItemHolder kept in the view's tag, so view lookups and typeface setup happen only when a
 * view is first inflated. The header text comes from MainActivity's static user fields at draw
 * time, which is why notifyDataSetChanged() is enough to refresh it after those fields change.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the navigation drawer. The header row shows MainActivity's current user name,
 * category and points each time it is drawn, so login and logout refresh it with
 * notifyDataSetChanged(). Menu rows show their icon and name.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context context;
	/**
	 * The same list handed to ArrayAdapter, so the positions getView receives index straight into
	 * it.
	 */
	List<DrawerItem> drawerItemList;
	int layoutResID;

	public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.drawerItemList = listItems;
		this.layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerItemHolder drawerHolder;
		View view = convertView;

		// A recycled view already carries its holder in the tag; only a freshly inflated view
		// builds one.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder = new DrawerItemHolder(view);
			view.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		DrawerItem dItem = drawerItemList.get(position);

		// Both branches set both layouts' visibility because a recycled view may last have drawn
		// the other kind of row; dropping either call could leave a header showing over a menu
		// item.
		if (dItem.isHeader) {
			drawerHolder.headerLayout.setVisibility(View.VISIBLE);
			drawerHolder.itemLayout.setVisibility(View.GONE);

			// The header DrawerItem's own title and points are not read here; the text always
			// comes from MainActivity's static fields.
			drawerHolder.userName.setText(MainActivity.userNameToDisplay);
			drawerHolder.category.setText(MainActivity.FRSHCategory);
			drawerHolder.points.setText(MainActivity.points);
		} else {
			drawerHolder.headerLayout.setVisibility(View.GONE);
			drawerHolder.itemLayout.setVisibility(View.VISIBLE);

			drawerHolder.icon.setImageResource(dItem.imgResID);
			drawerHolder.itemName.setText(dItem.ItemName);
		}
		return view;
	}

	class DrawerItemHolder {
		LinearLayout headerLayout;
		TextView userName;
		TextView category;
		TextView pointsLabel;
		TextView points;
		LinearLayout itemLayout;
		ImageView icon;
		TextView itemName;

		DrawerItemHolder(View v) {
			headerLayout = (LinearLayout) v.findViewById(R.id.drawerHeaderLayout);
			userName = (TextView) v.findViewById(R.id.drawerUserName);
			category = (TextView) v.findViewById(R.id.drawerCategory);
			pointsLabel = (TextView) v.findViewById(R.id.drawerPointsLabel);
			points = (TextView) v.findViewById(R.id.drawerPoints);
			itemLayout = (LinearLayout) v.findViewById(R.id.drawerItemLayout);
			icon = (ImageView) v.findViewById(R.id.drawerIcon);
			itemName = (TextView) v.findViewById(R.id.drawerItemName);

			// Typefaces are applied once per inflated view; recycled views keep them, so getView
			// need not repeat this.
			userName.setTypeface(MainActivity.typeface2);
			category.setTypeface(MainActivity.typeface2);
			pointsLabel.setTypeface(MainActivity.typeface2);
			points.setTypeface(MainActivity.typeface2);
			itemName.setTypeface(MainActivity.typeface2);
		}
	}
}
