/*
 * Holds one food entry's category id, food id, price, calories, name, description, quantity and
 * image name in public fields, which the constructor fills in parameter order and callers may
 * change directly.
 */
package com.velvitor.frsh;

/**
 * Plain data holder with public mutable fields.
 */
public class ComboItem {
    public int CatId;
    public int FoodId;
    public int Price;
    public int Calories;
    public String FoodName;
    public String FoodDesc;
    public int Quantity;
    public String ImageName;
    public ComboItem(int CatId, int FoodId, int Price, int Calories, String FoodName, String FoodDesc, int Quantity, String ImageName){
        this.CatId = CatId;
        this.FoodId = FoodId;
        this.Price = Price;
        this.Calories = Calories;
        this.FoodName = FoodName;
        this.FoodDesc = FoodDesc;
        this.Quantity = Quantity;
        this.ImageName = ImageName;
    }
}
