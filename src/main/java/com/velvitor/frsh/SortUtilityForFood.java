package com.velvitor.frsh;

import android.content.Context;

/**
 * Built by FoodFragment when the cart is checked out; nothing reads it.
 */
public class SortUtilityForFood {

	public SortUtilityForFood(Context context) {
	}
}
