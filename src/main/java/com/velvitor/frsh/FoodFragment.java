/*
 * Shows the menu as one swipeable tab per food category, with a sliding-up panel that lists the
 * cart. It keeps its state in static fields of MainActivity: the category list feeds the pager and
 * the cart views are stored there. The checkout button merges every non-zero quantity across
 * categories into MainActivity.globalCartList. It then checks, in order, for a delivery location,
 * a non-empty cart and the kitchen's minimum order. Only when all three pass does it call
 * gotoCheckout. Opening and closing the panel swaps in fresh adapters, so each side is redrawn
 * from the shared data after the other may have changed it.
 */
package com.velvitor.frsh;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FoodFragment extends Fragment
{
    public static final String TAG = FoodFragment.class.getSimpleName();
    static final String DATE_FORMAT = "EEE, MMM d";
    static final String TIME_FORMAT = "hh:mm a";
    ViewPager viewPager = null;
    /**
     * Index of the tab that was showing when the cart panel opened; it is written on expand and
     * read back on collapse.
     */
    int currentPage;
    /**
     * Static and reassigned each time the view is created, so it points at the button of the most
     * recent FoodFragment view.
     */
    public static TextView mCheckoutImage;
    FragmentManager fragmentManager;
    public MyAdapter myPagerAdapter;
    public CartListAdapter myCartListAdapter;
    public FoodFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.e(TAG, "FOOD ON CREATE");
        View rootView = inflater.inflate(R.layout.fragment_food, container, false);
        Log.e(TAG, "FOOD ON INFLATE");
        //Locks drawer
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //Hides ACTION BAR
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.hide();
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        myPagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(myPagerAdapter);
        // Converts 4dp to pixels for the gap between pages; at a display density of 2.0 this gives
        // 8 pixels.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.title);
        tabs.setViewPager(viewPager);
        tabs.setIndicatorColor(Color.parseColor("#FFC3C3C3"));
        tabs.setUnderlineColor(Color.parseColor("#FFC3C3C3")); //Instead of a line below the sliding tabs
        tabs.setDividerColor(Color.parseColor("#00FFFFFF")); //For full transparency
        tabs.setTextColor(Color.parseColor("#2B2B2B"));
        // Indicator height of 50dp in pixels; at density 3.0 that is 150.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        tabs.setIndicatorHeight(px);
        mCheckoutImage = (TextView)rootView.findViewById(R.id.checkoutImage);
        mCheckoutImage.setTypeface(MainActivity.typeface2);
        mCheckoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This globally stores all the items in the cart
                ArrayList<CartItem> list = new ArrayList<>();
                // Walks every category and every item in it; itemNames, itemPrices and foodIds are
                // indexed by j, which runs up to quantities.length. Each quantity, price and id
                // string is parsed with Integer.parseInt, so a non-numeric value throws out of
                // this click handler.
                for (int i = 0;i<MainActivity.foodItemDetailsListofArrays.size();i++)
                {
                    FoodItemDetails tempObj = MainActivity.foodItemDetailsListofArrays.get(i);
                    for (int j = 0;j<tempObj.quantities.length;j++)
                    {
                        String foodName = tempObj.itemNames[j];
                        int quantity = Integer.parseInt(tempObj.quantities[j]);
                        int price = Integer.parseInt(tempObj.itemPrices[j]);
                        int foodId = Integer.parseInt(tempObj.foodIds[j]);
                        // Only items with a non-zero quantity are added to the cart.
                        if (Integer.parseInt(tempObj.quantities[j]) != 0)
                        {
                            //CHECKING IF AN OBJECT WITH SAME NAME ALREADY EXISTS
                            Boolean exists = false;
                            // Matching is by food name alone. When a match is found, its quantity
                            // goes to the existing CartItem, and that item keeps the price and id
                            // from the first category it was seen in. For example, Butter Naan at
                            // 1 in one tab and 2 in another becomes a single entry.
                            for (int h = 0;h<list.size();h++)
                            {
                                //If a same name object already exists, consider this name as another Instance of the same object
                                //(e.g. Butter Naan is also there in frsh Favorites, so if count of frsh Favorites Butter Naan is 2, add 2
                                //to the initial count of the already existing Butter Naan
                                if(list.get(h).foodName.equals(foodName))
                                {
                                    exists = true;
                                    list.get(h).changeQuantity(quantity); //Adding quantity to the existing quantity
                                }
                            }
                            if (!exists)
                            {
                                CartItem tempCartItem = new CartItem(foodName,quantity,price,foodId);
                                list.add(tempCartItem);
                            }
                        }
                        else
                        {
                            if (Integer.parseInt(tempObj.quantities[j]) != 0)
                            {
                                for (int h = 0;h<list.size();h++)
                                {
                                    if(list.get(h).foodName.equals(foodName))
                                    {
                                        list.remove(h);
                                    }
                                }
                            }
                        }
                    }
                }
                // The global cart is replaced on every click and set before the checks below, so
                // it is updated even when checkout is refused.
                MainActivity.globalCartList = list;
                SortUtilityForFood sortUtilityForFood = new SortUtilityForFood(getActivity().getApplicationContext());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
                String currentDate = MainActivity.dateArray[0];
                int minimumToShow = MainActivity.selectedKitchen.minimumOrderAmount;
                // The checks run in order, location, then empty cart, then minimum amount. Only
                // the first one that fails shows its dialog.
                if (MainActivity.finalLocationItem.locationId==null || "".equals(MainActivity.finalLocationItem.locationId))
                {
                    NetworkUtility networkUtility;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    };
                    networkUtility = new NetworkUtility(getActivity());
                    networkUtility.customInfoDialogue("DELIVERY LOCATION REQUIRED",getActivity().getResources().getString(R.string.no_location),dialogClickListener);
                }
                else if (MainActivity.globalCartList.size()==0)
                {
                    //CUSTOM OK DIALOG
                    NetworkUtility networkUtility;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    };
                    networkUtility = new NetworkUtility(getActivity());
                    networkUtility.customInfoDialogue("YOUR CART IS EMPTY!",getActivity().getResources().getString(R.string.cart_empty),dialogClickListener);
                }
                else if (MainActivity.totalPrice<minimumToShow)
                {
                    NetworkUtility networkUtility;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    };
                    networkUtility = new NetworkUtility(getActivity());
                    // The minimum amount is appended right after the minimum_criteria text. The
                    // comparison uses MainActivity.totalPrice, not a sum over the list just built.
                    networkUtility.customInfoDialogue("OHH!",getActivity().getResources().getString(R.string.minimum_criteria)+ Integer.toString(minimumToShow),dialogClickListener);
                }
                else
                {
                    ((MainActivity)getActivity()).gotoCheckout();
                }
            }
        });
        // The total, item count and cart list views are stored in MainActivity's static fields.
        // They are replaced each time this view is created.
        MainActivity.mTotalCart = (TextView)rootView.findViewById(R.id.totalCart);
        // A totalPrice of 340 shows "Total: ₹340".
        MainActivity.mTotalCart.setText("Total: "+ "\u20B9" + MainActivity.totalPrice);
        MainActivity.mTotalCart.setTypeface(MainActivity.typeface2);
        MainActivity.mTotalItems = (TextView)rootView.findViewById(R.id.totalItemsCart);
        MainActivity.mTotalItems.setText(Integer.toString(MainActivity.totalItems));
        MainActivity.mTotalItems.setTypeface(MainActivity.typeface2);
        MainActivity.cartList = (ListView)rootView.findViewById(R.id.cartListView);
        myCartListAdapter = new CartListAdapter(getActivity().getApplicationContext());
        MainActivity.cartList.setAdapter(myCartListAdapter);
        SlidingUpPanelLayout slider=(SlidingUpPanelLayout)rootView.findViewById(R.id.sliding_layout);
        // The cart panel always starts closed, so the menu tabs are visible first.
        slider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slider.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelCollapsed(View view)
            {
                // Giving the pager a new adapter makes it lay out its pages again, which draws
                // them from the current quantities. Setting an adapter returns the pager to its
                // first page, so currentPage then restores the tab that was open.
                viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
                viewPager.setCurrentItem(currentPage);
            }

            @Override
            public void onPanelExpanded(View view)
            {
                // Saves the open tab before the cart covers it. A fresh CartListAdapter then makes
                // the list draw the cart as it stands now.
                currentPage = viewPager.getCurrentItem();
                MainActivity.cartList.setAdapter(new CartListAdapter(getActivity().getApplicationContext()));
            }

            @Override
            public void onPanelAnchored(View view) {

            }

            @Override
            public void onPanelHidden(View view) {

            }
        });
        return rootView;
    }
    /**
     * Provides one page per entry of MainActivity.foodItemDetailsListofArrays. The page count and
     * each tab's title, from catName, follow that list as it is at the time of the call.
     */
    class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }
        @Override
        public Fragment getItem(int i)
        {
            // Each page receives its index under the key "Position". For example, the third tab
            // gets 2, the same index whose catName gives its title.
            Bundle args = new Bundle();
            args.putInt("Position", i);
            FoodOneTabFragment foodOneTabFragment = new FoodOneTabFragment();
            foodOneTabFragment.setArguments(args);
            return foodOneTabFragment;
        }

        @Override
        public int getCount()
        {
            return MainActivity.foodItemDetailsListofArrays.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return MainActivity.foodItemDetailsListofArrays.get(position).catName;
        }
    }
}
