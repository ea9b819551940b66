/*
 * Lets a user look up how far an order has progressed, using its order id and mobile number, and
 * shows either a stage image or a cancelled notice. When the view is created, the drawer is
 * locked, the action bar is hidden and GetLastOrderId starts. That task reads the newest row of
 * the local my_orders_all table. updateResult then fills the fields from that row and from the
 * activity's stored mobile number, and when both are non-empty it starts GetStatus just as a
 * button press does. GetStatus posts both values as JSON, takes the first list entry flagged true
 * and hands the result to updateResultToShow, while the shared exceptions list decides whether
 * that happens.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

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

/**
 * Must be hosted by MainActivity, whose static drawer, typefaces, mobile number and session id it
 * reads.
 */
public class TrackOrderFragment extends Fragment {
    EditText mOrderId;
    EditText mMobile;
    Button mTrackBtn;
    ImageView mTrackImage;
    /**
     * Static field, replaced with a new helper on every GetLastOrderId run and closed there once
     * the query finishes.
     */
    public static DataBaseHelper mDbHelper;
    /**
     * Keys of the JSON body sent to the status service.
     */
    public static final String TRACK_ORDER_ID = "orderId";
    public static final String TRACK_MOBILE = "mobileNumber";
    /**
     * STATUS and STATUS_LIST are the same key: it is read once on the top-level reply object and
     * once on each entry of the orderStatusList array.
     */
    public static final String STATUS = "status";
    public static final String LIST = "orderStatusList";
    public static final String VALIDATION = "validation";
    public static final String NAME_LIST = "name";
    public static final String URL_LIST = "url";
    public static final String STATUS_LIST = "status";
    /**
     * Shared by GetStatus: reset at the start of each doInBackground and checked in onPostExecute,
     * where any entry replaces the result display with NetworkUtility's exception handling.
     */
    List<Exception> exceptions;
    TextView mCancelledTrack;
    public TrackOrderFragment() {
        super();
    }
    public static final String TAG=TrackOrderFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_track_order,
                container, false);
        // The static drawer of MainActivity stays locked closed while this screen shows; the cast
        // to MainActivity that follows fails for any other host activity.
        MainActivity.mDrawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBar actionBar = ((MainActivity) getActivity())
                .getSupportActionBar();
        actionBar.hide();
        exceptions=new ArrayList<Exception>();
        mOrderId = (EditText) rootView.findViewById(R.id.orderIdTrack);
		mOrderId.setTypeface(MainActivity.typeface2);
        mMobile = (EditText) rootView.findViewById(R.id.mobileTrack);
		mMobile.setTypeface(MainActivity.typeface2);
        mTrackBtn = (Button) rootView.findViewById(R.id.trackBtn);
        mTrackBtn.setTypeface(MainActivity.typeface2);
        mTrackImage = (ImageView) rootView.findViewById(R.id.trackOrderImage);
        mCancelledTrack=(TextView) rootView.findViewById(R.id.cancelledTrack);
        mCancelledTrack.setTypeface(MainActivity.typeface2);
        mTrackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // get status for order id and mobile number
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mOrderId.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);

                // The mobile number is checked first, so with both fields empty only the mobile
                // dialog appears; text is trimmed only when it is copied into the wrapper.
                if ((mMobile.getText().toString() != null)
                        && !"".equals(mMobile.getText().toString())) {
                    if ((mOrderId.getText().toString() != null)
                            && !"".equals(mOrderId.getText().toString())) {
                        SendWrapperForGettingStatus wrapper = new SendWrapperForGettingStatus();
                        wrapper.mobile = mMobile.getText().toString().trim();
                        wrapper.orderId = mOrderId.getText().toString().trim();
                        GetStatus status = new GetStatus();
                        status.execute(wrapper);

                    } else {
                        // No-op listener: the info dialog needs a callback only so it can close.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        };
                        NetworkUtility networkUtility = new NetworkUtility(getActivity());
                        networkUtility.customInfoDialogue(
                                "ORDER ID REQUIRED",
                                getActivity().getResources().getString(
                                        R.string.no_order_id_cancel),
                                dialogClickListener);
                    }

                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    NetworkUtility networkUtility = new NetworkUtility(getActivity());
                    networkUtility.customInfoDialogue(
                            "MOBILE NUMBER REQUIRED",
                            getActivity().getResources().getString(
                                    R.string.no_number_feedback),
                            dialogClickListener);
                }
            }
        });

        // Started after all views and listeners are bound, because its result chain in
        // updateResult writes to those views and may start GetStatus.
        GetLastOrderId getLastOrderId = new GetLastOrderId();
        getLastOrderId.execute();
        return rootView;
    }

    private class GetLastOrderId extends
            AsyncTask<String, Integer, GetWrapper> {
        /**
         * Created only while the fragment is attached; onPostExecute checks for null before
         * dismissing it.
         */
        private TransparentProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            // set progress dialog
            if (getActivity() != null) {
                progressDialog = new TransparentProgressDialog(
                        getActivity(), R.drawable.rotating_progress_bar_spoon);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected GetWrapper doInBackground(String... params) {
            GetWrapper getWrapper = new GetWrapper();
            // When the fragment is detached, no query runs and orderId stays null.
            if (getActivity() != null) {
                mDbHelper = new DataBaseHelper(getActivity());
                // Picks the newest order by _id. With an empty table the loop never runs and
                // orderId ends as an empty string, which stops updateResult from starting a
                // lookup.
                String query = "select * from my_orders_all order by _id desc limit 1;";
                String orderIdInDB = "";
                Cursor mCursor = mDbHelper.getCursorForTable(query, null);
                int counter = 0;
                // Because of the limit of 1 this loop makes at most one pass, so orderIdInDB ends
                // as that row's order_id.
                while (mCursor.moveToNext()) {
                    String orderNo = mCursor.getString(mCursor
                            .getColumnIndexOrThrow("order_id"));
                    orderIdInDB = orderNo;
                    counter++;

                }
                mCursor.close();
                mDbHelper.close();
                getWrapper.orderId = orderIdInDB;
            }
            return getWrapper;
        }

        @Override
        protected void onPostExecute(GetWrapper result) {
            super.onPostExecute(result);
            // Dismiss is wrapped because it can throw IllegalArgumentException when the dialog's
            // window is no longer attached.
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            catch (IllegalArgumentException e) {
                Log.i("TRACK", "DIALOGUE EXCEPTION");
            }
            // Runs whatever doInBackground found; the views it writes were bound in onCreateView.
            updateResult(result);
        }

    }

    /**
     * Fills the form from the last stored order and MainActivity.mobile, then repeats the button's
     * lookup without a press when both fields hold non-blank text. Example: stored order A12 and a
     * stored mobile start GetStatus at once; an empty table leaves the order field empty and
     * nothing is sent.
     */
    private void updateResult(GetWrapper result) {
        mOrderId.setText(result.orderId);
        // Moves the cursor to the end so that typing continues after the filled text.
        mOrderId.setSelection(mOrderId.getText().length());
        // With no stored mobile number, the mobile field keeps whatever the user has typed.
        if ((MainActivity.mobile != null)
                && !"".equals(MainActivity.mobile)) {
            mMobile.setText(MainActivity.mobile);
            mMobile.setSelection(mMobile.getText().length());
        }
        if (((mOrderId.getText().toString() != null) && !""
                .equals(mOrderId.getText().toString().trim()))
                && ((mMobile.getText().toString() != null) && !""
                .equals(mMobile.getText().toString().trim()))) {
            SendWrapperForGettingStatus wrapper = new SendWrapperForGettingStatus();
            wrapper.mobile = mMobile.getText().toString().trim();
            wrapper.orderId = mOrderId.getText().toString().trim();
            GetStatus status = new GetStatus();
            status.execute(wrapper);
        }

    }

    private class GetStatus extends
            AsyncTask<SendWrapperForGettingStatus, Integer, GetWrapperForGettingStatus> {
        private TransparentProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // set progress dialog
            if (getActivity() != null) {
                progressDialog = new TransparentProgressDialog(getActivity(),
                        R.drawable.rotating_progress_bar_spoon);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Posts the JSON body and returns the raw reply text for a 200 response, using up to four
         * attempts. An attempt that throws disconnects and goes on to the next one. An attempt
         * that completes returns at once, so a non-200 reply ends the loop with null after
         * recording an exception. After four thrown attempts, it records one more exception and
         * throws it to doInBackground, whose catch records it again.
         */
        protected String returnTrackData(String mobile,String orderId) throws Exception{
            HttpURLConnection con=null;
            String url="https://shop.example/consumerAPP/send/order/status/";
            URL serverUrl = new URL(url);
            String response=null;
            // Example: timeouts on tries 0 and 1 and a 200 on try 2 return the reply text and
            // leave exceptions empty.
            for(int i=0;i<4;i++) {
                // break out of loop incase it works on any attempt
                Log.i(TAG,"TRY NO: "+i);
                try {
                    con = (HttpURLConnection) serverUrl.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setRequestProperty("Accept", "application/json");
                    // The session id from MainActivity goes out as the Cookie header on every
                    // attempt.
                    String cookie = MainActivity.sessionId;
                    con.setRequestProperty("Cookie", cookie);
                    con.setRequestMethod("POST");
                    // Each attempt can wait up to 4 s to connect and up to 6 s for each read.
                    con.setConnectTimeout(4000);
                    con.setReadTimeout(6000);
                    JSONObject mRequest = new JSONObject();
                    try {
                        mRequest.put(TRACK_ORDER_ID,orderId);
                        mRequest.put(TRACK_MOBILE,mobile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The body is flushed before getResponseCode, which completes the request and
                    // blocks until the reply status arrives.
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(mRequest.toString());
                    wr.flush();
                    StringBuilder sb = new StringBuilder();
                    // if response code is 200 cases
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        Log.i(TAG,"EVERYTHING IS OK");
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                con.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined back with newlines; JSON parsing ignores the added
                            // whitespace.
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                        response=sb.toString();

                    } else {
                        System.out.println(con.getResponseMessage());
                        // Recorded but not thrown, so this attempt still reaches the return below
                        // with response null.
                        Exception e=new Exception("Response code not 200");
                        exceptions.add(e);
                    }

                } catch (MalformedURLException e) {
                    con.disconnect();
                    continue;
                }catch (IOException e) {
                    con.disconnect();
                    continue;
                }
                catch (Exception e) {
                    con.disconnect();
                    continue;
                }
                con.disconnect();
                return response;
            }
            con.disconnect();
            Exception e=new Exception("Failed to download after 4 attempts");
            exceptions.add(e);
            throw e;
        }
        @Override
        protected GetWrapperForGettingStatus doInBackground(
                SendWrapperForGettingStatus... params) {
            // Reset here, so a new lookup starts without the exceptions left from the previous
            // one.
            exceptions=new ArrayList<Exception>();
            String responseBody=null;
            String validationMessage=null;
            String name_list="";
            String url_list="";
            String mobile = params[0].mobile;
            String orderId = params[0].orderId;
            GetWrapperForGettingStatus wrapper = new GetWrapperForGettingStatus();
            try {
                responseBody = returnTrackData(mobile, orderId);
                // Any exception from here on, including one thrown by returnTrackData, leaves the
                // wrapper fields unset and is recorded, so onPostExecute takes the error path.
                JSONObject statusOb = new JSONObject(responseBody);
                Boolean status = statusOb.getBoolean(STATUS);
                // When status is true the stage list is read; when it is false only the validation
                // message is read.
                if (status) {
                    JSONArray listArray = statusOb.getJSONArray(LIST);
                    // The first entry with status true wins. Example: entries Received(true) and
                    // Processed(false) give the name Received. If no entry is true, name_list and
                    // url_list stay empty and updateResultToShow falls through to its
                    // unknown-stage toast.
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject listObj = listArray.getJSONObject(i);
                        if (listObj.getBoolean(STATUS_LIST)) {
                            // stop once the name is found where status is true
                            name_list = listObj.getString(NAME_LIST);
                            url_list = listObj.getString(URL_LIST);
                            break;
                        }
                    }
                } else {
                    validationMessage = statusOb.getString(VALIDATION);
                }
                wrapper.status = status;
                wrapper.validationMsg = validationMessage;
                wrapper.name_list = name_list;
                wrapper.url_list = url_list;
            } catch (IOException e) {
                // On failure the dialog is dismissed here, since the error path in onPostExecute
                // does not dismiss it.
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return wrapper;
        }

        @Override
        protected void onPostExecute(GetWrapperForGettingStatus result) {
            // update the UI with result
            if (getActivity() == null) {
                return;
            }
            // Any recorded exception, including the one a non-200 reply adds, sends the user to
            // the generic network handling instead of the result.
            if(exceptions.size()!=0){
                NetworkUtility networkUtility=new NetworkUtility(getActivity());
                networkUtility.handleException();
            }
            else {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                updateResultToShow(result);
            }
        }

    }

    /**
     * Carries the last stored order id from GetLastOrderId to updateResult.
     */
    private class GetWrapper {
        String orderId;
    }

    private class SendWrapperForGettingStatus {
        String mobile;
        String orderId;
    }

    /**
     * status is null only when parsing stopped before the assignment, and onPostExecute keeps that
     * case away from updateResultToShow.
     */
    private class GetWrapperForGettingStatus {
        String name_list;
        Boolean status;
        String url_list;
        String validationMsg;

    }

    /**
     * Maps the stage name to a view state. Received, OLP in proc, Processed, Dispatched, Handed
     * Over and Delivered load url_list, relative to the shop host, into the image and hide the
     * cancelled text. Cancelled shows only that text. Any other name leaves imageUrl empty, shows
     * a toast and loads nothing.
     */
    private void updateResultToShow(GetWrapperForGettingStatus result) {
        if (result.status != null && result.status) {
            String imageUrl = "";
            if (("OLP in proc").equals(result.name_list)
                    || ("Received").equals(result.name_list)) {
                imageUrl = "http://shop.example/" + result.url_list;
                mTrackImage.setVisibility(View.VISIBLE);
                mCancelledTrack.setVisibility(View.GONE);
            } else if (("Processed").equals(result.name_list)) {
                imageUrl = "http://shop.example/" + result.url_list;
                mTrackImage.setVisibility(View.VISIBLE);
                mCancelledTrack.setVisibility(View.GONE);

            } else if (("Dispatched").equals(result.name_list)
                    || ("Handed Over").equals(result.name_list)) {
                imageUrl = "http://shop.example/" + result.url_list;
                mTrackImage.setVisibility(View.VISIBLE);
                mCancelledTrack.setVisibility(View.GONE);

            } else if (("Delivered").equals(result.name_list)) {
                imageUrl = "http://shop.example/" + result.url_list;
                mTrackImage.setVisibility(View.VISIBLE);
                mCancelledTrack.setVisibility(View.GONE);

            } else if (("Cancelled").equals(result.name_list)) {
                mTrackImage.setVisibility(View.GONE);
                mCancelledTrack.setVisibility(View.VISIBLE);


            } else {
                // An unknown stage leaves both views as they were after the previous lookup.
                Toast.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.unforeseen_consequences),
                        Toast.LENGTH_LONG).show();
            }
            // imageUrl is empty for Cancelled and unknown stages, so only image-backed stages
            // reach Picasso.
            if ((imageUrl != null) && !"".equals(imageUrl)) {
                // Picasso loads with the application context, shows the placeholder until the
                // image arrives, and its two callbacks only log.
                Picasso.with(getActivity().getApplicationContext())
                        .load(imageUrl).placeholder(R.drawable.track_loading)
                        .into(mTrackImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i(TAG,"PICASSO OK");
                            }

                            @Override
                            public void onError() {
                                Log.i(TAG,"PICASSO KO");
                            }
                        });
            }
        } else {
            // When status is false, both result views are hidden and the server's validation text
            // appears in a centered custom red toast.
            mTrackImage.setVisibility(View.GONE);
            mCancelledTrack.setVisibility(View.GONE);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(result.validationMsg);
            Toast toast = new Toast(getActivity()
                    .getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

    }
}
