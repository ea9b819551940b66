package com.velvitor.frsh;

/**
 * One cart row: a food, how many, its unit price and its id. Public fields, read by the cart
 * list, checkout and the saved instance state (Gson).
 */
public class CartItem {
	public String foodName;
	public int quantity;
	public int price;
	public int foodId;

	public CartItem(String foodName, int quantity, int price, int foodId) {
		this.foodName = foodName;
		this.quantity = quantity;
		this.price = price;
		this.foodId = foodId;
	}

	/**
	 * Adds the given amount to the quantity (the same food found in another category).
	 */
	public void changeQuantity(int quantity) {
		this.quantity = this.quantity + quantity;
	}
}
