/*
 * Builds the home screen: an auto-cycling offer slider, a city picker, a delivery-location field,
 * either a list of kitchens or a single go-to-menu button, and links to order tracking and
 * referrals. Nearly all state it reads and writes lives in static fields of MainActivity, such as
 * the selected city, the chosen location with its kitchens, the selected kitchen and the cart, so
 * choices survive when this view is rebuilt. Changing city through either picker wipes the
 * location, the kitchen and the cart, and asks first when the cart total is not zero. Navigation
 * is handed to MainActivity methods, and the slider's cycling is stopped in onStop and restarted
 * in onResume.
 */
package com.velvitor.frsh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HomeFragment extends Fragment {

    /**
     * Filled from the shared MainActivity.textSliderViewList in onCreateView; onStop and onResume
     * call it directly, so they rely on the view having been created first.
     */
    private NoLeakSlider mDemoSlider;
    /**
     * These three look up the same ids as foodMenuText, trackText and referText, so each pair
     * points at one view: those fields only get a typeface, these carry the click listeners.
     */
    TextView menuBtn;
    TextView trackMe;
    TextView shareMe;
    /**
     * Logging tag taken from the simple class name, giving "HomeFragment".
     */
    public static final String TAG = HomeFragment.class.getSimpleName();
    static final String DATE_FORMAT = "EEE, MMM d";
    /**
     * Twelve-hour clock with a leading zero and an AM/PM marker: a kitchen opening at 9:05 in the
     * morning shows as "09:05 AM", and one closing at 21:30 shows as "09:30 PM".
     */
    static final String TIME_FORMAT = "hh:mm a";

    /**
     * Static, so it is overwritten with this fragment's manager each time the view is created and
     * can be read without holding an instance.
     */
    public static FragmentManager fragmentManager;


    /**
     * Shows either the selected city or the "Select your city" hint; both city pickers update it
     * directly when a choice is applied.
     */
    TextView cityName;
    /**
     * Assigned later in onCreateView than the city listeners that use it; those listeners only
     * touch it once the user picks a city, by which time it is set.
     */
    TextView newNodeTextView;
    ImageView cityDropDown;
    ImageView nodeDropDownImageView;

    /**
     * Toggles the navigation drawer open or closed.
     */
    ImageView drawerImage;

    /**
     * Runs each time the view is recreated, so every run restores views from the current
     * MainActivity statics, re-adds slider entries and rebuilds kitchen rows from the saved
     * location before wiring the click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.e("", "HOME ON CREATE");
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // passing container still lets the layout's parameters apply.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The drawer lock lives on MainActivity's static layout, so unlocking it here lets the
        // drawer be swiped open on the home screen and leaves it unlocked until changed elsewhere.
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        ((MainActivity) getActivity()).getSupportActionBar();
        MainActivity.globalFTag= "homeFragment";

        mDemoSlider = (NoLeakSlider) rootView.findViewById(R.id.sliderOffers);

        // The same instances are added again each time the view is recreated.
        for (int i = 0; i < MainActivity.textSliderViewList.size(); i++) {
            mDemoSlider.addSlider(MainActivity.textSliderViewList.get(i));
        }
        mDemoSlider.setPresetTransformer(NoLeakSlider.Transformer.Default);
        mDemoSlider.setPresetIndicator(NoLeakSlider.PresetIndicators.Left_Bottom);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        // Each slide stays for 6000 ms, six seconds, before the default transformer moves to the
        // next one.
        mDemoSlider.setDuration(6000);

        cityName = (TextView) rootView.findViewById(R.id.cityNameTextView);
        cityDropDown = (ImageView) rootView.findViewById(R.id.cityDropDownImageView);
        cityName.setTypeface(MainActivity.typeface2);

        homeActionBarText = (TextView) rootView.findViewById(R.id.textView28);
        homeFixedText = (TextView) rootView.findViewById(R.id.deliverInfoFixedTexts);
        foodMenuText = (TextView) rootView.findViewById(R.id.goToFoodBtn);
        referText = (TextView) rootView.findViewById(R.id.shareTextView);
        trackText = (TextView) rootView.findViewById(R.id.trackOrderTextView);

        // The title gets typeface1 and the remaining labels typeface2; these five fields are used
        // for nothing else.
        homeActionBarText.setTypeface(MainActivity.typeface1);
        homeFixedText.setTypeface(MainActivity.typeface2);
        foodMenuText.setTypeface(MainActivity.typeface2);
        referText.setTypeface(MainActivity.typeface2);
        trackText.setTypeface(MainActivity.typeface2);

        //City pre-select
        if (MainActivity.selectedCity != null) {
            // selectedCity is static, so a city picked earlier reappears whenever the view is
            // rebuilt; the hint color here is the same one used for the location hint.
            cityName.setText(MainActivity.selectedCity);
            cityName.setTextColor(Color.parseColor("#2B2B2B"));
        } else {
            cityName.setText("Select your city");
            cityName.setTextColor(Color.parseColor("#BEBEBE"));
        }


        // Opens a list of MainActivity.cities; the chosen index maps straight back into cities
        // because the adapter is filled in array order. Four cases follow: no earlier city applies
        // the choice at once; the same city as before changes nothing; a different city with
        // totalPrice 0 resets at once; a different city with a nonzero total asks first. Example:
        // with city A selected and a total of 250, picking B opens the confirmation, while picking
        // A only closes the list.
        cityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                // select_dialog_item is the platform's one-line row layout for dialog lists.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.select_dialog_item);

                for (int i = 0; i < MainActivity.cities.length; i++) {
                    arrayAdapter.add(MainActivity.cities[i]);
                }

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        // Local variable received from main activity for previously selected city
                        final int whichLog = which;
                        String earlierCity = MainActivity.selectedCity;

                        // checking whether a different city was selected earlier
                        if (earlierCity != null && !earlierCity.equals(MainActivity.cities[which])) {

                            // A nonzero totalPrice is taken as a cart with items, so the reset
                            // below waits for the user to confirm.
                            if (MainActivity.totalPrice != 0) {
                                // ask before the cart is cleared
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This which is the button pressed in the confirmation,
                                        // not the city index; it shadows the outer parameter, so
                                        // the chosen city is read through whichLog.
                                        switch (which) {
                                            // Only the positive button applies the change; any
                                            // other button leaves city, location and cart as they
                                            // were, since the switch has no other case.
                                            case DialogInterface.BUTTON_POSITIVE:

                                                //setting user selection
                                                MainActivity.selectedCity = MainActivity.cities[whichLog];

                                                cityName.setText(MainActivity.selectedCity);
                                                cityName.setTextColor(Color.parseColor("#2B2B2B"));

                                                // Reset that follows every applied city change: an
                                                // empty NewLocationItem replaces the chosen
                                                // location, the selected kitchen and extraLoc are
                                                // cleared, kitchen rows are removed and the
                                                // minimum-order banner hidden, the cart lists become
                                                // new empty lists and both totals drop to zero. The
                                                // location field returns to its hint because a
                                                // location belongs to one city.
                                                MainActivity.finalLocationItem = new NewLocationItem();
                                                MainActivity.selectedKitchen = null;
                                                // deblinking kitchen
                                                emptyKitchensContainer(kitchensLay);
                                                MainActivity.extraLoc = null;
                                                minimumOrderTextView.setVisibility(View.GONE);

                                                MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                                                MainActivity.globalCartList = new ArrayList<>();
                                                MainActivity.totalPrice = 0;
                                                MainActivity.totalItems = 0;

                                                //Reset location text view back to hint if user changes city
                                                newNodeTextView.setText("Search Delivery Locations");
                                                newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));
                                                break;
                                        }
                                    }
                                };

                                NetworkUtility networkUtility = new NetworkUtility(getActivity());

                                // Only shows the question; nothing changes until the positive
                                // button reaches the listener above, so this path falls through to
                                // closing the city list with all state untouched.
                                networkUtility.customChooseDialogue("CONFIRMATION", getResources().getString(R.string.confirm_cart_null), dialogClickListener);

                            } else {
                                // Empty cart, so the same reset as the confirmed path runs without
                                // asking.
                                MainActivity.selectedCity = MainActivity.cities[which];

                                cityName.setText(MainActivity.selectedCity);
                                cityName.setTextColor(Color.parseColor("#2B2B2B"));

                                MainActivity.finalLocationItem = new NewLocationItem();
                                MainActivity.selectedKitchen = null;
                                // deblinking kitchen
                                emptyKitchensContainer(kitchensLay);
                                MainActivity.extraLoc = null;
                                minimumOrderTextView.setVisibility(View.GONE);

                                MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                                MainActivity.globalCartList = new ArrayList<>();
                                MainActivity.totalPrice = 0;
                                MainActivity.totalItems = 0;

                                //Reset location text view back to hint if user changes city
                                newNodeTextView.setText("Search Delivery Locations");
                                newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));

                            }

                        } else if (earlierCity == null){
                            //if no city was selected earlier

                            MainActivity.selectedCity = MainActivity.cities[which];

                            // No earlier city: the choice and the full reset apply directly, with
                            // no confirmation.
                            cityName.setText(MainActivity.selectedCity);
                            cityName.setTextColor(Color.parseColor("#2B2B2B"));

                            MainActivity.finalLocationItem = new NewLocationItem();
                            MainActivity.selectedKitchen = null;
                            // deblinking kitchen
                            emptyKitchensContainer(kitchensLay);
                            MainActivity.extraLoc = null;
                            minimumOrderTextView.setVisibility(View.GONE);

                            MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                            MainActivity.globalCartList = new ArrayList<>();
                            MainActivity.totalPrice = 0;
                            MainActivity.totalItems = 0;

                            //Reset location text view back to hint if user changes city
                            newNodeTextView.setText("Search Delivery Locations");
                            newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));

                        }

                        // Closes the city list in every case; a confirmation dialog opened above
                        // is separate and stays up until answered.
                        dialog.dismiss();
                    }
                });
                builderSingle.show();

            }
        });

        // Repeats the city-name handler so the arrow and the text behave alike; a change to one of
        // the two handlers needs the same change in the other.
        cityDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.select_dialog_item);

                for (int i = 0; i < MainActivity.cities.length; i++) {
                    arrayAdapter.add(MainActivity.cities[i]);
                }

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        // Local variable received from main activity for previously selected city
                        final int whichLog = which;
                        String earlierCity = MainActivity.selectedCity;

                        // checking whether a different city was selected earlier
                        if (earlierCity != null && !earlierCity.equals(MainActivity.cities[which])) {

                            // Same nonzero-total check as in the city-name handler, with the
                            // confirmation applying the reset only on the positive button.
                            if (MainActivity.totalPrice != 0) {
                                // ask before the cart is cleared
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                //setting user selection
                                                MainActivity.selectedCity = MainActivity.cities[whichLog];

                                                cityName.setText(MainActivity.selectedCity);
                                                cityName.setTextColor(Color.parseColor("#2B2B2B"));

                                                MainActivity.finalLocationItem = new NewLocationItem();
                                                MainActivity.selectedKitchen = null;
                                                // deblinking kitchen
                                                emptyKitchensContainer(kitchensLay);
                                                MainActivity.extraLoc = null;
                                                minimumOrderTextView.setVisibility(View.GONE);

                                                MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                                                MainActivity.globalCartList = new ArrayList<>();
                                                MainActivity.totalPrice = 0;
                                                MainActivity.totalItems = 0;

                                                //Reset location text view back to hint if user changes city
                                                newNodeTextView.setText("Search Delivery Locations");
                                                newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));
                                                break;
                                        }
                                    }
                                };

                                NetworkUtility networkUtility = new NetworkUtility(getActivity());

                                networkUtility.customChooseDialogue("CONFIRMATION", getResources().getString(R.string.confirm_cart_null), dialogClickListener);

                            } else {
                                MainActivity.selectedCity = MainActivity.cities[which];

                                cityName.setText(MainActivity.selectedCity);
                                cityName.setTextColor(Color.parseColor("#2B2B2B"));

                                MainActivity.finalLocationItem = new NewLocationItem();
                                MainActivity.selectedKitchen = null;
                                // deblinking kitchen
                                emptyKitchensContainer(kitchensLay);
                                MainActivity.extraLoc = null;
                                minimumOrderTextView.setVisibility(View.GONE);

                                MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                                MainActivity.globalCartList = new ArrayList<>();
                                MainActivity.totalPrice = 0;
                                MainActivity.totalItems = 0;

                                //Reset location text view back to hint if user changes city
                                newNodeTextView.setText("Search Delivery Locations");
                                newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));

                            }

                        } else if (earlierCity == null){
                            //if no city was selected earlier

                            MainActivity.selectedCity = MainActivity.cities[which];

                            cityName.setText(MainActivity.selectedCity);
                            cityName.setTextColor(Color.parseColor("#2B2B2B"));

                            MainActivity.finalLocationItem = new NewLocationItem();
                            MainActivity.selectedKitchen = null;
                            // deblinking kitchen
                            emptyKitchensContainer(kitchensLay);
                            MainActivity.extraLoc = null;
                            minimumOrderTextView.setVisibility(View.GONE);

                            MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
                            MainActivity.globalCartList = new ArrayList<>();
                            MainActivity.totalPrice = 0;
                            MainActivity.totalItems = 0;

                            //Reset location text view back to hint if user changes city
                            newNodeTextView.setText("Search Delivery Locations");
                            newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));

                        }

                        // Closes the list in every case, as in the city-name handler.
                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            }
        });


        //Location pre-select
        newNodeTextView = (TextView) rootView.findViewById(R.id.newNodeTextView);
        nodeDropDownImageView = (ImageView) rootView.findViewById(R.id.nodeDropDownImageView);

        newNodeTextView.setTypeface(MainActivity.typeface2);

        // A non-null, non-empty locationPath means a location was chosen earlier, so it is shown
        // in black; otherwise the field shows the hint in the hint color.
        if (MainActivity.finalLocationItem.locationPath != null && !"".equals(MainActivity.finalLocationItem.locationPath)) {

            newNodeTextView.setText(MainActivity.finalLocationItem.locationPath);
            newNodeTextView.setTextColor(Color.BLACK);

        } else {
            newNodeTextView.setText("Search Delivery Locations");
            newNodeTextView.setTextColor(Color.parseColor("#BEBEBE"));
        }


        // Location search needs a city first; with a null or empty selectedCity an info dialog
        // asks the user to pick one instead.
        newNodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.selectedCity != null && !"".equals(MainActivity.selectedCity)) {

                    ((MainActivity) getActivity()).gotoNewLocationSearch();

                } else {

                    // Empty listener: the dialog only informs, so dismissing it does nothing
                    // further.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    NetworkUtility networkUtility = new NetworkUtility(getActivity());

                    networkUtility.customInfoDialogue("SELECT YOUR CITY", getActivity().getResources().getString(R.string.no_city), dialogClickListener);
                }

            }
        });

        // Same check and behavior as tapping the location text.
        nodeDropDownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.selectedCity != null && !"".equals(MainActivity.selectedCity)) {

                    ((MainActivity) getActivity()).gotoNewLocationSearch();

                } else {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    NetworkUtility networkUtility = new NetworkUtility(getActivity());

                    networkUtility.customInfoDialogue("SELECT YOUR CITY", getActivity().getResources().getString(R.string.no_city), dialogClickListener);
                }
            }
        });

        drawerImage = (ImageView) rootView.findViewById(R.id.drawerIconImageView);
        drawerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks MainActivity for the current drawer state and does the opposite, so one
                // icon both opens and closes it.
                if (((MainActivity) getActivity()).isDrawerOpen()) {
                    ( (MainActivity) getActivity()).closeDrawer();
                } else {
                    ( (MainActivity) getActivity()).openDrawer();
                }
            }
        });


        minimumOrderTextView = (TextView) rootView.findViewById(R.id.minOrderTextView);
        minimumOrderTextView.setTypeface(MainActivity.typeface2);

        //show only if there is only one kitchen
        if (MainActivity.finalLocationItem.locationId != null && !"".equals(MainActivity.finalLocationItem.locationId) && MainActivity.finalLocationItem.kitchens != null
                && (MainActivity.finalLocationItem == null || MainActivity.finalLocationItem.kitchens == null || MainActivity.finalLocationItem.kitchens.size() == 1)) {

            // Reached when the location has an id and exactly one kitchen; that kitchen's minimum
            // order with a rupee sign, opening hours and express delivery minutes fill three
            // lines. Start and end times go through new Date as epoch milliseconds and only the
            // time of day is shown. Example: minimum 150, hours 10:00 to 22:00 and 30 minutes give
            // "Minimum Order ₹150", "Kitchen open from 10:00 AM to 10:00 PM" and "Delivery within
            // 30 minutes".
            if (MainActivity.finalLocationItem != null && MainActivity.finalLocationItem.kitchens != null && MainActivity.finalLocationItem.kitchens.size() == 1) {

                SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

                Date kitchenOpenTime = new Date(MainActivity.finalLocationItem.kitchens.get(0).kitchenStartTime);
                Date kitchenCloseTime = new Date(MainActivity.finalLocationItem.kitchens.get(0).kitchenEndTime);

                String kitchenOpenTimeToShow = sdf.format(kitchenOpenTime);
                String kitchenCloseTimeToShow = sdf.format(kitchenCloseTime);

                minimumOrderTextView.setText("Minimum Order \u20B9" + MainActivity.finalLocationItem.kitchens.get(0).minimumOrderAmount + "\nKitchen open from " + kitchenOpenTimeToShow + " to " + kitchenCloseTimeToShow + "\nDelivery within " + MainActivity.finalLocationItem.kitchens.get(0).kitchenExpressDeliveryTime + " minutes");
                minimumOrderTextView.setVisibility(View.VISIBLE);
            } else {
                minimumOrderTextView.setText("");
            }

        } else {
            // No location, or several kitchens whose details are shown on their own rows instead,
            // so the banner is hidden.
            minimumOrderTextView.setVisibility(View.GONE);
        }


        fragmentManager = getFragmentManager();

        menuBtn = (TextView) rootView.findViewById(R.id.goToFoodBtn);
        trackMe = (TextView) rootView.findViewById(R.id.trackOrderTextView);
        shareMe = (TextView) rootView.findViewById(R.id.shareTextView);


        // Tracking and referral screens open through MainActivity with no check on city or
        // location.
        trackMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).gotoTrackPage();
            }
        });

        shareMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).gotoReferPage();

            }
        });


        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Single-kitchen path: with a location id and a kitchen list, the first kitchen
                // becomes selectedKitchen, its food is loaded by kitchenName and then the menu
                // opens; without them an info dialog says a location is required.
                if (MainActivity.finalLocationItem != null && MainActivity.finalLocationItem.locationId != null && MainActivity.finalLocationItem.kitchens != null) {

                    MainActivity.selectedKitchen = MainActivity.finalLocationItem.kitchens.get(0);

                    ((MainActivity) getActivity()).populateFoodForThisKitchen(MainActivity.selectedKitchen.kitchenName);

                    ((MainActivity) getActivity()).gotoFoodMenu();
                } else {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    NetworkUtility networkUtility = new NetworkUtility(getActivity());

                    networkUtility.customInfoDialogue("LOCATION REQUIRED", getActivity().getResources().getString(R.string.no_food), dialogClickListener);
                }
            }
        });


        kitchensLay = (LinearLayout) rootView.findViewById(R.id.kitchensLay);

        // Several kitchens get one row each; with one or none the container is emptied and the
        // go-to-menu button below is used instead.
        if (MainActivity.finalLocationItem != null && MainActivity.finalLocationItem.kitchens != null && MainActivity.finalLocationItem.kitchens.size() > 1) {
            for (int i = 0; i < MainActivity.finalLocationItem.kitchens.size(); i++) {
                // The index i serves both as the row's insert position and as the kitchen index
                // its click listener selects.
                inflateEntry(kitchensLay, MainActivity.finalLocationItem.kitchens.get(i), i);
            }
        } else {
            emptyKitchensContainer(kitchensLay);
        }

        gotoMenuLay = (RelativeLayout) rootView.findViewById(R.id.goToMenuLay);

        // The go-to-menu button shows only when there are not several kitchens, since each kitchen
        // row already leads to its own menu.
        if (MainActivity.finalLocationItem != null && MainActivity.finalLocationItem.kitchens != null && MainActivity.finalLocationItem.kitchens.size() > 1) {
            gotoMenuLay.setVisibility(View.GONE);
        } else {
            gotoMenuLay.setVisibility(View.VISIBLE);
        }


        return rootView;
    }


    /**
     * Non-static inner class so it can reach getActivity(); it remembers which kitchen row it was
     * attached to.
     */
    public class KitchenClickListener implements View.OnClickListener {
        int kitchenPosition;

        public KitchenClickListener(int kitchenPosition) {
            this.kitchenPosition = kitchenPosition;
        }

        @Override
        public void onClick(View v) {

            // Checked at tap time because the static location can change after the row is built; a
            // tap does nothing unless the current location still has more than one kitchen.
            if (MainActivity.finalLocationItem != null && MainActivity.finalLocationItem.kitchens != null && MainActivity.finalLocationItem.kitchens.size() > 1) {
                MainActivity.selectedKitchen = MainActivity.finalLocationItem.kitchens.get(kitchenPosition);

                ( (MainActivity) getActivity()).populateFoodForThisKitchen(MainActivity.selectedKitchen.kitchenName);

                // The menu opens only when loading produced at least one food entry and location
                // id, path and kitchen are all set; an empty food list shows the location-required
                // dialog instead.
                if (MainActivity.foodItemDetailsListofArrays != null && MainActivity.foodItemDetailsListofArrays.size() != 0 && MainActivity.finalLocationItem != null
                        && MainActivity.finalLocationItem.locationId != null && MainActivity.finalLocationItem.locationPath != null && MainActivity.selectedKitchen != null) {

                    ((MainActivity) getActivity()).gotoFoodMenu();
                } else {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    NetworkUtility networkUtility = new NetworkUtility(getActivity());

                    networkUtility.customInfoDialogue("LOCATION REQUIRED", getActivity().getResources().getString(R.string.no_food), dialogClickListener);
                }
            }

        }
    }

    /**
     * Kept as fields because the city-change handlers hide the banner and clear the kitchen rows
     * long after onCreateView has returned.
     */
    TextView minimumOrderTextView;
    LinearLayout kitchensLay;
    RelativeLayout gotoMenuLay;

    /**
     * Builds one kitchen row with image, display name, a three-line summary and a click listener,
     * then inserts it into lay; it is inflated with a null parent because addView attaches it.
     */
    private void inflateEntry(LinearLayout lay, Kitchen item, int position) {

        View layoutItem = getActivity().getLayoutInflater().inflate(R.layout.one_kitchen_item, null);

        // The image address is a fixed base with the kitchen's kitchenImage name appended; Picasso
        // loads it asynchronously into the row's image view.
        String imageUrl = "http://kitchen-images.example/"+item.kitchenImage;

        ImageView kitchenImageView = (ImageView) layoutItem.findViewById(R.id.kitchenImageView);
        TextView kitchenName = (TextView) layoutItem.findViewById(R.id.kitchenNameTextView);
        TextView kitchenHelp = (TextView) layoutItem.findViewById(R.id.kitchenHelpTextView);

        Picasso.with(getActivity())
                .load(imageUrl)
                .into(kitchenImageView);

        kitchenName.setText(item.kitchenDisplayName);

        // Same time formatting as the single-kitchen banner, with a shorter "Min. Order" label to
        // fit the row.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

        Date kitchenOpenTime = new Date(item.kitchenStartTime);
        Date kitchenCloseTime = new Date(item.kitchenEndTime);

        String kitchenOpenTimeToShow = sdf.format(kitchenOpenTime);
        String kitchenCloseTimeToShow = sdf.format(kitchenCloseTime);

        kitchenHelp.setText("Min. Order \u20B9"+item.minimumOrderAmount+"\nKitchen open from "+kitchenOpenTimeToShow+" to "+kitchenCloseTimeToShow+"\nDelivery within "+item.kitchenExpressDeliveryTime+" minutes");

        layoutItem.setOnClickListener(new KitchenClickListener(position));

        // Rows are added with positions 0, 1, 2 in order, so each index is the next free slot when
        // the container starts empty; an index above the current child count makes addView throw.
        lay.addView(layoutItem, position);
    }


    /**
     * Removes every row; used after each city change and whenever there are not several kitchens.
     */
    private void emptyKitchensContainer(LinearLayout lay) {

        lay.removeAllViews();
    }

    /**
     * Labels looked up only to receive a typeface in onCreateView.
     */
    TextView homeActionBarText;
    TextView homeFixedText;
    TextView foodMenuText;
    TextView referText;
    TextView trackText;


    /**
     * Stops the slider's automatic page changes while the fragment is not visible.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "HOME FRAGMENT STOPPED");
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }

    /**
     * Only logs; the slider keeps cycling until onStop.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "HOME PAUSED");
        super.onPause();
    }

    /**
     * On first display this also runs after onCreateView, so mDemoSlider is already set when
     * cycling starts.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "HOME RESUMED");
        super.onResume();
        // Auto-cycling stopped in onStop starts again once the fragment shows.
        mDemoSlider.startAutoCycle();
    }
}
