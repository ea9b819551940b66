/*
 * Shows one menu tab as a scrolling list built from the shared
 * MainActivity.foodItemDetailsListofArrays entry picked by the "Position" argument. The adapter
 * copies that entry's parallel arrays into OneFood rows. The plus and minus buttons change both
 * the shared quantity string and the row copy, update MainActivity's cart total, item count and
 * labels, and then rebind just the touched row. getView binds each row: it loads the image through
 * Picasso, builds the availability text from epoch-millisecond dates and times, sets the veg icon
 * from tags, and reveals details while the image is pressed.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FoodOneTabFragment extends Fragment
{

	/**
	 * Exact, case-sensitive tag values that choose the row icon.
	 */
	static final String VEG =  "veg";
	static final String NON_VEG = "non-veg";
	static final String DATE_FORMAT = "EEE, MMM d";  // like Wed, Jul 10
	static final String TIME_FORMAT = "hh:mm a"; // like 03:10 PM

	public static final String TAG = FoodOneTabFragment.class.getSimpleName();
	/**
	 * Index into MainActivity.foodItemDetailsListofArrays for this tab.
	 */
	int positionTab;
	ListView foodGrid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_food_one_tab, container, false);

		// getInt returns 0 when the key is absent. getArguments must not be null, so the fragment
		// has to be created with an arguments Bundle.
		positionTab = getArguments().getInt("Position");

		foodGrid = (ListView) rootView.findViewById(R.id.foodGridView);

		// The adapter reads positionTab in its constructor, so this line must run after
		// positionTab is set above.
		foodGrid.setAdapter(new FoodGridAdapter(getActivity().getApplicationContext()));

		return rootView;
	}

	/**
	 * Rows are built once, in the constructor. Later quantity changes reach them only through the
	 * button listeners, which update list entries directly.
	 */
	class FoodGridAdapter extends BaseAdapter
	{
		ArrayList<OneFood> list;

		FoodGridAdapter(Context context)
		{
			list = new ArrayList<OneFood>();

            // A null or empty shared list leaves the adapter with zero rows.
            if(MainActivity.foodItemDetailsListofArrays == null || MainActivity.foodItemDetailsListofArrays.size() == 0)
			{  }

			else {
				FoodItemDetails tempObj = MainActivity.foodItemDetailsListofArrays.get(positionTab);
                String[] foodNames = tempObj.itemNames;
                String[] images = tempObj.imageIds;
                String[] prices = tempObj.itemPrices;
                String[] imageFiles = tempObj.imageFiles;
                String[] quantities = tempObj.quantities;
                String[] calories = tempObj.itemCalories;
                String[] descriptions = tempObj.itemDescs1;
                String[] unavailabilityReasons = tempObj.unavailabilityReason;
                Boolean[] isInStock = tempObj.isInStock;
                ArrayList<String[]> tags = tempObj.tags;
                ArrayList<Long[]> availableStartDates = tempObj.availableStartDates;
                ArrayList<Long[]> availableEndDates = tempObj.availableEndDates;
                ArrayList<Long[]> availableStartTimes = tempObj.availableStartTimes;
                ArrayList<Long[]> availableEndTimes = tempObj.availableEndTimes;
                ArrayList<String> pricesWithoutVat = tempObj.itemPricesWithoutVat;
                ArrayList<String> vats = tempObj.itemVats;

                // The row count comes from itemNames. Every other array and list must be at least
                // that long, or this loop throws.
                for (int i = 0; i < foodNames.length; i++) {
                    // Array elements are shared by reference, but quantity is a String. The
                    // listeners must therefore update both this copy and the shared array.
                    OneFood tempOneFood = new OneFood(images[i], foodNames[i], prices[i], quantities[i],
                            calories[i], descriptions[i], imageFiles[i], unavailabilityReasons[i], isInStock[i],
                            tags.get(i), availableStartDates.get(i), availableEndDates.get(i), availableStartTimes.get(i),
                            availableEndTimes.get(i), pricesWithoutVat.get(i), vats.get(i));
                    list.add(tempOneFood);
                }
            }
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
			return position;
		}

		/**
		 * One listener instance serves every row's plus button. getPositionForView recovers which
		 * row was tapped from the button's view.
		 */
		private View.OnClickListener mPlusButtonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = foodGrid.getPositionForView(v);
				
				if(position == ListView.INVALID_POSITION) {
				}

				else {
					// Taps on a sold-out item are ignored, so quantity and totals stay as they
					// are.
					if(MainActivity.foodItemDetailsListofArrays.get(positionTab).isInStock[position] == false) { }
					else {
						// The count is parsed, incremented and stored back as text, for example
						// "2" becomes "3". A non-numeric string would throw NumberFormatException.
						MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position] =
								Integer.toString(Integer.valueOf(MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position]) + 1);

						list.get(position).quantity =
								MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position];

						int totalPrice = MainActivity.totalPrice;
						// The item price is added to the running total. For example, total 200
						// plus price "120" gives 320. Prices must be whole-number strings for
						// parseInt.
						MainActivity.totalPrice = totalPrice +
								Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(positionTab).itemPrices[position]);
						MainActivity.mTotalCart.setText("Total: ₹" + Integer.toString(MainActivity.totalPrice));

                        MainActivity.totalItems = MainActivity.totalItems + 1;
                        MainActivity.mTotalItems.setText(Integer.toString(MainActivity.totalItems));
                        YoYo.with(Techniques.FlipInX)
                                .duration(1000)
                                .playOn(MainActivity.mTotalItems);

						//Refresh only one row
						int starte = foodGrid.getFirstVisiblePosition();
						// getChildAt takes an index among visible children, not an adapter
						// position. With first visible 5 and position 7, the child is 2.
						TextView tv = (TextView) foodGrid.getChildAt(position - starte).findViewById(R.id.foodNameOnGridItem);
						String foodName = tv.getText().toString();

						int start = foodGrid.getFirstVisiblePosition();
						// The loop finds the tapped row among the visible ones and calls getView
						// with its existing view. That rebinds the row in place rather than
						// refreshing the whole list.
						for (int i = start, j = foodGrid.getLastVisiblePosition(); i <= j; i++)
							if (position == i) {
								// Here you can do changes on "view" which corresponds
								// to the choosen row.
								View view = foodGrid.getChildAt(i - start);
								foodGrid.getAdapter().getView(i, view, foodGrid);
								break;
							}
					}
				}
			}
		};

		/**
		 * Works like the plus listener but has no stock check, so a sold-out item with a positive
		 * count can still be lowered.
		 */
		private View.OnClickListener mMinusButtonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = foodGrid.getPositionForView(v);

				if(position == ListView.INVALID_POSITION) { }

				else 
				{
					// Only a positive count is decremented, so quantity never goes below zero, and
					// the total and item count change only in that case.
					if(Integer.valueOf(MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position]) > 0) {
						MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position] =
								Integer.toString(Integer.valueOf(MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position]) - 1);

						//Also decrement the total price by the item's price
                        MainActivity.totalPrice = MainActivity.totalPrice
                                - Integer.parseInt(MainActivity.foodItemDetailsListofArrays.get(positionTab).itemPrices[position]);

                        //Decrement the number of items in cart
                        MainActivity.totalItems = MainActivity.totalItems - 1;
                    }
						// The labels, animation and row refresh below run even when the count was
						// already zero.
						list.get(position).quantity =
								MainActivity.foodItemDetailsListofArrays.get(positionTab).quantities[position];

						MainActivity.mTotalCart.setText("Total: ₹" + Integer.toString(MainActivity.totalPrice));

                        MainActivity.mTotalItems.setText(Integer.toString(MainActivity.totalItems));
                        YoYo.with(Techniques.FlipInX)
                                .duration(1000)
                                .playOn(MainActivity.mTotalItems);

						//Refresh only one row
						int starte = foodGrid.getFirstVisiblePosition();
						TextView tv = (TextView) foodGrid.getChildAt(position - starte).findViewById(R.id.foodNameOnGridItem);
						String foodName = tv.getText().toString();

						int start = foodGrid.getFirstVisiblePosition();
						for (int i = start, j = foodGrid.getLastVisiblePosition(); i <= j; i++)
							if (position == i) {
								// Here you can do changes on "view" which corresponds 
								// to the choosen row.
								View view = foodGrid.getChildAt(i - start);
								foodGrid.getAdapter().getView(i, view, foodGrid);
								break;
							}
					
				}
			}
		};


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView with a ViewHolder so views are looked up once per inflated row.
			View row = convertView;
            final ViewHolder holder;



			if(row == null)
			{
				LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = mInflater.inflate(R.layout.single_food_item, parent, false);
                holder = new ViewHolder(row);

				// Listeners are attached only when a row is inflated. Recycled rows keep them, and
				// the row position is found at click time.
				TextView plusBtn = (TextView) row.findViewById(R.id.plusBtn);
				plusBtn.setOnClickListener(mPlusButtonClickListener);
				TextView minusBtn = (TextView) row.findViewById(R.id.minusBtn);
				minusBtn.setOnClickListener(mMinusButtonClickListener);

                row.setTag(holder);
			}
			else
		    {
                holder = (ViewHolder)row.getTag();
                // A recycled row shows the spinner again until the new image finishes loading.
                holder.progressBar.setVisibility(View.VISIBLE);
			}

			OneFood temp = list.get(position);

			// The image path from the data is appended to a fixed base URL.
			final String imageUrl = "http://food-images.example/" + temp.imageFile;

            //GET SCREEN WIDTH
            Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            Log.i("SCREEN WIDTH", Integer.toString(width));
            // The image height is two thirds of the screen width, truncated to an int. For
            // example, width 1080 gives 720, and width 1000 gives 666.
            int imageHeight = Double.valueOf(width/1.5).intValue();
            Log.i("IMAGE HEIGHT", Integer.toString(imageHeight));
            holder.foodImage.getLayoutParams().height = imageHeight;
            holder.foodImage.requestLayout();

            Picasso.with(getActivity().getApplicationContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.food_back).into(holder.foodImage, new ImageLoadedCallback(holder.progressBar){
                @Override
                public void onSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } );
			holder.foodName.setText(temp.foodName);
            holder.foodName.setTypeface(MainActivity.typeface2);

            // Shows the price before VAT, with VAT on its own line. The cart total, however, adds
            // itemPrices.
            holder.price.setText("₹" + temp.priceWithoutVat);
            holder.price.setTypeface(MainActivity.typeface2);

            holder.vat.setText("(+ ₹" + temp.vat + " VAT)");
            holder.vat.setTypeface(MainActivity.typeface2);

			holder.quantity.setText(temp.quantity);
            holder.quantity.setTypeface(MainActivity.typeface2);

			holder.calorie.setText("Calories: " + temp.calorie);
            holder.calorie.setTypeface(MainActivity.typeface2);

			holder.description.setText(temp.description);
            holder.description.setTypeface(MainActivity.typeface2);

            holder.isInStock.setTypeface(MainActivity.typeface2);

            // This default text stays when an item has no dates and no times.
            String availableString = "Available";

            // Only the first start and end date are read. For example, equal values give
            // "Available only on Wed, Jul 10", and different ones give "Available from Wed, Jul 10
            // to Fri, Jul 12".
            if(temp.availableStartDates.length != 0) {
                //FOR ALL
                if(temp.availableStartDates[0].equals(temp.availableEndDates[0])) {
                    //Available only on the date ..startDate.
                    Date date = new Date(temp.availableStartDates[0]);
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                    String dateString = format.format( date );
                    availableString = "Available only on " + dateString;
                }
                else {
                    //Available between ..startDate to ..endDate
                    Date date1 = new Date(temp.availableStartDates[0]);
                    DateFormat format = new SimpleDateFormat(DATE_FORMAT);
                    String dateString1 = format.format( date1 );

                    Date date2 = new Date(temp.availableEndDates[0]);
                    format = new SimpleDateFormat(DATE_FORMAT);
                    String dateString2 = format.format( date2 );

                    availableString = "Available from " + dateString1 + " to " + dateString2;
                }
                // Each time window adds a line below the date line, for example "Available from
                // 11:00 AM to 03:00 PM". availableEndTimes must be at least as long as
                // availableStartTimes.
                if(temp.availableStartTimes.length != 0) {
                    //THEN FOR EACH DATE
                    for (int j = 0; j < temp.availableStartTimes.length; j++) {
                        //Available from startTime to endTime
                        Date date1 = new Date(temp.availableStartTimes[j]);
                        DateFormat format = new SimpleDateFormat(TIME_FORMAT);
                        String dateString1 = format.format( date1 );

                        Date date2 = new Date(temp.availableEndTimes[j]);
                        format = new SimpleDateFormat(TIME_FORMAT);
                        String dateString2 = format.format( date2 );

                        availableString = availableString.concat("\nAvailable from " + dateString1 + " to " + dateString2);
                    }
                }
            }
            else if(temp.availableStartTimes.length != 0) {
                //FOR EACH DATE (IF NO FOR ALL START AND END DATE)
                Date date1 = new Date(temp.availableStartTimes[0]);
                DateFormat format = new SimpleDateFormat(TIME_FORMAT);
                String dateString1 = format.format( date1 );

                Date date2 = new Date(temp.availableEndTimes[0]);
                format = new SimpleDateFormat(TIME_FORMAT);
                String dateString2 = format.format( date2 );

                availableString = "Available from " + dateString1 + " to " + dateString2;

                for(int j = 1; j < temp.availableStartTimes.length; j++) {
                    //Available from startTime to endTime
                    date1 = new Date(temp.availableStartTimes[j]);
                    format = new SimpleDateFormat(TIME_FORMAT);
                    dateString1 = format.format(date1);

                    date2 = new Date(temp.availableEndTimes[j]);
                    format = new SimpleDateFormat(TIME_FORMAT);
                    dateString2 = format.format(date2);

                    availableString = availableString.concat("\nAvailable from " + dateString1 + " to " + dateString2);
                }
            }

            holder.unavailabilityReason.setText(availableString);
            holder.unavailabilityReason.setTypeface(MainActivity.typeface2);

            // The sold-out label is set both ways because a recycled row could still show the
            // previous item's state.
            if(!temp.isInStock){
                holder.isInStock.setVisibility(View.VISIBLE);
            }
            else {
                holder.isInStock.setVisibility(View.GONE);
            }

            // The first tag that is exactly "veg" or "non-veg" picks the icon. If neither appears,
            // the row shows no icon.
            holder.vegNonVeg.setImageDrawable(null);
            // equals is case-sensitive, so a tag such as "Veg" matches neither constant.
            for(int h = 0; h < temp.tags.length; h++) {
                if(temp.tags[h].equals(VEG)){
                    holder.vegNonVeg.setImageResource(R.drawable.ic_veg);
                    break;
                }
                else if (temp.tags[h].equals(NON_VEG)) {
                    holder.vegNonVeg.setImageResource(R.drawable.ic_non_veg);
                    break;
                }
            }


			// A new listener replaces the old one on every bind, so it captures this row's holder.
			// Returning true consumes every event. Details show while the finger is down or moving
			// and hide on any other action, such as lifting the finger.
			holder.foodImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
                        holder.calorie.setVisibility(View.VISIBLE);
                        holder.description.setVisibility(View.VISIBLE);
                        holder.unavailabilityReason.setVisibility(View.VISIBLE);
					}
					else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        holder.calorie.setVisibility(View.VISIBLE);
                        holder.description.setVisibility(View.VISIBLE);
                        holder.unavailabilityReason.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.calorie.setVisibility(View.INVISIBLE);
                        holder.description.setVisibility(View.INVISIBLE);
                        holder.unavailabilityReason.setVisibility(View.INVISIBLE);
					}
					return true;
				}
			});

            return row;

		}

        /**
         * Caches the row's child views and is stored as the row's tag for reuse.
         */
        class ViewHolder {
            ImageView foodImage;
            TextView foodName;
            TextView price;
            TextView vat;
            TextView quantity;
            TextView calorie;
            TextView description;
            TextView unavailabilityReason;
            TextView isInStock;
            ImageView vegNonVeg;

            ProgressBar progressBar;

            ViewHolder(View v) {
                foodImage = (ImageView) v.findViewById(R.id.foodImage);
                foodName = (TextView) v.findViewById(R.id.foodNameOnGridItem);
                price = (TextView) v.findViewById(R.id.foodPriceWithoutVat);
                vat = (TextView) v.findViewById(R.id.foodVat);
                quantity = (TextView) v.findViewById(R.id.quantity);
                calorie = (TextView) v.findViewById(R.id.foodCalories);
                description = (TextView) v.findViewById(R.id.foodDesc);

                unavailabilityReason = (TextView) v.findViewById(R.id.availableOrNotText);

                isInStock = (TextView) v.findViewById(R.id.soldOutTextView);
                vegNonVeg = (ImageView) v.findViewById(R.id.vegNonVeg);

                progressBar = (ProgressBar) v.findViewById(R.id.foodProgressBar);
            }
        }

        /**
         * Holds the spinner for the anonymous subclass in getView. Its own callbacks do nothing.
         */
        private class ImageLoadedCallback implements Callback {

            ProgressBar progressBar;

            public  ImageLoadedCallback(ProgressBar progBar){
                progressBar = progBar;
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        }
    }


/**
 * One list row's snapshot of item i from a FoodItemDetails entry. Its array fields point at the
 * same arrays held in that entry's lists.
 */
class OneFood{
	String imageId, foodName, price, quantity, calorie, description, imageFile, unavailabilityReason;
	Boolean isInStock;
    String[] tags;
    Long[] availableStartDates, availableEndDates, availableStartTimes, availableEndTimes;
    String priceWithoutVat, vat;


    OneFood(String imageId, String foodName, String price, String quantity,
            String calorie, String description, String imageFile, String unavailabilityReason,
            Boolean isInStock, String[] tags, Long[] availableStartDates, Long[] availableEndDates, Long[] availableStartTimes,
             Long[] availableEndTimes, String priceWithoutVat, String vat)
	{
		this.imageId = imageId;
		this.foodName = foodName;
		this.price = price;
		this.quantity = quantity;
        this.calorie = calorie;
		this.description = description;
		this.imageFile = imageFile;
        this.unavailabilityReason = unavailabilityReason;
        this.isInStock = isInStock;
        this.tags = tags;
        this.availableStartDates = availableStartDates;
        this.availableEndDates = availableEndDates;
        this.availableStartTimes = availableStartTimes;
        this.availableEndTimes = availableEndTimes;
        this.priceWithoutVat = priceWithoutVat;
        this.vat = vat;
	}


}
	
}
