package com.velvitor.frsh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

/**
 * Adapter for the cart list in the MainActivity
 */

public class CartListAdapter extends BaseAdapter {
    Context _context;
    ArrayList<CartItem> list;

    /**
     * Builds the cart from the shared menu data: one row per distinct food name whose quantity
     * parses to non-zero. Quantity, price and id are parsed for every entry before the zero check,
     * so a non-numeric value anywhere throws NumberFormatException, even for items not in the
     * cart. For example, quantities "2", "0", "1" give two rows.
     */
    CartListAdapter(Context context) {
        _context = context;
        /*
         * We will create a CartItem object each for every different types of entries in quantities array and then
         * pass it to the CartAdapter
         */
        list = new ArrayList<CartItem>();
        for (int i = 0; i < MainActivity.foodItemDetailsListofArrays.size(); i++) {
            FoodItemDetails tempObj = MainActivity.foodItemDetailsListofArrays.get(i);
            for (int j = 0; j < tempObj.quantities.length; j++) {
                String foodName = tempObj.itemNames[j];
                int quantity = Integer.parseInt(tempObj.quantities[j]);
                int price = Integer.parseInt(tempObj.itemPrices[j]);
                int foodId = Integer.parseInt(tempObj.foodIds[j]);
                if (Integer.parseInt(tempObj.quantities[j]) != 0) {
                    Boolean exists = false;
                    // Rows are matched by name, not by foodId, so a later entry with an
                    // already-listed name adds no second row and its quantity goes to
                    // changeQuantity on the existing one.
                    for(int h = 0; h < list.size(); h++){
                        String tempFoodName = list.get(h).foodName;
                        if(tempFoodName.equals(foodName)){
                            exists = true;
                            list.get(h).changeQuantity(quantity);//Update the cart if this is already present in the list
                        }
                    }
                    if(!exists){
                        /*
                         * Not yet in the cart, so add a new row for it in the listview.
                         */
                        CartItem tempCartItem = new CartItem(foodName, quantity, price, foodId);
                        list.add(tempCartItem);
                    }

                } else if (Integer.parseInt(tempObj.quantities[j]) != 0) {
                    for(int h = 0; h < list.size(); h++){
                        String tempFoodName = list.get(h).foodName;
                        if(tempFoodName.equals(foodName)){
                            list.remove(h);//Remove it from the cart list view
                        }
                    }
                }
            }
        }
        // The same list object is shared, so later edits made through this adapter are also seen
        // through globalCartList.
        MainActivity.globalCartList = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable if rows before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CartListAdapter.ViewHolder holder = null;

        // Click listeners are attached only when a row is inflated. Recycled rows keep them, which
        // works because each click looks up its row with getPositionForView instead of using a
        // captured position.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.single_cart_item, parent, false);
            holder = new CartListAdapter.ViewHolder(row);
            ((TextView) row.findViewById(R.id.cartPlusBtn)).setOnClickListener(mPlusButtonClickListener);
            ((TextView) row.findViewById(R.id.cartMinusBtn)).setOnClickListener(mMinusButtonClickListener);
            row.setTag(holder);
        } else {
            holder = (CartListAdapter.ViewHolder) row.getTag();
        }

        CartItem temp = list.get(position);
        holder.foodName.setText(temp.foodName);
        // For example, price 50 and quantity 3 give "₹50 X 3".
        holder.qNPrice.setText("₹" + temp.price + " X " + temp.quantity);
        holder.quantity.setText(Integer.toString(temp.quantity));
        //Setting Custom Fonts.
        holder.foodName.setTypeface(MainActivity.typeface2);
        holder.qNPrice.setTypeface(MainActivity.typeface2);
        holder.quantity.setTypeface(MainActivity.typeface2);
        return row;
    }

    class ViewHolder {
        TextView foodName;
        TextView qNPrice;
        TextView quantity;

        ViewHolder(View v) {
            foodName = (TextView) v.findViewById(R.id.cartFoodName);
            qNPrice = (TextView) v.findViewById(R.id.cartQuantAndPrice);
            quantity = (TextView) v.findViewById(R.id.cartQuantity);
        }
    }

    /**
     * Finds the food by the name shown in the clicked row and increments every menu entry with
     * that name. Each match adds its price to totalPrice and one to totalItems. newQuantity ends
     * as the value of the last match.
     */
    private View.OnClickListener mPlusButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /*
             * We obtain the cart item position from the listview that contains the + button that was pressed
             */
            int position = MainActivity.cartList.getPositionForView(v);
            // getChildAt counts only attached rows, so the adapter position is offset by the first
            // visible one. For example, position 7 with first visible 5 gives child 2.
            int starte = MainActivity.cartList.getFirstVisiblePosition();
            int newQuantity = 0;
            if (position != -1) {
                TextView tv = (TextView) MainActivity.cartList.getChildAt(position - starte).findViewById(R.id.cartFoodName);
                String foodName = tv.getText().toString();
                /*
                 * First of all, update the global arraylist of fooditemdetails
                 * Then update the globalcartlist
                 */
                for (int i = 0; i < MainActivity.foodItemDetailsListofArrays.size(); i++) {
                    for (int j = 0; j < MainActivity.foodItemDetailsListofArrays.get(i).quantities.length; j++) {
                        if (MainActivity.foodItemDetailsListofArrays.get(i).itemNames[j].equals(foodName)) {
                            MainActivity.foodItemDetailsListofArrays.get(i).quantities[j] = Integer.toString(
                                    Integer.valueOf(MainActivity.foodItemDetailsListofArrays.get(i).quantities[j]) + 1);//Increment the quantity
                            newQuantity = Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(i).quantities[j]);//This newQuantity will be used to set the same quantity for the cartItem's quantity
                            MainActivity.totalPrice = MainActivity.totalPrice + Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(i).itemPrices[j]);
                            MainActivity.mTotalCart.setText("Total: ₹" + Integer.toString(MainActivity.totalPrice));
                            MainActivity.totalItems++;
                            MainActivity.mTotalItems.setText(Integer.toString(MainActivity.totalItems));
                            YoYo.with(Techniques.FlipInX)
                                    .duration(1000)
                                    .playOn(MainActivity.mTotalItems);
                        }
                    }
                }

                // The row copies the menu quantity rather than adding to its own. If no name
                // matched, newQuantity is still 0 and the row shows 0.
                list.get(position).quantity = newQuantity;//Keep the cart item's quantity in step with the food item
                MainActivity.globalCartList = list;
            } else {
                return;
            }
            //Get first and last visible position of lsitview
            int start = MainActivity.cartList.getFirstVisiblePosition();
            // Rebinds the row in place by calling getView with its existing child, without
            // notifyDataSetChanged. A row scrolled off screen is left for normal binding.
            for (int i = start, j = MainActivity.cartList.getLastVisiblePosition(); i <= j; i++) {
                if (position == i) {
                    //Get the view that is visible at that position
                    View view = MainActivity.cartList.getChildAt(i - start);
                    //Update that particular view
                    MainActivity.cartList.getAdapter().getView(i, view, MainActivity.cartList);
                    return;
                }
            }
        }
    };

    /*
     * Just the exact opposite of the above. Instead of incrementing we decrement same with the totalprice and other stuff
     */
    private View.OnClickListener mMinusButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /*
             * We obtain the cart item position from the listview that contains the - button that was pressed
             */
            int position = MainActivity.cartList.getPositionForView(v);
            int starte = MainActivity.cartList.getFirstVisiblePosition();
            int newQuantity = 0;
            if (position != -1) {
                TextView tv = (TextView) MainActivity.cartList.getChildAt(position - starte).findViewById(R.id.cartFoodName);
                String foodName = tv.getText().toString();
                /*
                 * First of all, update the global arraylist of fooditemdetails
                 * Then update the globalcartlist
                 */
                for (int i = 0; i < MainActivity.foodItemDetailsListofArrays.size(); i++) {
                    for (int j = 0; j < MainActivity.foodItemDetailsListofArrays.get(i).quantities.length; j++) {
                        if (MainActivity.foodItemDetailsListofArrays.get(i).itemNames[j].equals(foodName)) {
                            // Only a positive quantity is decremented, so the quantity never goes
                            // below zero and the totals change only when it does. At zero the
                            // labels are still reset and the animation still plays.
                            if(Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(i).quantities[j]) > 0){
                                MainActivity.foodItemDetailsListofArrays.get(i).quantities[j] = Integer.toString(Integer.valueOf(MainActivity.foodItemDetailsListofArrays.get(i).quantities[j]) - 1);//Decrement the quantity
                                MainActivity.totalPrice = MainActivity.totalPrice - Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(i).itemPrices[j]);
                                MainActivity.totalItems--;
                            }
                            newQuantity = Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(i).quantities[j]);//This newQuantity will be used to set the same quantity for the cartItem's quantity
                            MainActivity.mTotalCart.setText("Total: ₹" + Integer.toString(MainActivity.totalPrice));
                            MainActivity.mTotalItems.setText(Integer.toString(MainActivity.totalItems));
                            YoYo.with(Techniques.FlipInX)
                                    .duration(1000)
                                    .playOn(MainActivity.mTotalItems);
                        }
                    }
                }

                // A row that reaches 0 stays in the list. Only rebuilding the adapter drops it,
                // because the constructor skips zero quantities.
                list.get(position).quantity = newQuantity;
                MainActivity.globalCartList = list;
            } else {
                return;
            }
            //Get first and last visible position of lsitview
            int start = MainActivity.cartList.getFirstVisiblePosition();
            for (int i = start, j = MainActivity.cartList.getLastVisiblePosition(); i <= j; i++) {
                if (position == i) {
                    //Get the view that is visible at that position
                    View view = MainActivity.cartList.getChildAt(i - start);
                    //Update that particular view
                    MainActivity.cartList.getAdapter().getView(i, view, MainActivity.cartList);
                    return;
                }
            }
        }
    };
}
