/*
 * Loads the order history in a background AsyncTask started from onCreateView, then hands the
 * result to the adapter on the main thread. doInBackground first reads every order header and
 * closes that cursor, then runs one line query per order, joining the lines into one text block
 * and summing the total. onPostExecute dismisses the progress dialog and replaces globalOrders,
 * which the adapter reads for both its count and its rows. The "no orders" text is shown only when
 * the loaded list is empty.
 */
package com.velvitor.frsh;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The local order history: every row of my_orders_all, newest first (_id descending), each with
 * its cart lines from my_order_cart_history and its total. Both checkout and the login sync store
 * purchase_price as the unit price, so a line costs purchase_price * quantity.
 */
public class MyOrdersFragment extends Fragment{
	
	/**
	 * Starts empty so the adapter reports zero rows until the task delivers; updateAdapter
	 * replaces this list rather than adding to it.
	 */
	ArrayList<OneOrder> globalOrders;
	ListView myOrdersList;
	private MyOrdersAdapter mAdapter;
	TextView fixedText;
	TextView noOrdersText;
	
	public MyOrdersFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		actionBar.hide();
		globalOrders = new ArrayList<OneOrder>();
		myOrdersList = (ListView)rootView.findViewById(R.id.myOrdersList);
		fixedText = (TextView)rootView.findViewById(R.id.myOrdersFixedText);
		noOrdersText = (TextView)rootView.findViewById(R.id.noOrdersText);
		fixedText.setTypeface(MainActivity.typeface2);
		noOrdersText.setTypeface(MainActivity.typeface2);
		// Hidden until loading finishes, so the empty message does not flash before the data
		// arrives.
		noOrdersText.setVisibility(View.GONE);
		mAdapter = new MyOrdersAdapter();
		myOrdersList.setAdapter(mAdapter);
		// A new task runs each time the view is created, so coming back to this screen reloads
		// from the database.
		GetOrdersData getOrders = new GetOrdersData();
		getOrders.execute();
		return rootView;
	}
	
	private class GetOrdersData extends AsyncTask<String,Integer,GetWrapper>{
		private TransparentProgressDialog progressDialog;
		
		@Override
        protected void onPreExecute() {
			// When the fragment is already detached no dialog is created, and onPostExecute checks
			// for the null dialog.
			if (getActivity() != null) {
				progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
	            progressDialog.setCancelable(false);
	            progressDialog.show();
			}
        }
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
        }
		
		@Override
		protected GetWrapper doInBackground(String... arg0) {
			GetWrapper getWrapper = new GetWrapper();
			getWrapper.orders = new ArrayList<OneOrder>();
			// Without an activity no database is opened and an empty list is returned, which shows
			// the "no orders" text if the view still exists.
			if (getActivity() != null) {
				DataBaseHelper mDbHelper = new DataBaseHelper(getActivity());
				String query = "select * from my_orders_all order by _id desc;";
				Cursor ordersCursor = mDbHelper.getCursorForTable(query,null);
				while(ordersCursor.moveToNext()) {
					OneOrder oneOrder = new OneOrder();
					oneOrder.orderId = ordersCursor.getString(ordersCursor.getColumnIndexOrThrow("order_id"));
					oneOrder.date = ordersCursor.getString(ordersCursor.getColumnIndexOrThrow("date"));
					oneOrder.time = ordersCursor.getString(ordersCursor.getColumnIndexOrThrow("time"));
					getWrapper.orders.add(oneOrder);
				}
				ordersCursor.close();
				// Parameterised by order_id and ordered by _id, so each order's lines appear in
				// the order they were stored.
				String linesQuery = "select * from my_order_cart_history where order_id = ? order by _id;";
				for(int i = 0; i < getWrapper.orders.size(); i++) {
					OneOrder oneOrder = getWrapper.orders.get(i);
					Cursor linesCursor = mDbHelper.getCursorForTable(linesQuery, new String[]{oneOrder.orderId});
					StringBuilder lines = new StringBuilder();
					int total = 0;
					while(linesCursor.moveToNext()) {
						String itemName = linesCursor.getString(linesCursor.getColumnIndexOrThrow("item_name"));
						int quantity = linesCursor.getInt(linesCursor.getColumnIndexOrThrow("quantity"));
						int unitPrice = linesCursor.getInt(linesCursor.getColumnIndexOrThrow("purchase_price"));
						// Example: purchase_price 40 with quantity 3 gives a line of 120; lines of
						// 120 and 50 give a total of 170.
						int linePrice = unitPrice * quantity;
						total = total + linePrice;
						// A newline goes only between lines, so the block has no blank first or
						// last line; an order with no stored lines gets empty text and a total of
						// 0.
						if (lines.length() != 0) {
							lines.append("\n");
						}
						lines.append(itemName + " x " + quantity + "   \u20B9" + linePrice);
					}
					linesCursor.close();
					oneOrder.lines = lines.toString();
					oneOrder.total = total;
				}
				mDbHelper.close();
			}
			return getWrapper;
		}
		
		@Override
		protected void onPostExecute(GetWrapper result) {
			super.onPostExecute(result);
			// dismiss() can throw IllegalArgumentException once the dialog's window is no longer
			// attached; it is only logged, so the list is still updated.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch(IllegalArgumentException e) {
				Log.i("MY ORDERS", "DIALOGUE EXCEPTION");
			}
			updateAdapter(result.orders);
		}
	}
	
	private void updateAdapter(ArrayList<OneOrder> orders) {
		globalOrders = orders;
		if (noOrdersText != null) {
			// The empty-list message is tied to the result size on every load, hiding it again
			// once orders exist.
			noOrdersText.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
		}
		mAdapter.updateList();
	}
	
	private class MyOrdersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return globalOrders.size();
		}
		
		@Override
		public String getItem(int position) {
			// Returns the order id rather than the OneOrder; positions stand in as item ids below.
			return globalOrders.get(position).orderId;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void updateList(){
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrdersViewHolder holder;
			// A new row builds its holder once; recycled rows take it from the tag and skip the
			// view lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
				getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.one_my_order_item, null);
				holder = new OrdersViewHolder();
				holder.orderId = (TextView)convertView.findViewById(R.id.my_order_id);
				holder.dateTime = (TextView)convertView.findViewById(R.id.my_order_date_time);
				holder.lines = (TextView)convertView.findViewById(R.id.my_order_lines);
				holder.total = (TextView)convertView.findViewById(R.id.my_order_total);
				convertView.setTag(holder);
			}
			else {
				holder = (OrdersViewHolder)convertView.getTag();
			}
			
			OneOrder oneOrder = globalOrders.get(position);
			// Label strings from resources are prefixed, e.g. the order id label followed by a
			// space and the id, and the total after the price label and currency sign.
			holder.orderId.setText(getActivity().getResources().getString(R.string.order_id) + " " + oneOrder.orderId);
			holder.dateTime.setText(oneOrder.date + "  " + oneOrder.time);
			holder.lines.setText(oneOrder.lines);
			holder.total.setText(getActivity().getResources().getString(R.string.order_price) + " \u20B9" + oneOrder.total);
			holder.orderId.setTypeface(MainActivity.typeface2);
			holder.dateTime.setTypeface(MainActivity.typeface2);
			holder.lines.setTypeface(MainActivity.typeface2);
			holder.total.setTypeface(MainActivity.typeface2);
			return convertView;
		}
	}
	
	static private class OrdersViewHolder{
        public TextView orderId;
        public TextView dateTime;
        public TextView lines;
        public TextView total;
	}
	
	/**
	 * Display data for one order; lines is the text block already formatted in doInBackground, and
	 * total is the sum of its line prices.
	 */
	private class OneOrder {
		String orderId;
		String date;
		String time;
		String lines;
		int total;
	}
	
	/**
	 * Lets doInBackground hand the whole list to onPostExecute as a single result object.
	 */
	private class GetWrapper{
		ArrayList<OneOrder> orders;
	}
	
}
