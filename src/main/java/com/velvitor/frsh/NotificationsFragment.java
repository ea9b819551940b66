/*
 * Shows the five newest stored notifications in a list and keeps an on/off switch in step with a
 * saved preference. onCreateView locks the drawer closed, hides the action bar, attaches the
 * adapter to an empty list, syncs the switch with the stored value and starts
 * GetNotificationsData. That task reads rows from the local database off the main thread and wraps
 * them in OneNotification objects. It hands them to updateAdapter, which swaps globalNotifications
 * and refreshes the list. The adapter reads globalNotifications directly, so that field must hold
 * a list before the ListView first asks for a count.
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsFragment extends Fragment{
	
	/**
	 * Backing list for the adapter; it starts empty and is replaced whole, never appended to, when
	 * the load task finishes.
	 */
	ArrayList<OneNotification> globalNotifications;
	ListView myNotificationsList;
	private MyNotificationsAdapter mAdapter;
	Switch notificationSwitch;
	TextView fixedText;
	/**
	 * Holds the stored preference as the string true or false; the switch listener reads it to
	 * decide which value to write next.
	 */
	String yesOrNo;
	/**
	 * Static, so every instance shares the helper opened by the latest load; each load closes it
	 * when done.
	 */
	public static DataBaseHelper mDbHelper;
	
	public NotificationsFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		actionBar.hide();
		// Set before the adapter is attached so getCount returns zero while the query is still
		// running.
		globalNotifications = new ArrayList();
		myNotificationsList = (ListView)rootView.findViewById(R.id.myNotificationsList);
		notificationSwitch = (Switch)rootView.findViewById(R.id.notificationSwitch);
		fixedText = (TextView)rootView.findViewById(R.id.notificationFixedText);
		fixedText.setTypeface(MainActivity.typeface2);
		mAdapter = new MyNotificationsAdapter();
		myNotificationsList.setAdapter(mAdapter);
		final SessionManager session = new SessionManager(getActivity());
		HashMap<String,String> props = session.getNotificationPref();
		yesOrNo = props.get("notifications_pref");
		// A missing or empty preference counts as enabled and is saved as true so later reads find
		// a value. A stored value other than true or false leaves the switch as the layout set it.
		if (yesOrNo == null || "".equals(yesOrNo)) {
			session.createNotificationPref("true");
			notificationSwitch.setChecked(true);
			yesOrNo = "true";
		}
		else if ("true".equals(yesOrNo)){
			notificationSwitch.setChecked(true);
			yesOrNo = "true";
		}
		else if ("false".equals(yesOrNo)){
			notificationSwitch.setChecked(false);
			yesOrNo = "false";
		}
		// Each change writes the opposite of yesOrNo and then updates yesOrNo, so starting from
		// true one toggle saves false and a second saves true again.
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ("false".equals(yesOrNo)) {
					session.createNotificationPref("true");
					yesOrNo = "true";
				}
				else if ("true".equals(yesOrNo)){
					session.createNotificationPref("false");
					yesOrNo = "false";
				}
			}
		});
		GetNotificationsData getNotifications = new GetNotificationsData();
		getNotifications.execute();
		return rootView;
	}
	
	private class GetNotificationsData extends AsyncTask<String,Integer,GetWrapper>{
		private TransparentProgressDialog progressDialog;
		
		@Override
        protected void onPreExecute() {
			// The dialog exists only if an activity was attached; onPostExecute checks it for null
			// before dismissing.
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
			if (getActivity() != null) {
				mDbHelper = new DataBaseHelper(getActivity());
				// Ordering by _id descending with limit 5 takes the newest rows first, so a table
				// with ids 1 to 8 yields 8, 7, 6, 5, 4.
				String query = "select * from my_notifications order by _id desc limit 5;";
				Cursor notificationsCursor= mDbHelper.getCursorForTable(query,null);
				// Sized from the cursor count, so counter stays within bounds; an empty table
				// gives zero-length arrays and an empty list.
				String[] titles = new String [notificationsCursor.getCount()];
				String[] descs = new String [notificationsCursor.getCount()];
				int counter = 0;
				while(notificationsCursor.moveToNext()) {
					String titleValue = notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("notification_title"));
					String descValue = notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("notification_desc"));
					titles[counter] = titleValue;
					descs[counter] = descValue;
					counter++;
				}
				notificationsCursor.close();
				// Set only when an activity is attached; otherwise the wrapper returns with a null
				// list.
				getWrapper.notifications = new ArrayList<OneNotification>();
				for(int i = 0; i < titles.length; i++) {
					OneNotification oneNotification = new OneNotification();
					oneNotification.title = titles[i];
					oneNotification.desc = descs[i];
					getWrapper.notifications.add(oneNotification);
				}
				mDbHelper.close();
			}
			return getWrapper;
		}
		
		@Override
		protected void onPostExecute(GetWrapper result) {
			super.onPostExecute(result);
			try {
				// An IllegalArgumentException from dismissing is logged instead of thrown, so the
				// list still gets updated.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch(IllegalArgumentException e) {
				Log.i("NOTIFICATIONS", "DIALOGUE EXCEPTION");
			}
			updateAdapter(result.notifications);
		}
	}
	
	private void updateAdapter(ArrayList<OneNotification> notifications) {
		// Replaces the whole list, then notifyDataSetChanged makes the ListView ask again for
		// count and rows.
		globalNotifications = notifications;
		mAdapter.updateList();
	}
	
	private class MyNotificationsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return globalNotifications.size();
		}
		
		@Override
		public String getItem(int position) {
			return globalNotifications.get(position).title;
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
			NotificationsViewHolder holder;
			// Rows are inflated once and then recycled; the holder kept in the view's tag caches
			// both TextViews, so reused rows skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
				getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.one_notification_item, null);
				holder = new NotificationsViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.my_notification);
				holder.desc = (TextView)convertView.findViewById(R.id.my_notification_desc);
				convertView.setTag(holder);
			}
			else {
				holder = (NotificationsViewHolder)convertView.getTag();
			}
			
			holder.title.setText(globalNotifications.get(position).title);
			holder.desc.setText(globalNotifications.get(position).desc);
			holder.title.setTypeface(MainActivity.typeface2);
			holder.desc.setTypeface(MainActivity.typeface2);
			return convertView;
		}
	}
	
	static private class NotificationsViewHolder{
        public TextView title;
        public TextView desc;
	}
	
	private class OneNotification {
		String title;
		String desc;
	}
	
	private class GetWrapper{
		ArrayList<OneNotification> notifications;
	}
	
}
