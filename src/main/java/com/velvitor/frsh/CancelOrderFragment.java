/*
 * Lets the user cancel an order by order id and mobile number. When the view is created, the
 * mobile number is prefilled from MainActivity.mobile, and GetLastOrderId fills in the newest
 * order id from the local my_orders_all table. The button checks that both fields are non-empty
 * and asks for confirmation; CancelOrder then posts the pair as JSON with the session cookie and
 * reads a status flag and a message. The shared exceptions list decides the outcome: if it has any
 * entry, the error goes to NetworkUtility; otherwise a green or red toast shows the server's
 * message.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderFragment extends Fragment {


	EditText mOrderId, mMobile;
	Button cancelOrderBtn;

	//--------------------for retrieving data from database-------------//
	public static DataBaseHelper mDbHelper;

	//-------------for all cancel order variables-----------//
	//--------------------variables for JSON keys-------------//  
	public static final String
	ORDER_ID = "orderId",
	PHONE_NUMBER = "phoneNumber",
	STATUS = "status",
	VALIDATION = "validation";
//----------------wrapper objects-------------//
	public class SendWrapper
	{
		/**
		 * Both values are trimmed copies of the text fields, taken when the user confirms.
		 */
		public String
		mobile,
		orderId;
	}

	public class GetWrapper 
	{
		/**
		 * Both fields stay null when the request or the parsing fails. validateOnUI treats a null
		 * status the same as false.
		 */
		public Boolean
		status;
		public String
		validationMessage;
	}


//keeping track of exceptions during network calls
	List<Exception> exceptions;

//--------------end------------------//

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_cancel_order,
				container, false);
		
		//locking the drawer and hiding the action bar
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		ActionBar actionBar = ((MainActivity)getActivity()). getSupportActionBar();
	     actionBar.hide();
		
		mOrderId = (EditText) rootView.findViewById(R.id.cancelOrderId);
		mOrderId.setTypeface(MainActivity.typeface2);

		mMobile = (EditText) rootView.findViewById(R.id.cancelOrderMobileNumber);
		mMobile.setTypeface(MainActivity.typeface2);

		cancelOrderBtn = (Button) rootView.findViewById(R.id.cancelOrderBtn);
		cancelOrderBtn.setTypeface(MainActivity.typeface2);
		
		exceptions = new ArrayList<Exception>();

		//-----fetch mobile number automatically----------//

		if(MainActivity.mobile!=null && !"".equals(MainActivity.mobile))
		{
			// Moving the cursor to the end lets the user keep typing after the prefilled number.
			mMobile.setText(MainActivity.mobile);
			mMobile.setSelection(mMobile.getText().length());
		}
		//------fetching last order id automatically-------------//


		GetLastOrderId getLastOrderId = new GetLastOrderId();
		// This runs once when the view is created, and updateResult writes its result into the
		// order id field.
		getLastOrderId.execute();
		//------------end-----------------//

		cancelOrderBtn.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View arg0) {
				//hiding soft keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mOrderId.getWindowToken(), 0);

				// Editable.toString never returns null, so only the empty test matters here. Input
				// that is only whitespace passes and is sent as an empty string after trim.
				if(mOrderId.getText().toString()!=null && !"".equals(mOrderId.getText().toString())){
					if(mMobile.getText().toString()!=null && !"".equals(mMobile.getText().toString()))
					{
						//--- Creating Yes/No dialog ----- //
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button starts the request; any other button
								// just closes the dialog.
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:

									SendWrapper sendWrapper = new SendWrapper();
									sendWrapper.mobile=mMobile.getText().toString().trim();
									sendWrapper.orderId = mOrderId.getText().toString().trim();

									CancelOrder cancelOrder = new CancelOrder();
									cancelOrder.execute(sendWrapper);
									break;
								}
							}
						};
						//----------------final dialog----------------//
						NetworkUtility networkUtility = new NetworkUtility(getActivity());
						networkUtility.customChooseDialogue("CONFIRMATION", getActivity().getResources().getString(R.string.confirm_cancel), dialogClickListener);
					}else{
						//--- Creating info dialog ----- //
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The info dialog only needs to close, so the positive button does
								// nothing more.
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									break;
								}
							}
						};
						//----------------final dialog----------------//
						NetworkUtility networkUtility = new NetworkUtility(getActivity());
						networkUtility.customInfoDialogue("MOBILE NUMBER REQUIRED", getActivity().getResources().getString(R.string.no_mobile_cancel), dialogClickListener);
					}
				}else{
					//--- Creating info dialog ----- //
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								break;
							}
						}
					};
					//----------------final dialog----------------//
					NetworkUtility networkUtility = new NetworkUtility(getActivity());
					networkUtility.customInfoDialogue("ORDER ID REQUIRED", getActivity().getResources().getString(R.string.no_order_id_cancel), dialogClickListener);

				}

			}

		});		

		return rootView;
	}

	//-----method to update fragment UI---------//

	private void updateResult(GetWrapperForLastOrder getWrapperForLastOrder){
		// The field receives an empty string when no local order exists.
		mOrderId.setText(getWrapperForLastOrder.orderId);
		mOrderId.setSelection(mOrderId.getText().length());
	}


	//---------------method for cancel order action---------------//
	private class CancelOrder extends AsyncTask<SendWrapper, Integer, GetWrapper> {

		private TransparentProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by the user while the request runs. It is dismissed
			// in doInBackground's catch blocks on failure, and in onPostExecute on success.
			progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		//-----------defining data retrieving method----------//
		protected String returnCancelData(String mobile, String orderId)
				throws Exception {

			String url="https://shop.example/order/cancel/";

			URL object=new URL(url); 
			HttpURLConnection con = null;
			// attemptNo counts only attempts that threw, so the loop makes at most four tries.
			int attemptNo = 0;
			String response = null;
			
			//---Loop starts---//
			while(attemptNo < 4){
				Log.i("CANCEL", "TRY NO: "+attemptNo);
				try{
					con = (HttpURLConnection) object.openConnection();
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					con.setRequestProperty("Accept", "application/json");
					// The stored session id is sent as a cookie so the server can link the request
					// to the logged-in user.
					con.setRequestProperty("Cookie", MainActivity.sessionId);
					con.setRequestMethod("POST");
					// Each attempt waits up to 4 s to connect and 6 s to read, so four failed
					// tries can take roughly 40 s.
					con.setConnectTimeout(4000);
					con.setReadTimeout(6000);

					JSONObject mRequest = new JSONObject();

					try {
						mRequest.put(ORDER_ID, orderId);
						mRequest.put(PHONE_NUMBER, mobile);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
					wr.write(mRequest.toString());

					wr.flush();

					//display what returns the POST request

					StringBuilder sb = new StringBuilder();
					// Any completed reply ends the loop, even one that is not 200. A non-200 reply
					// leaves response null and records an exception without another try; only
					// thrown exceptions lead to a retry.
					int HttpResult =con.getResponseCode();
					if(HttpResult ==HttpURLConnection.HTTP_OK)
					{
						Log.i("CANCEL", "EVERYTHING IS OK");
					BufferedReader br = new BufferedReader( new InputStreamReader(con.getInputStream(),"utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					System.out.println(""+sb.toString());
					response = sb.toString();
				}else{
					System.out.println(con.getResponseMessage());
					Exception e = new Exception("Response code not 200");
					exceptions.add(e);
				}
					con.disconnect();
					break; //breaking the loop
				}catch(MalformedURLException e)
				{	
					con.disconnect();
					attemptNo++;
				}
				catch (IOException e) {
					con.disconnect();
					attemptNo++;
				}
				catch (Exception e) {
					con.disconnect();
					attemptNo++;
				}
			}			
			// After four failed tries, the exception is recorded and then thrown. doInBackground
			// catches it and records it a second time, which still only makes the list non-empty.
			if(attemptNo >= 4)
			{
				con.disconnect();
				Exception e = new Exception("Failed to download after 4 attempts");
				exceptions.add(e);
				throw e;
			}else return response;			
		}

		@Override
		protected GetWrapper doInBackground(SendWrapper... arg0) {
			//initialising exceptions
			exceptions = new ArrayList<Exception>();

			// Only the first wrapper passed to execute is used.
			String mobile = arg0[0].mobile;
			String orderId = arg0[0].orderId;


			GetWrapper getWrapper = new GetWrapper();

			try{

				String responseBody = returnCancelData(mobile, orderId);

				// The reply must be a JSON object with a boolean "status" and a string
				// "validation". A missing key, or the null response after a non-200 reply, throws
				// and goes to the catch blocks.
				JSONObject statusOb = new JSONObject(responseBody); 
				Boolean status = statusOb.getBoolean(STATUS);

				String validationMessage = statusOb.getString(VALIDATION);

				getWrapper.status = status;
				getWrapper.validationMessage = validationMessage;

			} catch (IOException e) {
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
					progressDialog.dismiss();
			}catch (JSONException e) {
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
					progressDialog.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
					progressDialog.dismiss();
			}

			return getWrapper;

		}


		@Override
		protected void onPostExecute(GetWrapper result) {
			// If the fragment is no longer attached there is nowhere to show a dialog or a toast,
			// so the result is dropped.
			if (getActivity() == null) {
				return;
			}
			//checking for exceptions
			if(exceptions.size()!=0)
			{
				// On this path the progress dialog was already dismissed in doInBackground.
				NetworkUtility networkUtility = new NetworkUtility(getActivity());
				networkUtility.handleException();
			}else{
				super.onPostExecute(result);		

				if(progressDialog!=null)
					progressDialog.dismiss();
				validateOnUI(result);
			}
		}		
	}


	//-----------validating UI------------//
	private void validateOnUI(GetWrapper getWrapper){

		//---------Toast  Message-------//
		if(getWrapper.status!=null && getWrapper.status==true)
		{

			// On success, the server's message is shown on the green toast and MainActivity goes
			// back to home.
			LayoutInflater inflater1=getActivity().getLayoutInflater();		
			View layout = inflater1.inflate(R.layout.toast_layout_green,null);

			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getWrapper.validationMessage);

			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();

			//going back to home screen

			((MainActivity) getActivity()).gotoHome();


		}else{
			// When status is false or null, the message is shown on the red toast and the screen
			// stays, so the user can correct the input.
			LayoutInflater inflater1=getActivity().getLayoutInflater();		
			View layout = inflater1.inflate(R.layout.toast_layout_red,null);

			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getWrapper.validationMessage);

			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}
	//---------------------------End--------------------------------//



	//-------asynctask to fetch last order id----------//
	private class GetLastOrderId extends AsyncTask<String,Integer,GetWrapperForLastOrder>
	{
		private TransparentProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			// The activity may already be gone when the task starts, so the dialog is only created
			// while it is attached.
			if(getActivity()!=null)
			{
				progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected GetWrapperForLastOrder doInBackground(String... arg0) {

			GetWrapperForLastOrder getWrapperForLastOrder = new GetWrapperForLastOrder();

			//--------fetching last order id----------//

			if(getActivity()!=null){
				mDbHelper = new DataBaseHelper(getActivity());

				// The query sorts by _id in descending order with limit 1, so the loop runs at
				// most once. orderId stays "" when the table is empty.
				String query = "select * from my_orders_all order by _id desc limit 1;";

				Cursor ordersCursor=mDbHelper.getCursorForTable(query, null);
				int counter = 0;
				String orderId = "";

				while(ordersCursor.moveToNext())
				{
					String
					orderIdValue = ordersCursor.getString(ordersCursor.getColumnIndexOrThrow("order_id"));
					orderId = orderIdValue;

					counter++;
				}
				ordersCursor.close();

				getWrapperForLastOrder.orderId = orderId;

				// The helper is closed right after the single read, so mDbHelper is not left open
				// between runs.
				mDbHelper.close();

			}		
			return getWrapperForLastOrder;
		}


		@Override
		protected void onPostExecute(GetWrapperForLastOrder result) {

			super.onPostExecute(result);	

			// dismiss can throw IllegalArgumentException if the dialog's window has already been
			// detached; that case is only logged.
			try{
				if(progressDialog!=null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}catch(IllegalArgumentException e)
			{
				Log.i("CANCEL", "DIALOGUE EXCEPTION");
			}

			// updateResult still runs if the activity was gone, because orderId is then null and
			// no query was made.
			updateResult(result);
		}		
	}

	//-------wrapper classe for thread------------//
	private class GetWrapperForLastOrder{

		/**
		 * This holds the newest local order id, or "" when no order exists, or null if the
		 * activity was detached.
		 */
		String 
		orderId;		

	}

}
