/*
 * Lets the user pick a delivery location for MainActivity.selectedCity, either from locations
 * saved earlier for that city or by typing a query that is sent to a search endpoint. Typing runs
 * LocationGridAdapter's filter: its worker-thread step posts the query and parses the returned
 * places and their kitchens, and the UI-thread step swaps in the new list. Picking a search result
 * that already has kitchens applies it to MainActivity's static location state at once. Picking a
 * saved place, or a result with no kitchens, starts ValidateLocation, which applies the place only
 * if the server reports it as served. When MainActivity.totalPrice is non-zero, the user must
 * confirm before a place is applied, and applying it ends with gotoHome.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLocationNodeSearch extends Fragment
{
	/**
	 * Shows live search results. It is visible only while the search box has text, or when the
	 * city has no saved locations.
	 */
	ListView locationListView;
	ProgressBar progress;
	/**
	 * Its text drives the filter. Its window token is used to hide the keyboard when a row is
	 * clicked.
	 */
	EditText searchTextView;

	/**
	 * Saved locations whose city equals the selected city, copied once in onCreateView. Later
	 * changes to MainActivity.myDbLocations show up only after the view is created again.
	 */
	ArrayList<SpecialDbLocationItem> myDbLocationsForThisCity;
	/**
	 * Shows the saved locations through prevAdapter. It takes turns with locationListView, so one
	 * of the two is visible at a time.
	 */
	ListView prevOrdersListView;
	LocationGridAdapter myAdapter;
	PreviousLocationsGridAdapter prevAdapter;
	
	/**
	 * Errors recorded by ValidateLocation while it runs. It is replaced with a fresh list at the
	 * start of each doInBackground, and any entry makes onPostExecute take its error branch
	 * instead of applying the result.
	 */
	List<Exception> exceptions;
	public FragmentLocationNodeSearch()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The drawer is locked closed and the action bar hidden, so the search box and the two
		// lists fill the screen while this fragment is shown.
		View rootView = inflater.inflate(R.layout.fragment_location_node_search, container, false);

		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.hide();

		progress = (ProgressBar) rootView.findViewById(R.id.locProgressBar);
		// The spinner starts hidden. getFilter shows it when a search starts, and publishResults
		// or clearing the text hides it.
		progress.setVisibility(View.INVISIBLE);

		locationListView = (ListView) rootView.findViewById(R.id.searchNodesListView);
		searchTextView = (EditText) rootView.findViewById(R.id.searchNodeTextView);
		searchTextView.setTypeface(MainActivity.typeface2);

		prevOrdersListView = (ListView) rootView.findViewById(R.id.prevOrdersListView);

		myDbLocationsForThisCity = new ArrayList<SpecialDbLocationItem>();
		// Keeps only entries whose city string equals selectedCity exactly. For example, entries
		// with cities A, B and A give two saved rows when A is selected.
		for (int i = 0; i < MainActivity.myDbLocations.size(); i++)
		{
			if (MainActivity.selectedCity.equals(MainActivity.myDbLocations.get(i).city))
			{
				myDbLocationsForThisCity.add(MainActivity.myDbLocations.get(i));
			}
		}

		myAdapter = new LocationGridAdapter(getActivity().getApplicationContext());
		locationListView.setAdapter(myAdapter);

		prevAdapter = new PreviousLocationsGridAdapter(getActivity().getApplicationContext());
		prevOrdersListView.setAdapter(prevAdapter);

		searchTextView.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Called after every edit, so each keystroke that leaves text behind starts a new
				// filter pass.
				String searchStr = s.toString();
				// An empty box clears the search results and shows the saved list again, so
				// removing all the text returns the user to the starting screen.
				if (s == null || "".equals(s.toString()))
				{
					progress.setVisibility(View.INVISIBLE);
					myAdapter.localSearchList = new ArrayList<NewLocationItem>();
					myAdapter.updateTheAdapter();
					locationListView.setVisibility(View.GONE);
					prevOrdersListView.setVisibility(View.VISIBLE);

				}
				else
				{
					locationListView.setVisibility(View.VISIBLE);
					prevOrdersListView.setVisibility(View.GONE);

					// getFilter also makes the spinner visible. The filter runs performFiltering
					// off the UI thread, so the network call inside it does not block typing.
					Filter myFilter = myAdapter.getFilter();
					myFilter.filter(searchStr.toString());
				}
			}
		});

		// First screen: saved places if the city has any, otherwise the empty search list is shown
		// so the user starts by typing.
		if (myDbLocationsForThisCity.size() != 0)
		{
			locationListView.setVisibility(View.GONE);
			prevOrdersListView.setVisibility(View.VISIBLE);
		}
		else
		{
			locationListView.setVisibility(View.VISIBLE);
			prevOrdersListView.setVisibility(View.GONE);
		}

		searchTextView.requestFocus();
		// Focus plus a forced soft keyboard lets the user type a query right away.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		return rootView;

	}

	/**
	 * Posts {"locationQuery": searchedString} as JSON to the search URL for the city and returns
	 * the body with each line followed by a newline. It returns "" on a non-200 status or on any
	 * exception, so a network failure looks the same as no results to searchLocationResults. It
	 * blocks, so it is only called from the filter's worker thread.
	 */
	protected String returnSearchLocationData(String searchedString, String selectedCity)
	{

		String myResponseBody = "";
		String fetchUrl = "https://api.example/location/adminEdit/get/locationViaGoogle/" + selectedCity;
		HttpURLConnection con = null;
		try
		{
			URL url = new URL(fetchUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Accept", "application/json");

			con.setRequestMethod("POST");
			// Waits up to 6 s to connect and up to 10 s for each read before the catch blocks turn
			// the timeout into "".
			con.setConnectTimeout(6000);
			con.setReadTimeout(10000);

			JSONObject mRequest = new JSONObject();
			try
			{
				// The JSON body has a single key, locationQuery, holding the text as typed.
				mRequest.put("locationQuery", searchedString);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}

			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(mRequest.toString());
			wr.flush();

			StringBuilder sb = new StringBuilder();
			int HttpResult = con.getResponseCode();
			if (HttpResult == HttpURLConnection.HTTP_OK)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				br.close();
				System.out.println("" + sb.toString());

				myResponseBody = sb.toString();

			}
			else
			{
				System.out.println(con.getResponseMessage());

			}

			// Reached only when no exception was thrown. The catch blocks do not disconnect.
			con.disconnect();
		}

		catch (MalformedURLException e)
		{
			myResponseBody = "";
		}
		catch (IOException e)
		{
			myResponseBody = "";
		}
		catch (Exception e) {
			myResponseBody = "";
		}
		return myResponseBody;
	}

	/**
	 * Backs locationListView with localSearchList, which HighlightFilter replaces with each new
	 * set of results. The Context argument is not stored, and views are inflated through
	 * getActivity().
	 */
	class LocationGridAdapter extends BaseAdapter implements Filterable
	{
		/**
		 * Replaced wholesale by publishResults and by the empty-text branch, never changed in
		 * place. getCount and getView always read the current list.
		 */
		ArrayList<NewLocationItem> localSearchList = new ArrayList<NewLocationItem>();
		HighlightFilter highlightFilter;

		LocationGridAdapter(Context context)
		{

		}

		/**
		 * Re-reads localSearchList into the ListView. It is called after the list reference is
		 * swapped.
		 */
		public void updateTheAdapter()
		{
			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter()
		{
			// Every call shows the spinner, so getFilter is used only when a search actually
			// starts.
			progress.setVisibility(View.VISIBLE);

			// One filter instance is created lazily and reused for all queries.
			if (highlightFilter == null)
			{
				highlightFilter = new HighlightFilter();
			}

			return highlightFilter;
		}

		@Override
		public int getCount()
		{
			return localSearchList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return localSearchList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * One listener serves every row. It asks the ListView which row holds the clicked view at
		 * click time, so recycled rows still resolve to their current position.
		 */
		private View.OnClickListener mPlaceClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				final int position = locationListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION)
				{

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);

					// A result that arrived with kitchens needs no server check and is applied
					// directly, with no extra address text. A result without kitchens goes to
					// ValidateLocation instead.
					if(localSearchList.get(position).kitchens!=null && localSearchList.get(position).kitchens.size()!=0)
					{
						// With an empty cart (totalPrice 0) the location is switched at once.
						// Otherwise switching needs the user's consent, since the prompt text is
						// the confirm_cart_null_loc string.
						if(MainActivity.totalPrice == 0)
						{
							MainActivity.finalLocationItem.locationPath = localSearchList.get(position).locationPath;
							MainActivity.finalLocationItem.locationId = localSearchList.get(position).locationId;
							MainActivity.finalLocationItem.kitchens=localSearchList.get(position).kitchens;
							MainActivity.extraLoc = null;
							((MainActivity)getActivity()).gotoHome();

						}
						else
						{
							// The dialog callback reads localSearchList when clicked. The final
							// position captured here indexes whatever list is current at that
							// moment.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										// Yes button clicked
										MainActivity.finalLocationItem.locationPath = localSearchList.get(position).locationPath;
										MainActivity.finalLocationItem.locationId = localSearchList.get(position).locationId;
										MainActivity.finalLocationItem.kitchens=localSearchList.get(position).kitchens;
										MainActivity.extraLoc = null;
										((MainActivity) getActivity()).gotoHome();

										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// No button clicked
										//Do nothing
										break;

									}
								}

							};
							NetworkUtility networkUtility = new NetworkUtility(getActivity());
							networkUtility.customChooseDialogue("CONFIRMATION", getResources().getString(R.string.confirm_cart_null_loc), dialogClickListener);

						}
					}
					else
					{
						// extra is null because a search result has no saved address detail. The
						// validated result then sets MainActivity.extraLoc to null as well.
						SendWrapperForLocation sendWrapperForLocation = new SendWrapperForLocation();
						sendWrapperForLocation.placeId = localSearchList.get(position).locationId;
						sendWrapperForLocation.path = localSearchList.get(position).locationPath;
						sendWrapperForLocation.extra = null;
						ValidateLocation validateLocation = new ValidateLocation();
						validateLocation.execute(sendWrapperForLocation);
					}


				}
			}
		};

		/**
		 * ViewHolder recycling: a row is inflated and given the click listener only the first
		 * time. After that only its text is refreshed, and the image is hidden to tell search rows
		 * apart from saved ones.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder holder;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.single_search_location_grid_item, parent, false);

				holder = new ViewHolder(row);

				holder.locationName.setOnClickListener(mPlaceClickListener);
				row.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) row.getTag();

			}

			NewLocationItem tempLocation = localSearchList.get(position);
			holder.locationName.setText(tempLocation.locationPath);
			holder.locationName.setTypeface(MainActivity.typeface2);
			holder.prevImage.setVisibility(View.GONE);
			return row;
		}

		class ViewHolder
		{
			TextView locationName;
			ImageView prevImage;

			ViewHolder(View v)
			{

				locationName = (TextView) v.findViewById(R.id.locationNameOnGridItem);
				prevImage = (ImageView) v.findViewById(R.id.prevOrdImageView);

			}
		}

		/**
		 * Its results come from the server, not from filtering data held locally. The constraint
		 * is sent as the query, and whatever comes back becomes the list.
		 */
		private class HighlightFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{

				// performFiltering always sets a non-null list, possibly empty, so publishResults
				// always replaces the shown results.
				ArrayList<NewLocationItem> newList = searchLocationResults(constraint.toString());
				FilterResults results = new FilterResults();
				results.values = newList;
				results.count = newList.size();
				return results;

			}

			/**
			 * Parses a JSON array of places, each with "id", "path" and "kitchens". Each kitchen
			 * needs all the keys read below. Any missing key or wrong type throws JSONException,
			 * which drops the whole list. For example, if the third of five places has no "path",
			 * the user sees no rows at all, not two.
			 */
			private ArrayList<NewLocationItem> searchLocationResults(String searchedString)
			{
				ArrayList<NewLocationItem> objectToBeReturned = new ArrayList<NewLocationItem>();

				String ResponseData = returnSearchLocationData(searchedString, MainActivity.selectedCity);
				String locGoogleId, locPath;
				JSONArray JsonResponseArray;
				// An empty body, which returnSearchLocationData returns on any failure, skips
				// parsing and yields an empty list.
				if (ResponseData != null && !"".equals(ResponseData))
				{
					try
					{
						JsonResponseArray = new JSONArray(ResponseData);
						for (int k = 0; k < JsonResponseArray.length(); k++)
						{
							JSONObject thisObj = JsonResponseArray.getJSONObject(k);
							locGoogleId = thisObj.getString("id");
							locPath = thisObj.getString("path");
							ArrayList<Kitchen> kitchens = new ArrayList<Kitchen>();

							JSONArray kitchensJsonArray =thisObj.getJSONArray("kitchens");
							for(int g=0;g<kitchensJsonArray.length();g++) {
								JSONObject myThisKitchen = kitchensJsonArray.getJSONObject(g);
								String kitchenName = myThisKitchen.getString("kitchenName");
								String kitchenDisplayName = myThisKitchen.getString("kitchenDisplayName");
								String kitchenDescription = myThisKitchen.getString("description");
								String kitchenImage = myThisKitchen.getString("appImage");
								int kitchenExpressDeliveryTime = myThisKitchen.getInt("locParQryTime");
								int minimumOrderAmount = myThisKitchen.getInt("minOrder");
								Long kitchenStartTime = myThisKitchen.getLong("kitchenStartTime");
								Long kitchenEndTime = myThisKitchen.getLong("kitchenEndTime");
								String[] timeSlots = null;
								Double latitude=myThisKitchen.getDouble("latitude");
								Double longitude=myThisKitchen.getDouble("longitude");

								JSONArray JsonTimesArray=myThisKitchen.getJSONArray("timeslot");
								int timesLength = JsonTimesArray.length();
								// Each inner array of "timeslot" replaces timeSlots, so the
								// Kitchen gets the last inner array. With [["a","b"],["c"]] it
								// gets ["c"], and with an empty "timeslot" it gets null.
								for(int i=0;i<timesLength ;i++)
								{
									JSONArray JsonTimeArray = JsonTimesArray.getJSONArray(i);
									timeSlots = new String[JsonTimeArray.length()];
									for(int j=0;j<JsonTimeArray.length();j++)
									{

										timeSlots[j] = JsonTimeArray.getString(j);
									}
								}
								Kitchen thisKitchenTobeAdded = new Kitchen(kitchenName, kitchenDisplayName, kitchenDescription, kitchenImage, kitchenExpressDeliveryTime, minimumOrderAmount, kitchenStartTime, kitchenEndTime,timeSlots,latitude,longitude);
								kitchens.add(thisKitchenTobeAdded);
							}
							// A place with no kitchens uses the two-argument constructor. The
							// click listener then sends that place through ValidateLocation.
							if(kitchens==null || kitchens.size()==0)
							{
								NewLocationItem tempLocObj = new NewLocationItem(locGoogleId, locPath);
								objectToBeReturned.add(tempLocObj);
							}
							else{
								NewLocationItem tempLocObj = new NewLocationItem(locGoogleId, locPath, kitchens);
								objectToBeReturned.add(tempLocObj);
							}
						}
					}
					catch (JSONException e)
					{

						e.printStackTrace();
						objectToBeReturned = new ArrayList<NewLocationItem>();
					}

				}

				return objectToBeReturned;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// An empty result empties the list too, so no earlier query's results stay to be
				// picked. The spinner is hidden either way.
				if (results.values != null)
				{
					ArrayList<NewLocationItem> tempObject;
					tempObject = (ArrayList<NewLocationItem>) results.values;
					myAdapter.localSearchList = tempObject;
					myAdapter.updateTheAdapter();
				}
				progress.setVisibility(View.INVISIBLE);

			}
		}
	}

	/**
	 * Backs prevOrdersListView directly with myDbLocationsForThisCity, which is fixed after
	 * onCreateView, so it never needs notifyDataSetChanged. The Context argument is not stored.
	 */
	class PreviousLocationsGridAdapter extends BaseAdapter
	{

		PreviousLocationsGridAdapter(Context context)
		{

		}
		@Override
		public int getCount()
		{
			return myDbLocationsForThisCity.size();
		}

		@Override
		public Object getItem(int position)
		{
			return myDbLocationsForThisCity.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Saved places are always checked by the server before use, and their extraLoc is passed
		 * along so that it becomes MainActivity.extraLoc on success.
		 */
		private View.OnClickListener mPlaceClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				int position = prevOrdersListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION)
				{

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);

					SendWrapperForLocation sendWrapperForLocation = new SendWrapperForLocation();
					sendWrapperForLocation.placeId = myDbLocationsForThisCity.get(position).locationId;
					sendWrapperForLocation.path = myDbLocationsForThisCity.get(position).locationPath;
					sendWrapperForLocation.extra = myDbLocationsForThisCity.get(position).extraLoc;
					ValidateLocation validateLocation = new ValidateLocation();
					validateLocation.execute(sendWrapperForLocation);

				}
			}
		};
		/**
		 * Same recycling as the search adapter, but the image is shown to mark a saved place.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder holder;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.single_search_location_grid_item, parent, false);

				holder = new ViewHolder(row);

				holder.locationName.setOnClickListener(mPlaceClickListener);

				row.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) row.getTag();

			}

			SpecialDbLocationItem tempLocation = myDbLocationsForThisCity.get(position);
			// Shows the saved detail before the path, for example extraLoc "Flat 4" and path "Park
			// Road" give "Flat 4, Park Road".
			holder.locationName.setText(tempLocation.extraLoc + ", " + tempLocation.locationPath);
			holder.locationName.setTypeface(MainActivity.typeface2);
			holder.prevImage.setVisibility(View.VISIBLE);
			return row;
		}

		class ViewHolder
		{
			TextView locationName;
			ImageView prevImage;

			ViewHolder(View v)
			{

				locationName = (TextView) v.findViewById(R.id.locationNameOnGridItem);
				prevImage = (ImageView) v.findViewById(R.id.prevOrdImageView);

			}
		}
	}

	/**
	 * Input to ValidateLocation. The three values are copied unchanged into the result so
	 * onPostExecute can apply them.
	 */
	public class SendWrapperForLocation
	{
		public String placeId;
		public String path;
		public String extra;
	}

	/**
	 * ValidateLocation's result. Every field stays null when doInBackground fails, which is why
	 * onPostExecute checks status for null.
	 */
	public class GetWrapperForLocation
	{
		public String placeId;
		public String path;
		public String extra;
		public String validationMessage;
		public Boolean status;
		public ArrayList<Kitchen> kitchens;
	}

	/**
	 * Checks on a background thread that a place id is in the service area of the selected city,
	 * behind a non-cancelable progress dialog. doInBackground fills exceptions on any failure, and
	 * onPostExecute either reports the error, applies the place, asks to confirm, or shows the
	 * server's validationMessage.
	 */
	private class ValidateLocation extends AsyncTask<SendWrapperForLocation, Integer, GetWrapperForLocation>
	{
		private TransparentProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		/**
		 * Posts {"location_id": placeID} with MainActivity.sessionId as the Cookie header. A
		 * thrown error during a try disconnects and starts the next of two tries, and after both
		 * fail it records and throws "Failed to download after 2 attempts". A non-200 response
		 * records an exception and returns null on that try with no retry, and that recorded
		 * exception alone sends onPostExecute to its error branch.
		 */
		protected String returnValidateLocationData(String placeID) throws Exception
		{
			String validateData = null;
			String fetchUrl = "https://api.example/location/validate/isLocationUnderServiceArea/" + MainActivity.selectedCity;

			URL url = new URL(fetchUrl);
			HttpURLConnection con = null;


			// Two passes in all, logged as TRY NO: 0 and TRY NO: 1. Each can wait up to 4 s to
			// connect and 6 s for each read.
			int numberOfTries = 2;
			int maxTries = numberOfTries;
			for (int i = 0; i < maxTries; i++){
				Log.i("VALIDATE LOCATION","TRY NO: "+i);
				try {
					con = (HttpURLConnection) url.openConnection();
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					con.setRequestProperty("Accept", "application/json");
					con.setRequestProperty("Cookie", MainActivity.sessionId);

					con.setRequestMethod("POST");
					con.setConnectTimeout(4000);
					con.setReadTimeout(6000);

					JSONObject mRequest = new JSONObject();
					try {
						mRequest.put("location_id", placeID);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}


					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
					wr.write(mRequest.toString());
					wr.flush();

					StringBuilder sb = new StringBuilder();
					int HttpResult = con.getResponseCode();
					if (HttpResult == HttpURLConnection.HTTP_OK) {
						Log.i("VALIDATE LOCATION", "EVERYTHING IS OK");
						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line + "\n");
						}
						br.close();
						System.out.println("" + sb.toString());

						validateData = sb.toString();

					} else {
						System.out.println(con.getResponseMessage());
						Exception e = new Exception("Response code not 200");
						exceptions.add(e);
					}

				} catch ( MalformedURLException e ){
					con.disconnect();
					continue;
				} catch ( IOException e ){
					con.disconnect();
					continue;
				} catch (Exception e)
				{
					con.disconnect();
					continue;
				}
				con.disconnect();
				// The return is inside the loop, so the first try that throws nothing ends the
				// method, whether or not the status was 200.
				return validateData;
			}
			// Only reached after both tries threw. It closes the last connection before the
			// failure is reported.
			con.disconnect();

			Exception e = new Exception("Failed to download after 2 attempts");
			exceptions.add(e);
			throw e;


		}
		@Override
		protected GetWrapperForLocation doInBackground(SendWrapperForLocation... arg0)
		{

			// Reset on every run, so errors from an earlier validation do not block this one. The
			// field is shared with onPostExecute, which reads it afterwards.
			exceptions=new ArrayList<Exception>();

			GetWrapperForLocation getWrapperForLocation;
			Boolean status;
			String placeId;
			String validationMessage;
			ArrayList<Kitchen> kitchens = new ArrayList<Kitchen>();
			placeId = arg0[0].placeId;
			String responseBody = "";

			getWrapperForLocation = new GetWrapperForLocation();

			try
			{
				responseBody = returnValidateLocationData(placeId);
				
				// The response must be an object with "status", "validationMessage" and a
				// "kitchens" array in the same shape as the search results. A missing key throws
				// into the catch blocks below, and the wrapper keeps its null fields.
				JSONObject statusOb = new JSONObject(responseBody);
				status = statusOb.getBoolean("status");
				validationMessage = statusOb.getString("validationMessage");
				JSONArray kitchensJsonArray =statusOb.getJSONArray("kitchens");
				for(int g=0;g<kitchensJsonArray.length();g++) {
					JSONObject myThisKitchen = kitchensJsonArray.getJSONObject(g);
					String kitchenName = myThisKitchen.getString("kitchenName");
					String kitchenDisplayName = myThisKitchen.getString("kitchenDisplayName");
					String kitchenDescription = myThisKitchen.getString("description");
					String kitchenImage = myThisKitchen.getString("appImage");
					int kitchenExpressDeliveryTime = myThisKitchen.getInt("locParQryTime");
					int minimumOrderAmount = myThisKitchen.getInt("minOrder");
					Long kitchenStartTime = myThisKitchen.getLong("kitchenStartTime");
					Long kitchenEndTime = myThisKitchen.getLong("kitchenEndTime");
					String[] timeSlots = null;
					Double latitude=myThisKitchen.getDouble("latitude");
					Double longitude=myThisKitchen.getDouble("longitude");

					JSONArray JsonTimesArray=myThisKitchen.getJSONArray("timeslot");
					int timesLength = JsonTimesArray.length();
					// As in the search parser, each inner "timeslot" array overwrites timeSlots,
					// so only the last one is kept, or null when there are none.
					for(int i=0;i<timesLength ;i++)
					{
						JSONArray JsonTimeArray = JsonTimesArray.getJSONArray(i);
						timeSlots = new String[JsonTimeArray.length()];
						for(int j=0;j<JsonTimeArray.length();j++)
						{

							timeSlots[j] = JsonTimeArray.getString(j);
						}
					}
					Kitchen thisKitchenTobeAdded = new Kitchen(kitchenName, kitchenDisplayName, kitchenDescription, kitchenImage, kitchenExpressDeliveryTime, minimumOrderAmount, kitchenStartTime, kitchenEndTime,timeSlots,latitude,longitude);
					kitchens.add(thisKitchenTobeAdded);
				}

				getWrapperForLocation.status = status;
				getWrapperForLocation.validationMessage = validationMessage;
				getWrapperForLocation.kitchens=kitchens;
				// The id, path and extra come from the request, not the response, so the place
				// applied is the one the user tapped.
				getWrapperForLocation.placeId = arg0[0].placeId;
				getWrapperForLocation.path = arg0[0].path;
				getWrapperForLocation.extra = arg0[0].extra;

			}
			catch (IOException e)
			{
				e.printStackTrace();
				exceptions.add(e);
				// Failures dismiss the dialog here. The error branch of onPostExecute does not
				// dismiss it.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				exceptions.add(e);
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				exceptions.add(e);
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}

			return getWrapperForLocation;

		}

		@Override
		protected void onPostExecute( final GetWrapperForLocation result)
		{
			// If the fragment is no longer attached, nothing is shown or applied, since the steps
			// below need the activity.
			if (getActivity() == null)
			{
				return;
			}
			// Any recorded exception, even one from a single non-200 try, hands off to
			// NetworkUtility.handleException and ignores the result.
			if(exceptions.size()!=0)
			{
				NetworkUtility networkUtility=new NetworkUtility(getActivity());
				networkUtility.handleException();
			}
			else
			{
				super.onPostExecute(result);

				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// Only an explicit true applies the place. false or a missing status shows the
				// server's message.
				if (result.status != null && result.status == true)
				{
					// Same rule as for search results with kitchens: apply at once when totalPrice
					// is 0, otherwise ask first. Here MainActivity.extraLoc takes the saved
					// detail, or null for search results.
					if(MainActivity.totalPrice == 0)
					{
						MainActivity.finalLocationItem.locationPath = result.path;
						MainActivity.finalLocationItem.locationId = result.placeId;
						MainActivity.finalLocationItem.kitchens = result.kitchens;
						MainActivity.extraLoc = result.extra;
						((MainActivity) getActivity()).gotoHome();

					}
					else
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Yes button clicked
									MainActivity.finalLocationItem.locationPath = result.path;
									MainActivity.finalLocationItem.locationId = result.placeId;
									MainActivity.finalLocationItem.kitchens =result.kitchens;
									MainActivity.extraLoc = result.extra;
									((MainActivity) getActivity()).gotoHome();

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// No button clicked
									//Do nothing
									break;

								}
							}

						};
						NetworkUtility networkUtility = new NetworkUtility(getActivity());
						networkUtility.customChooseDialogue("CONFIRMATION", getResources().getString(R.string.confirm_cart_null_loc), dialogClickListener);

					}
				}
				else
				{
					// A custom centred long toast shows validationMessage, and the user stays on
					// this screen to pick another place.
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout, null);
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(result.validationMessage);
					Toast toast = new Toast(getActivity());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();

				}

			}
		}
	}
}
