/*
 * Shows a login form and, when both fields are filled, starts a background task that posts the
 * credentials and the locally stored order ids to the login endpoint as JSON. The task reads the
 * status, session cookie, loyalty data and the server's order history from the response. It then
 * rebuilds the local order tables, updates the saved delivery locations and sets several static
 * fields on MainActivity. The shared exceptions list is reset at the start of each task and filled
 * by the network and parsing steps. When it is non-empty, its stack traces are mailed, and it
 * decides in onPostExecute whether the error handler or validateOnUI runs.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment{

	/**
	 * Keys for fields of each order object and its item cart inside the response's order list.
	 */
	public static final String ITEM_CART = "itemCart";

	public static final String FOOD_ID = "id";

	public static final String QUANTITY = "quantity";

	public static final String DATE_OBJECT = "deliveryDate";

	public static final String TIME_EPOCH = "deliveryTime";

	public static final String FINAL_KITCHEN = "deliveryKitchen";

	public static final String FINAL_LAT = "deliveryLatitude";

	public static final String FINAL_LONG = "deliveryLongitude";

	public static final String FINAL_CITY = "deliveryCity";

	public static final String FINAL_EXTRA = "deliveryCustomerAddress";

	/**
	 * Read from the login status object, not from an order.
	 */
	public static final String NAME_TO_DISPLAY = "nameToDisplay";
	
	public static final String FINAL_PATH = "deliveryLocation";
	
	public static final String FINAL_MINIMUM_EXPRESS = "minimumExpress";
	
	public static final String FINAL_MINIMUM_FOR_THIS_LOC = "minimumForThisLoc";

	protected TextView mSignUp;

	protected Button mLogin;

	protected EditText mMobile;

	protected EditText mPassword;

	protected TextView mForgotPass;

	protected TextView fixedText;

	public final String APP_VERSION = GlobalConstants.APP_VERSION;

	/**
	 * Used by validateOnUI to persist the session id, name and mobile after a successful login.
	 */
	SessionManager session;

	/**
	 * Set-Cookie header value captured by returnLoginData on a successful response, and read back
	 * by doInBackground as the session id.
	 */
	String globalSessionId;

	/**
	 * Errors collected during one login attempt. A non-empty list makes onPostExecute show the
	 * error handler instead of the result.
	 */
	List<Exception> exceptions;

	public static final String TAG = LoginFragment.class.getSimpleName();

	public static final String SESSION_ID = "sessionid";

	/**
	 * Keys of the top-level response object and its nested status object; STATUS is read from both
	 * the login status and the order list objects.
	 */
	public static final String LOGIN_STATUS_INFORMATION = "loginStatusInformation";

	public static final String STATUS = "status";
	
	public static final String VALIDATION = "validation";

	public static final String FRSH_POINTS = "loyaltyPoints";

	public static final String FRSH_FRATERNITY_DESIGNATION = "category";

	public static final String FRSHER = "FRSHer";

	/**
	 * Request body field that carries the mobile number typed into the form.
	 */
	public static final String MOBILE = "username";

	public static final String PASSWORD = "password";

	public static final String FRSH_LIST = "giftStatus_list";

	public static final String GIFT_CATEGORY_INFORMATION = "giftCategoryInformation";

	/**
	 * Used twice: as the request field carrying local order ids and as the response array of
	 * orders.
	 */
	public static final String ORDERS_LIST = "ordersList";

	public static final String ORDER_LIST_INFORMATION = "orderListInformation";

	public static final String ORDER_TAG = "orderTag";

	public static final String DELIVERY_LOCATION_ID = "deliveryLocationId";

	/**
	 * Key inside the delivery date object holding epoch milliseconds as text.
	 */
	public static final String DATE_EPOCH = "date";

	public static final String PRICE = "itemPrice";

	public static final String FOOD_NAME = "name";

	/**
	 * Pattern for the order date: abbreviated weekday, abbreviated month, then the day number
	 * without padding.
	 */
	static final String DATE_FORMAT = "EEE, MMM d";

	/**
	 * Twelve-hour time with an AM/PM marker, so a local time of 14:05 is shown as 02:05 PM.
	 */
	static final String TIME_FORMAT = "hh:mm a";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		// The drawer is locked closed and the action bar hidden below, so the login screen has no
		// navigation.
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();

		actionBar.hide();

		session = new SessionManager(getActivity().getApplicationContext());

		fixedText = (TextView)rootView.findViewById(R.id.loginFixedText1);

		mMobile = (EditText)rootView.findViewById(R.id.et_mobile_number);

		mPassword = (EditText)rootView.findViewById(R.id.et_password);

		mLogin = (Button)rootView.findViewById(R.id.btn_login);

		mForgotPass = (TextView)rootView.findViewById(R.id.forgotPasswordText);

		mSignUp = (TextView)rootView.findViewById(R.id.tv_signup);

		// All six views use MainActivity's static typeface, so it must already be set when this
		// view is created.
		fixedText.setTypeface(MainActivity.typeface2);

		mMobile.setTypeface(MainActivity.typeface2);

		mPassword.setTypeface(MainActivity.typeface2);

		mLogin.setTypeface(MainActivity.typeface2);

		mForgotPass.setTypeface(MainActivity.typeface2);

		mSignUp.setTypeface(MainActivity.typeface2);

		// Initialised here so the list exists before any task runs; each task replaces it with a
		// fresh one.
		exceptions = new ArrayList<Exception>();

		mForgotPass.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Hides the keyboard for both inputs before leaving for the forgot-password page.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);

				imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);

				((MainActivity)getActivity()).gotoForgotPage();

			}

		});

		mSignUp.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				((MainActivity)getActivity()).gotoRegisterPage();

			}

		});

		mLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);

				imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);

				// Both fields must be non-blank after trimming; whitespace-only input falls to the
				// toast branch. The trimmed values are what get sent, so "  98765  " is submitted
				// as "98765".
				if (mMobile.getText().toString() != null && !"".equals(mMobile.getText().toString().trim()) && mPassword.getText().toString() != null &&  !"".equals(mPassword.getText().toString().trim()))
				{
					SendWrapper sendWrapper = new SendWrapper();

					sendWrapper.mobile = mMobile.getText().toString().trim();

					sendWrapper.password = mPassword.getText().toString().trim();

					GetLoginValidation getLoginValidation = new GetLoginValidation();

					// Runs the network call and database sync off the UI thread; the result
					// arrives in onPostExecute.
					getLoginValidation.execute(sendWrapper);

				}

				else
				{
					Toast.makeText(getActivity(), getResources().getString( R.string.validation_unsuccessful), Toast.LENGTH_LONG).show();
				}

			}
		});

		return rootView;

	}

	/**
	 * Result handed from the background task to validateOnUI. points and FRSHCategory keep the
	 * defaults 0 and Guest unless a usable session id was obtained.
	 */
	public class GetWrapper {

		public Boolean status;

		public String validationMessage;

		public String sessionId;

		public String mobile;

		public String nameToDisplay;
		
		public String points;

		public String FRSHCategory;


	}

	/**
	 * Trimmed form input, passed as the task's single parameter.
	 */
	public class SendWrapper {

		public String mobile;

		public String password;

	}

	/**
	 * Shows a progress dialog, performs the login and local sync in doInBackground, then routes
	 * the result in onPostExecute.
	 */
	private class GetLoginValidation extends AsyncTask<SendWrapper, Integer, GetWrapper>{

		private TransparentProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			// Non-cancelable, so the user cannot dismiss it while the request and database writes
			// run.
			progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);

			progressDialog.setCancelable(false);

			progressDialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Posts the credentials and local order ids as one JSON object and returns the raw
		 * response body. It returns null when the server answers with a non-200 code, and throws
		 * only when all attempts end in an exception.
		 */
		protected String returnLoginData(String mobile, String password, JSONArray listArray) throws Exception {

			String getURL = "https://service.example/consumerAPP/auth/v1/";

			String responseMessage = null;

			// Incremented in finally, so it advances on both success and failure; four failures
			// leave it at 4, giving the message "Failed to download after 4 attempts".
			int attempts = 0;

			URL url = new URL(getURL);

			HttpURLConnection con = null;
			
			boolean success = false;
			
			// Failed attempts are retried, up to four in total
			while (attempts < 4)
			{
				Log.i(TAG, "TRY NO: " + attempts);
				
				try
				{
					// A new connection is opened on each attempt, because a failed one is
					// disconnected in the catch blocks.
					con = (HttpURLConnection) url.openConnection();

					con.setDoOutput(true);

					con.setDoInput(true);

					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

					con.setRequestProperty("Accept", "application/json");

					con.setRequestProperty("Cookie","null");

					con.setRequestMethod("POST");

					// Connect timeout is 6 s and read timeout 10 s; when either expires an
					// IOException is thrown and the attempt is retried.
					con.setConnectTimeout(6000);

					con.setReadTimeout(10000);
					
					JSONObject mRequest = new JSONObject();
					
					try
					{
						mRequest.put(MOBILE, mobile);

						mRequest.put(PASSWORD, password);

						// The server receives the ids of orders already stored locally, newest
						// first.
						mRequest.put(ORDERS_LIST, listArray);
					}

					catch (JSONException e)
					{
						e.printStackTrace();

					}

					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());

					wr.write(mRequest.toString());

					wr.flush();

					StringBuilder sb = new StringBuilder();

					// Sends the request and waits for the status line before the body is read.
					int HttpResult = con.getResponseCode();
					
					if (HttpResult == HttpURLConnection.HTTP_OK)
					{
						Log.i(TAG, "EVERYTHING IS OKKKKKKK");

						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));

						String line = null;

						while ((line = br.readLine()) != null)
						{
							sb.append(line + "\n");
						}

						br.close();

						System.out.println("" + sb.toString());

						responseMessage = sb.toString();
						
						// Parsed here only to decide whether to capture the session cookie;
						// doInBackground parses the same body again for everything else.
						JSONObject combinedObj = new JSONObject(responseMessage);

						JSONObject statusOb = combinedObj.getJSONObject(LOGIN_STATUS_INFORMATION);

						Boolean status = statusOb.getBoolean(STATUS);

						if (status != null && status == true)
						{
							// The cookie is taken from this connection's headers, so it must be
							// read before the connection is disconnected.
							globalSessionId = con.getHeaderField("Set-Cookie").toString();

						}

					}

					else
					{
						// A non-200 reply is logged and recorded but still ends the loop without a
						// retry, and null is returned.
						System.out.println(con.getResponseMessage());

						con.disconnect();

						Exception e = new Exception("Response code not 200");

						exceptions.add(e);

					}
					
					// Reached for any HTTP response, so only exceptions thrown before this point
					// cause another attempt.
					success = true;

					break;

				}

				catch(MalformedURLException e)
				{
					Log.e(TAG, "", e);

					con.disconnect();
				}

				catch(IOException e)
				{
					Log.e(TAG, "", e);

					con.disconnect();
				}

				catch(Exception e)
				{
					Log.e(TAG, "", e);

					con.disconnect();
				}

				finally
				{
					attempts = attempts + 1;
				}

			}
			
			// All four attempts threw. The error is recorded and thrown, so doInBackground's catch
			// adds the same exception to the list a second time.
			if (success == false)
			{
				con.disconnect();

				Exception e = new Exception("Failed to download after " + attempts + " attempts");

				exceptions.add(e);

				throw e;
			}

			con.disconnect();

			return responseMessage;

		}

		@Override
		protected GetWrapper doInBackground(SendWrapper... params) {
			
			// A fresh list per run, so errors from an earlier attempt do not trigger the mail or
			// the error handler again.
			exceptions = new ArrayList<Exception>();

			// Defaults used when login fails. sessionId starts as the literal text "null", which
			// the later checks treat like an empty id.
			String sessionId = "null", FRSHCategory = "Guest", points = "0", mobile, password, nameToDisplay = null;

			mobile = params[0].mobile;

			password = params[0].password;

			DataBaseHelper mDbHelper = new DataBaseHelper(getActivity());

			// Newest orders first, so index 0 of the array sent to the server is the most recent
			// local order.
			String query = "select * from my_orders_all order by _id desc;";

			Cursor ordersCursor = mDbHelper.getCursorForTable(query, null);

			// Sized from the cursor count so each row fills one slot; three stored orders give
			// indices 0 to 2.
			String[] ordersArray = new String[ordersCursor.getCount()];

			int counter = 0;

			while(ordersCursor.moveToNext())
			{
				String orderId = ordersCursor.getString(ordersCursor.getColumnIndexOrThrow("order_id"));

				ordersArray[counter] = orderId;

				counter = counter + 1;

			}

			ordersCursor.close();

			JSONArray listArray = new JSONArray();

			for(int i = 0 ; i < ordersArray.length ; i++)
			{
				try
				{
					listArray.put(i, ordersArray[i]);

				}

				catch (JSONException e)
				{
					e.printStackTrace();

				}

			}

			GetWrapper getWrapper = new GetWrapper();

			try
			{
				Log.i(TAG,sessionId);

				Log.i(TAG,"CAME TO LOGIN JSON");

				// Blocks for up to four network attempts and throws if all of them fail.
				String responseForLogin = returnLoginData(mobile, password, listArray);

				Log.i(TAG,responseForLogin);

				JSONObject combinedObj = new JSONObject(responseForLogin);

				JSONObject statusOb = combinedObj.getJSONObject(LOGIN_STATUS_INFORMATION);

				Boolean status = statusOb.getBoolean(STATUS);
				
				String validationMessage = statusOb.getString(VALIDATION);

				// The captured cookie and display name are used only on success. Otherwise
				// sessionId stays "null" and the gift and order sections below are skipped.
				if (status == true)
				{
					sessionId = globalSessionId;

					nameToDisplay = statusOb.getString(NAME_TO_DISPLAY);

				}
				
				getWrapper.status = status;

				getWrapper.validationMessage = validationMessage;

				getWrapper.sessionId = sessionId;

				getWrapper.nameToDisplay = nameToDisplay;

				getWrapper.mobile = mobile;

				// Loyalty points and category are read only with a usable session id; otherwise
				// the defaults 0 and Guest are returned.
				if (getWrapper.sessionId != null && !"".equals(getWrapper.sessionId) && !"null".equals(getWrapper.sessionId))
				{
					JSONObject JsonGiftObject = combinedObj.getJSONObject(GIFT_CATEGORY_INFORMATION);

					points = JsonGiftObject.getString(FRSH_POINTS);

					FRSHCategory = JsonGiftObject.getString(FRSH_FRATERNITY_DESIGNATION);

				}

				getWrapper.points = points;

				getWrapper.FRSHCategory = FRSHCategory;

				if (getWrapper.sessionId != null && !"".equals(getWrapper.sessionId) && !"null".equals(getWrapper.sessionId))
				{
					JSONObject JsonOrdersObject = combinedObj.getJSONObject(ORDER_LIST_INFORMATION);

					Boolean listStatus = JsonOrdersObject.getBoolean(STATUS);

					// The local order tables are replaced only when the server reports its order
					// list as valid. Both tables are emptied first, then rebuilt order by order.
					if (listStatus != null && listStatus == true)
					{
						mDbHelper.deleteRow("my_orders_all", null, null);

						mDbHelper.deleteRow("my_order_cart_history", null, null);

						JSONArray orders = JsonOrdersObject.getJSONArray(ORDERS_LIST);

						for(int i = 0 ; i < orders.length() ; i++)
						{
							JSONObject thisObj = orders.getJSONObject(i);

							String orderId = thisObj.getString(ORDER_TAG);
							
							String finalPathId = thisObj.getString(DELIVERY_LOCATION_ID);

							JSONObject dateObject = thisObj.getJSONObject(DATE_OBJECT);

							String dateEpoch = dateObject.getString(DATE_EPOCH);

							String timeEpoch = thisObj.getString(TIME_EPOCH);

							// The date object holds epoch milliseconds as text, which are turned
							// into a label with DATE_FORMAT. A non-numeric value throws
							// NumberFormatException, which the generic catch handles.
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

							String orderDateToShow;
							                               
							Date date = new Date(Long.parseLong(dateEpoch));

							orderDateToShow = sdf.format(date);
							
							SimpleDateFormat sdf1 = new SimpleDateFormat(TIME_FORMAT);

							String orderTimeToShow;

							Date time = new Date(Long.parseLong(timeEpoch));

							orderTimeToShow = sdf1.format(time);
							
							String[] myOrdersAllColumns = {"order_id", "location_id", "date", "time"};

							// The date and time columns store display text prefixed with the
							// localized labels, not epoch values.
							String[] myOrdersAllRow = {orderId, finalPathId, getActivity().getResources().getString(R.string.delivery_date) + " " + orderDateToShow, getActivity().getResources().getString(R.string.delivery_time) + " " + orderTimeToShow};

							ArrayList<String[]> allMyOrdersAllRows = new ArrayList<String []>();

							allMyOrdersAllRows.add(0, myOrdersAllRow);

							mDbHelper.putRows("my_orders_all", myOrdersAllColumns, allMyOrdersAllRows);

							// Each cart item becomes one history row keyed by the order id, and
							// all of an order's rows are written in one putRows call.
							JSONArray itemCart = thisObj.getJSONArray(ITEM_CART);

							String[] myOrderCartHistoryColumns = new String[]{"order_id", "item_id", "purchase_price", "quantity", "item_name"};

							ArrayList<String[]> allMyOrderCartItemsRows = new ArrayList<String[]>();

							for(int j = 0 ; j < itemCart.length() ; j++)
							{
								JSONObject thisItem = itemCart.getJSONObject(j);

								String itemId = thisItem.getString(FOOD_ID);

								String price = thisItem.getString(PRICE);

								String quantity = thisItem.getString(QUANTITY);

								String name = thisItem.getString(FOOD_NAME);

								String[] oneRow = new String[]{orderId, itemId, price, quantity, name};

								allMyOrderCartItemsRows.add(j, oneRow);

							}

							mDbHelper.putRows("my_order_cart_history", myOrderCartHistoryColumns, allMyOrderCartItemsRows);
							
							String finalPath = thisObj.getString(FINAL_PATH);

							String finalCity = thisObj.getString(FINAL_CITY);

							Double finalLat = thisObj.getDouble(FINAL_LAT);

							Double finalLong = thisObj.getDouble(FINAL_LONG);

							String finalExtra = thisObj.getString(FINAL_EXTRA);
							
							// Kitchens are built for every order but handed to MainActivity only
							// when the order's location is not yet stored.
							ArrayList <Kitchen> finalKitchens = new ArrayList<Kitchen>();

							JSONArray myKitchensJsonArray = thisObj.getJSONArray("deliveryKitchens");

							for(int j = 0 ; j < myKitchensJsonArray.length() ; j++)
							{	
								JSONObject myThisKitchen = myKitchensJsonArray.getJSONObject(j);
								
								String kitchenName = myThisKitchen.getString("kitchenName");
								
								String kitchenDisplayName = myThisKitchen.getString("kitchenDisplayName");
								
								String kitchenDescription = myThisKitchen.getString("description");
								
								String kitchenImage = myThisKitchen.getString("appImage");
								
								int kitchenExpressDeliveryTime = myThisKitchen.getInt("locParQryTime");
								
								int minimumOrderAmount = myThisKitchen.getInt("minOrder");
								
								Long kitchenStartTime = myThisKitchen.getLong("kitchenStartTime");
								
								Long kitchenEndTime = myThisKitchen.getLong("kitchenEndTime");
								
								String timeSlots[] = null;
								
								Double latitude = myThisKitchen.getDouble("latitude");
								
								Double longitude = myThisKitchen.getDouble("longitude");
								
								JSONArray JsonTimesArray = myThisKitchen.getJSONArray("timeslot");
								
								int timesLength = JsonTimesArray.length();
								
								// Each pass replaces timeSlots, so the Kitchen receives the last
								// inner array; with no slots it stays null.
								for(int k = 0 ; k < timesLength ; k++)
								{
									JSONArray JsonTimeArray = JsonTimesArray.getJSONArray(k);
									
									timeSlots = new String[JsonTimeArray.length()];

									for(int l = 0 ; l < JsonTimeArray.length() ; l++)
									{
										timeSlots[l] = JsonTimeArray.getString(l);
									}

								}
								
								Kitchen thisKitchenTobeAdded = new Kitchen(kitchenName, kitchenDisplayName, kitchenDescription, kitchenImage, kitchenExpressDeliveryTime, minimumOrderAmount, kitchenStartTime, kitchenEndTime, timeSlots, latitude, longitude);
								
								finalKitchens.add(thisKitchenTobeAdded);

							}
							
							String isThere = "is_there";

							// Returns a row with the value '1' when a location with this id
							// already exists.
							String subquery = "select '1' as " + isThere + " from my_locations where id = ? ;";

							String[] mSelectionArgsFinalPlace = {finalPathId};

							String[] isMyLocationsTheArray = mDbHelper.getRawStringArray(subquery, isThere, mSelectionArgsFinalPlace);

							// For a known location, only its last-used time is refreshed. For a
							// new location, every row loses is_current and the new one is inserted
							// as current. MainActivity's selected location, city, extra info and
							// kitchens then switch to it.
							if (isMyLocationsTheArray != null && "1".equals(isMyLocationsTheArray[0]))
							{
								String subquery2 = "id = ?";

								String[] mSelectionArgs = {finalPathId};

								mDbHelper.updateRow("my_locations", "last_used_time", Long.toString(System.currentTimeMillis()), subquery2, mSelectionArgs);

							}

							else
							{
								mDbHelper.updateRow("my_locations", "is_current", "0", null, null);

								String[] myLocationsColumns = {"id", "last_used_time", "is_current", "name", "city", "latitude", "longitude", "extraLocInfo"};

								String[] myLocationsRow = {finalPathId, Long.toString(System.currentTimeMillis()), "1", finalPath, finalCity, finalLat.toString(), finalLong.toString(), finalExtra};

								ArrayList<String[]> allMyLocationsRows = new ArrayList<String[]>();

								allMyLocationsRows.add(0, myLocationsRow);

								mDbHelper.putRows("my_locations", myLocationsColumns, allMyLocationsRows);
								
								MainActivity.finalLocationItem.locationId = null;

								MainActivity.finalLocationItem.locationPath = null;

								MainActivity.finalLocationItem.kitchens = null;

								MainActivity.selectedCity = null;

								MainActivity.extraLoc = null;

								MainActivity.finalLocationItem.locationId = finalPathId;

								MainActivity.finalLocationItem.locationPath = finalPath;

								MainActivity.finalLocationItem.kitchens = finalKitchens;

								MainActivity.selectedCity = finalCity;

								MainActivity.extraLoc = finalExtra;

							}

						}

						// Rebuilds MainActivity's recent-location list from the database after all
						// orders are processed.
						ArrayList<SpecialDbLocationItem> myDbLocations = new ArrayList<SpecialDbLocationItem>();

						// At most five locations: the current one first, then the rest by most
						// recent use.
						String queryAll = "select * from my_locations order by is_current desc, last_used_time desc limit 5;";

						Cursor locationCursor = mDbHelper.getCursorForTable(queryAll, null);

						// Parallel arrays sized by the cursor count and filled by k in row order.
						String locationIdArray[] = new String[locationCursor.getCount()];

						String locationPathArray[] = new String[locationCursor.getCount()];

						String locationCityArray[] = new String[locationCursor.getCount()];

						String locationExtraArray[] = new String[locationCursor.getCount()];

						int k = 0;

						while(locationCursor.moveToNext())
						{
							String locationId = locationCursor.getString(locationCursor.getColumnIndexOrThrow("id"));

							String locationPath = locationCursor.getString(locationCursor.getColumnIndexOrThrow("name"));

							String locationCity = locationCursor.getString(locationCursor.getColumnIndexOrThrow("city"));

							String locationExtra = locationCursor.getString(locationCursor.getColumnIndexOrThrow("extraLocInfo"));

							locationIdArray[k] = locationId;

							locationPathArray[k] = locationPath;

							locationCityArray[k] = locationCity;

							locationExtraArray[k] = locationExtra;

							k = k + 1;

						}

						locationCursor.close();

						for(int j = 0 ; j < locationIdArray.length ; j++)
						{
							SpecialDbLocationItem thisLocation = new SpecialDbLocationItem(locationIdArray[j], locationPathArray[j], locationCityArray[j], locationExtraArray[j]);

							myDbLocations.add(thisLocation);

						}
						
						MainActivity.myDbLocations = myDbLocations;

					}					

				}

			}

			catch (IOException e)
			{
				e.printStackTrace();

				exceptions.add(e);
				
				// The dialog is dismissed here on failure, because onPostExecute dismisses it only
				// on the success path.
				if(progressDialog != null){
					progressDialog.dismiss();

				}	

			}

			catch (JSONException e)
			{
				e.printStackTrace();

				exceptions.add(e);
				
				if(progressDialog != null){
					progressDialog.dismiss();

				}				

			}
			
			catch (Exception e)
			{
				e.printStackTrace();

				exceptions.add(e);
				
				if(progressDialog != null){
					progressDialog.dismiss();

				}					

			}

			finally
			{
				// The helper is closed whether the sync finished or failed.
				if(mDbHelper != null){
					mDbHelper.close();

				}

			}
			
			// Every collected stack trace is joined, each preceded by a newline, and mailed with
			// the app version before the task returns.
			if (exceptions.size() != 0)
			{
				String infostring = "";

				for(int i = 0 ; i < exceptions.size() ; i++)
				{
					infostring = infostring.concat("\n");

					StringWriter sw = new StringWriter();

					exceptions.get(i).printStackTrace(new PrintWriter(sw));

					String exceptionAsString = sw.toString();							

					infostring = infostring.concat(exceptionAsString);

				}

				NetworkUtility networkUtility = new NetworkUtility(getActivity());

				networkUtility.sendMail(APP_VERSION, infostring);

				Log.i(TAG, "CAME AFTER SENDING MAIL");

			}

			return getWrapper;

		}

		@Override
		protected void onPostExecute(GetWrapper result) {
			// The fragment may be detached by the time the task ends; without an activity no UI
			// work can be done.
			if (getActivity() == null) {
				return;
			}
			
			// Any recorded error, including a non-200 reply, takes this path, and validateOnUI is
			// not called.
			if (exceptions.size() != 0)
			{
				NetworkUtility networkUtility = new NetworkUtility(getActivity());

				networkUtility.handleException();

			}
			
			else
			{
				super.onPostExecute(result);

				if(progressDialog != null){
					progressDialog.dismiss();

				}

				validateOnUI(result);	
				
			}

		}

	}

	/**
	 * A true status saves the session, copies the user's data into MainActivity's static fields,
	 * refreshes the drawer and goes home. A false or null status shows the server's validation
	 * message in a dialog.
	 */
	private void validateOnUI(GetWrapper getWrapper){

		if (getWrapper.status != null && getWrapper.status)
		{
			if (getWrapper.status == true)
			{
				LayoutInflater inflater = getActivity().getLayoutInflater();

				View layout = inflater.inflate(R.layout.toast_layout_green,null);

				TextView text = (TextView) layout.findViewById(R.id.text);

				text.setText(getWrapper.validationMessage);

				Toast toast = new Toast(getActivity().getApplicationContext());

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

				toast.setDuration(Toast.LENGTH_LONG);

				toast.setView(layout);

				toast.show();

				// The session store and MainActivity's static fields receive the same id, name and
				// mobile.
				session.createLoginSession(getWrapper.sessionId, getWrapper.nameToDisplay, getWrapper.mobile);

				MainActivity.userNameToDisplay = getWrapper.nameToDisplay;

				MainActivity.sessionId = getWrapper.sessionId;

				MainActivity.mobile = getWrapper.mobile;
				
				MainActivity.points = getWrapper.points;

				MainActivity.FRSHCategory = getWrapper.FRSHCategory;

				((MainActivity)getActivity()).updateDrawerAdapter(); 

				((MainActivity)getActivity()).gotoHome(); 

			}

			else
			{
				LayoutInflater inflater = getActivity().getLayoutInflater();

				View layout = inflater.inflate(R.layout.toast_layout_red,null);

				TextView text = (TextView) layout.findViewById(R.id.text);

				text.setText(getResources().getString(R.string.unforeseen_consequences));

				Toast toast = new Toast(getActivity().getApplicationContext());

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

				toast.setDuration(Toast.LENGTH_LONG);

				toast.setView(layout);

				toast.show();

			}

		}

		else
		{
			// The listener does nothing, so its button only closes the dialog.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			};

			NetworkUtility networkUtility = new NetworkUtility(getActivity());

			networkUtility.customInfoDialogue(getActivity().getResources().getString(R.string.incorrect_details), getWrapper.validationMessage, dialogClickListener);			

		}

	}

}
