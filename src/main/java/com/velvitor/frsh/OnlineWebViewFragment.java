/*
 * Runs an online payment for the current checkout inside a WebView, then confirms the order with
 * the server. onCreateView picks an endpoint and form body from the static checkout fields on
 * CheckoutFragment and posts that form into the WebView. The WebViewClient watches for return
 * pages. When one starts loading, the WebView is hidden behind a progress bar and a wait message.
 * When it finishes, the code moves to the final page, shows a failure dialog, or waits two seconds
 * and runs GetStatus, whose parsed JSON reply updateResultToShow turns into the final page or the
 * failure dialog.
 */
package com.velvitor.frsh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineWebViewFragment extends Fragment{
	WebView browser;
	/**
	 * GetStatus adds to this list when the request or parsing fails; any entry sends onPostExecute
	 * to the network error handling instead of showing a result.
	 */
	List<Exception> exceptions;
	ProgressBar onlineBar;
	ProgressBar smallProgressBar;
	TextView paytmProcessingTextview;
	/**
	 * Keys for the form body and the status JSON. ORDER_ID and TRACK_ORDER_ID are both orderId,
	 * and STATUS and STATUS_LIST are both status, so each pair names one key used in different
	 * messages.
	 */
	public static final String SESSION_ID = "sessionid";
	public static final String PHONE = "phNo";
	public static final String ORDER_ID = "orderId";
	public static final String SIX_DIGIT_ORDER_ID = "sixDigitOrderId";
	public static final String EMAIL = "email";
	public static final String STATUS = "status";
	public static final String VALIDATION = "validation";
	public static final String LIST = "orderStatusList";
	public static final String NAME_LIST = "name";
	public static final String STATUS_LIST = "status";
	public static final String URL_LIST = "url";
	public static final String TRACK_ORDER_ID = "orderId";
	public static final String TRACK_MOBILE = "mobileNumber";
	public static final String BASE64 = "base64";
	public OnlineWebViewFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_online_web_view, container, false);
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		actionBar.hide();
		exceptions = new ArrayList<Exception>();
		browser = (WebView)rootView.findViewById(R.id.onlineWebView);
		onlineBar = (ProgressBar)rootView.findViewById(R.id.onlineProgressBar);
		smallProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		paytmProcessingTextview = (TextView)rootView.findViewById(R.id.paytmProcessingText);
		String url = "";
		String postData = "";
		String email = "info@grocer.example";
		// The default email is replaced only when the checkout field exists and holds non-empty
		// text; the value is trimmed and is sent only in the last branch's body.
		if (CheckoutFragment.mEmail != null && CheckoutFragment.mEmail.getText() != null && 
				(!"".equals(CheckoutFragment.mEmail.getText().toString()))) {
			email = CheckoutFragment.mEmail.getText().toString().trim();
		}
		// Each branch keys off the method string. The first three build the same body and differ
		// only in endpoint. If the method matches none of the four, url and postData stay empty.
		if (CheckoutFragment.method != null && !("").equals(CheckoutFragment.method) && "PAYTM".equals(CheckoutFragment.method)) {
			url = "https://grocer.example/IE/online/payment/";
			postData = ORDER_ID + "=" + CheckoutFragment.orderId + "&" + PHONE + "=" + CheckoutFragment.mobileNo + "&" + SIX_DIGIT_ORDER_ID + "=" + CheckoutFragment.sixDigitOrderId;
		}
		else if (CheckoutFragment.method != null && !("").equals(CheckoutFragment.method) && "PAYU".equals(CheckoutFragment.method)) {
			url = "https://grocer.example/IE/online/paymentPayUMoney/";
			postData = ORDER_ID + "=" + CheckoutFragment.orderId + "&" + PHONE + "=" + CheckoutFragment.mobileNo + "&" + SIX_DIGIT_ORDER_ID + "=" + CheckoutFragment.sixDigitOrderId;
		}
		else if (CheckoutFragment.method != null && !("").equals(CheckoutFragment.method) && "MOBIKWIK".equals(CheckoutFragment.method)) {
			url = "https://grocer.example/IE/online/paymentMobiKwik/";
			postData = ORDER_ID + "=" + CheckoutFragment.orderId + "&" + PHONE + "=" + CheckoutFragment.mobileNo + "&" + SIX_DIGIT_ORDER_ID + "=" + CheckoutFragment.sixDigitOrderId;
		}
		if (CheckoutFragment.method != null && !("").equals(CheckoutFragment.method) && "CITRUS".equals(CheckoutFragment.method)) {
			url = "https://grocer.example/IE/online/paymentCitrus/";
			// For order id 7, phone 555 and six-digit id 100007 this gives
			// orderId=7&phNo=555&sixDigitOrderId=100007 followed by &email= and the address; only
			// the email goes through Uri.encode.
			postData = ORDER_ID + "=" + CheckoutFragment.orderId + "&" + PHONE + "=" + CheckoutFragment.mobileNo + "&" 
						+ SIX_DIGIT_ORDER_ID + "=" + CheckoutFragment.sixDigitOrderId + "&" + EMAIL + "=" + Uri.encode(email);
		}
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setBuiltInZoomControls(true);
		// The body goes out as UTF-8 bytes in a POST, so the endpoint receives these fields as
		// form parameters.
		browser.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		browser.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Every link loads in this same WebView; returning true marks the load as handled
				// here, so nothing opens in another app.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				// The small spinner shows on every page start and onPageFinished hides it again.
				smallProgressBar.setVisibility(View.VISIBLE);
				// Matching is exact on the trimmed URL, so any extra query string or other host
				// prefix falls to the default branch. Each return page hides the WebView and shows
				// the large bar with a wait message.
				if ("http://www.grocer.example/payment/paytm_response".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setText("Please Wait while PayTM is processing...");
					paytmProcessingTextview.setVisibility(View.VISIBLE);
					Log.i("onPageStarted","if block");
				}
				else if ("http://grocer.example/citrus/ResponsePage".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setText("Please Wait while Citrus is processing...");
					paytmProcessingTextview.setVisibility(View.VISIBLE);
					Log.i("onPageStarted","if block");
				}
				else if ("http://grocer.example/payment/payumoney_success".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setText("Please Wait while PayU Money is processing...");
					paytmProcessingTextview.setVisibility(View.VISIBLE);
					Log.i("onPageStarted","if block");
				}
				else if ("http://grocer.example/payment/payumoney_failure".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setText("Please Wait while PayU Money is processing...");
					paytmProcessingTextview.setVisibility(View.VISIBLE);
					Log.i("onPageStarted","if block");
				}
				else if ("http://grocer.example/payment/mobikwik_response".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setText("Please Wait while MobiKwik is processing...");
					paytmProcessingTextview.setVisibility(View.VISIBLE);
					Log.i("onPageStarted","if block");
				}
				else {
					super.onPageStarted(view, url, favicon);
				}
			}
			@Override
			public void onPageFinished(WebView view, final String url){
				// The wait message and small spinner are cleared first; the return-page branches
				// below then decide what stays visible.
				paytmProcessingTextview.setVisibility(View.GONE);
				smallProgressBar.setVisibility(View.GONE);
				if ("http://www.grocer.example/payment/paytm_response".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setVisibility(View.GONE);
					Log.i("onPageFinished","if block");
					// The mobile number and order id are read from CheckoutFragment when the page
					// finishes and kept in a final wrapper so the delayed Runnable can reach them.
					SendWrapperForGettingStatus sendWrapperForGettingStatus = new SendWrapperForGettingStatus();
					sendWrapperForGettingStatus.mobile = CheckoutFragment.mobileNo;
					sendWrapperForGettingStatus.orderId = CheckoutFragment.orderId;
					final SendWrapperForGettingStatus sendWrapperForGettingStatusFinal = sendWrapperForGettingStatus;
					// Ask the server for the order status after a short delay
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// A new task is made per run because an AsyncTask instance can execute
							// only once; the Handler was created on the main thread, so the task
							// starts there 2000 ms later.
							GetStatus getStatus = new GetStatus();
							getStatus.execute(sendWrapperForGettingStatusFinal);
						}
					}, 2000);
				}
				else if ("http://grocer.example/citrus/ResponsePage".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setVisibility(View.GONE);
					Log.i("onPageFinished","if block");
					SendWrapperForGettingStatus sendWrapperForGettingStatus = new SendWrapperForGettingStatus();
					sendWrapperForGettingStatus.mobile = CheckoutFragment.mobileNo;
					sendWrapperForGettingStatus.orderId = CheckoutFragment.orderId;
					final SendWrapperForGettingStatus sendWrapperForGettingStatusFinal = sendWrapperForGettingStatus;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							GetStatus getStatus = new GetStatus();
							getStatus.execute(sendWrapperForGettingStatusFinal);
						}
					}, 2000);
				}
				else if ("http://grocer.example/payment/payumoney_success".equals(url.trim())) {
					// This return page ends the flow directly, without asking the server for
					// status.
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.GONE);
					paytmProcessingTextview.setVisibility(View.GONE);
					((MainActivity)getActivity()).gotoFinalPage();
				}
				else if ("http://grocer.example/payment/payumoney_failure".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.GONE);
					paytmProcessingTextview.setVisibility(View.GONE);
					// The OK button only closes the dialog; the fragment stays on screen with the
					// WebView and bars hidden.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					     @Override
					     public void onClick(DialogInterface dialog, int which) {
					    	 
					     }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getActivity().getResources().getString(R.string.online_payment_unsuccessful)).setPositiveButton(getActivity().getResources().getString(R.string.ok), dialogClickListener).show();
				}
				else if ("http://grocer.example/payment/mobikwik_response".equals(url.trim())) {
					browser.setVisibility(View.GONE);
					onlineBar.setVisibility(View.VISIBLE);
					paytmProcessingTextview.setVisibility(View.GONE);
					Log.i("onPageFinished","if block");
					SendWrapperForGettingStatus sendWrapperForGettingStatus = new SendWrapperForGettingStatus();
					sendWrapperForGettingStatus.mobile = CheckoutFragment.mobileNo;
					sendWrapperForGettingStatus.orderId = CheckoutFragment.orderId;
					final SendWrapperForGettingStatus sendWrapperForGettingStatusFinal = sendWrapperForGettingStatus;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							GetStatus getStatus = new GetStatus();
							getStatus.execute(sendWrapperForGettingStatusFinal);
						}
					}, 2000);
				}
				else {
					super.onPageFinished(view, url);
				}
			}
		});
		return rootView;
	}
	
	private void updateResultToShow(GetWrapperForGettingStatus getWrapperForGettingStatus){
		// Success needs a non-null status that is true and a name other than OLP in proc. For
		// example, status true whose first active entry is named OLP in proc, or status false with
		// an empty name, both lead to the failure dialog.
		if (getWrapperForGettingStatus.status != null && getWrapperForGettingStatus.status && !("OLP in proc".equals(getWrapperForGettingStatus.name_list))) {
			browser.setVisibility(View.GONE);
			onlineBar.setVisibility(View.GONE);
			paytmProcessingTextview.setVisibility(View.GONE);
			((MainActivity)getActivity()).gotoFinalPage();
		}
		else {
			browser.setVisibility(View.GONE);
			onlineBar.setVisibility(View.GONE);
			paytmProcessingTextview.setVisibility(View.GONE);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) {
			     }
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getActivity().getResources().getString(R.string.online_payment_unsuccessful)).setPositiveButton(getActivity().getResources().getString(R.string.ok), dialogClickListener).show();
		}
	}

	private class GetStatus extends AsyncTask<SendWrapperForGettingStatus,Integer,GetWrapperForGettingStatus>{
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
		}
		@Override
	    protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null) {
				progressDialog.setProgress(progress[0]);
			}
	    }
		@Override
		protected GetWrapperForGettingStatus doInBackground(SendWrapperForGettingStatus... params) {
			// If the request fails before parsing, status stays null and name and URL stay empty;
			// onPostExecute then follows the exceptions list instead.
			Boolean status = null;
			String name_list = "";
			String url_list = "";
			String mobile = params[0].mobile;
			String orderId = params[0].orderId;
			GetWrapperForGettingStatus getWrapperForGettingStatus = new GetWrapperForGettingStatus();
			String validationMessage = null;
			// The body looks like {"orderId":"7","mobileNumber":"555"}; a JSONException while
			// building it is only printed, and the request is still sent.
			JSONObject mRequest = new JSONObject();
			try {
				mRequest.put(TRACK_ORDER_ID, orderId);
				mRequest.put(TRACK_MOBILE, mobile);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			HttpClient hClient = new DefaultHttpClient();
			HttpPost myOrdersHTTPRequest = new HttpPost("https://grocer.example/consumerAPP/send/order/status/");
			try {
			    String inputJSONAsString = mRequest.toString();  
			    myOrdersHTTPRequest.setEntity(new StringEntity(inputJSONAsString,"UTF8"));  
			    myOrdersHTTPRequest.setHeader("Content-type", "application/json");
			    // The session value from MainActivity is sent unchanged as the Cookie header.
			    myOrdersHTTPRequest.setHeader("Cookie", MainActivity.sessionId);
			    String responseBody = null;
			    // execute blocks this background thread until the reply arrives; a network failure
			    // surfaces as the IOException caught below.
			    responseBody = EntityUtils.toString(hClient.execute(myOrdersHTTPRequest).getEntity()); 
			    JSONObject statusOb = null;
				statusOb = new JSONObject(responseBody);
				status = statusOb.getBoolean(STATUS);
				// When status is true, only the first list entry whose own status is true is kept,
				// so for entries false, true, true the name and URL come from the second; with no
				// true entry both stay empty. When status is false, the validation text is read
				// instead.
				if(status){
					JSONArray listArray = statusOb.getJSONArray(LIST);
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject listObj = listArray.getJSONObject(i);
						if(listObj.getBoolean(STATUS_LIST)){
							name_list = listObj.getString(NAME_LIST);
							url_list = listObj.getString(URL_LIST);
							break;
						}
					}
				}
				else {
					validationMessage = statusOb.getString(VALIDATION);
				}
				// These fields are set only once parsing succeeds; on any caught exception the
				// wrapper returns with every field null.
				getWrapperForGettingStatus.status = status;
				getWrapperForGettingStatus.validationMsg = validationMessage;
				getWrapperForGettingStatus.name_list = name_list;
				getWrapperForGettingStatus.url_list = url_list;
			}
			catch(IOException e){
				e.printStackTrace();
				// Failures are recorded in the shared list instead of the wrapper, so
				// onPostExecute checks the list to choose the error path.
				exceptions.add(e);
			}
			catch(JSONException e){
				e.printStackTrace();
				exceptions.add(e);
			}
			return getWrapperForGettingStatus;
		}
		@Override
		protected void onPostExecute(GetWrapperForGettingStatus result) {
			// Nothing to show once the user has left this screen.
			if (getActivity() == null) {
				return;
			}
			// Any entry in the list hands off to NetworkUtility and skips showing the result.
			if(exceptions.size() != 0){	
				NetworkUtility networkUtility = new NetworkUtility(getActivity());
				networkUtility.handleException();
			}
			else{
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
				}
				updateResultToShow(result);
			}
		}
	}
	/**
	 * Parsed status reply; status is a Boolean, so null means no reply was parsed.
	 */
	private class GetWrapperForGettingStatus{
		 Boolean status;
		 String validationMsg;
		 String name_list;
		 String url_list;
	}
	/**
	 * Inputs for one status request, copied from CheckoutFragment when a return page finishes.
	 */
	private class SendWrapperForGettingStatus{
		String mobile;
		String orderId;
	}

}
