/*
 * Drives a referral screen: if a session id is set, it fetches the user's referral figures and
 * shows them, and it lets the user send a referral to a friend by name and number. Two background
 * tasks do the network work. GetValues loads the figures and passes them to validateValuesOnUI.
 * Refer posts the friend's details, and validateReferOnUI reports the outcome, then runs GetValues
 * again after a success. Both tasks share the exceptions list, and onPostExecute reads it to
 * choose between the error handler and the normal UI update.
 */
package com.velvitor.frsh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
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

/**
 * Fragment whose views are bound in onCreateView; all network calls go through its two AsyncTask
 * inner classes, which read MainActivity.sessionId and write into the same exceptions list.
 */
public class ReferFragment extends Fragment {

    /**
     * Views bound once in onCreateView; the tasks and validate methods later write to them, so
     * they must not be used before the view is created.
     */
    TextView fixedTextNotLogged, mRefersLeft, mReferInstOne, mReferInstTwo, mReferCode, mReferOrdersTotal, fixedText1, fixedText2, fixedText3;
    EditText mFriendName, mFriendNumber;
    Button referBtn, shareBtn;

    LinearLayout mainLay, notLoggedInLay;

    /**
     * Keys read from the refer reply: a boolean outcome and a text message shown when the outcome
     * is not true.
     */
    private final static String STATUS = "status";
    private final static String VALIDATION_MSG = "reason";

    /**
     * Keys of the JSON body that Refer posts, holding the trimmed friend number and name.
     */
    private final static String FRIEND_NUMBER = "friendNumber";
    private final static String FRIEND_NAME = "friendName";

    /**
     * Keys read from the values reply; getString throws on any missing key, so the reply must
     * carry all seven for a normal result.
     */
    private final static String REFER_POINTS = "referPoints";
    private final static String REFER_CODE = "referralCode";
    private final static String REFER_ORDERS_TOTAL = "referralCompetitionScore";
    private final static String COUPON_VALUE = "coupon_value";
    private final static String MIN_CART_VALUE = "minCartValue";
    private final static String MAX_CART_VALUE = "maxCartValue";
    private final static String REFERS_DONE = "refersDone";

    private final static String INST_ONE = "Getting your friends introduced to the amazing world of Zesto is now beneficial";
    private final static String INST_TWO_ONE = "Enter name and mobile number of your friend who hasn't experienced Zesto yet.";

    private final static String INST_TWO_TWO_ONE = "Your friend will receive your referral code by sms, which will give ";
    private final static String INST_TWO_TWO_TWO = " OFF on first order.";
    private final static String INST_TWO_TWO_THREE = " to \u20b9";
    private final static String INST_TWO_TWO_FOUR = ")";

    private final static String INST_THREE_ONE = "You will get ";
    private final static String INST_THREE_TWO = " points credit(equal to \u20b9";
    private final static String INST_THREE_THREE = ") in your account on successful order delivery of your friend.";

    /**
     * Error record shared by both tasks; each doInBackground swaps in a new list, and
     * onPostExecute treats any entry as failure, including a non-200 reply logged by the request
     * helpers.
     */
    List<Exception> exceptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_refer, container, false);
        //for closed
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The host must be MainActivity or this cast throws; the action bar is hidden for this
        // screen.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.hide();

        fixedTextNotLogged = (TextView) rootView.findViewById(R.id.notLoggedInFixedText);
        mRefersLeft = (TextView) rootView.findViewById(R.id.referLeftText);
        mReferInstOne = (TextView) rootView.findViewById(R.id.referInstOne);
        mReferInstTwo = (TextView) rootView.findViewById(R.id.referInstTwo);
        mFriendName = (EditText) rootView.findViewById(R.id.referFriendName);
        mFriendNumber = (EditText) rootView.findViewById(R.id.referFriendMobile);
        referBtn = (Button) rootView.findViewById(R.id.referBtn);
        shareBtn = (Button) rootView.findViewById(R.id.shareBtn);
        mReferCode = (TextView) rootView.findViewById(R.id.referCodeIs);
        mReferOrdersTotal = (TextView) rootView.findViewById(R.id.refertotalOrders);
        fixedText1 = (TextView) rootView.findViewById(R.id.fixedTextRefer1);
        fixedText2 = (TextView) rootView.findViewById(R.id.fixedTextRefer2);
        fixedText3 = (TextView) rootView.findViewById(R.id.fixedTextRefer3);

        mainLay = (LinearLayout) rootView.findViewById(R.id.referMainAboveLayout);
        notLoggedInLay = (LinearLayout) rootView.findViewById(R.id.referNotLoggedInLayout);

        fixedTextNotLogged.setTypeface(MainActivity.typeface2);
        mRefersLeft.setTypeface(MainActivity.typeface2);
        mReferInstOne.setTypeface(MainActivity.typeface2);
        mReferInstTwo.setTypeface(MainActivity.typeface2);
        mFriendName.setTypeface(MainActivity.typeface2);
        mFriendNumber.setTypeface(MainActivity.typeface2);
        referBtn.setTypeface(MainActivity.typeface2);
        shareBtn.setTypeface(MainActivity.typeface2);
        mReferCode.setTypeface(MainActivity.typeface2);
        mReferOrdersTotal.setTypeface(MainActivity.typeface2);
        fixedText1.setTypeface(MainActivity.typeface2);
        fixedText2.setTypeface(MainActivity.typeface2);
        fixedText3.setTypeface(MainActivity.typeface2);

        // Starts with an empty list so the error checks never meet null before a task has run.
        exceptions = new ArrayList<>();

        // A non-null, non-empty session id counts as logged in, and only then are the figures
        // fetched; otherwise both layouts keep whatever visibility the layout file gives them.
        if (MainActivity.sessionId != null && !"".equals(MainActivity.sessionId)) {
            notLoggedInLay.setVisibility(View.GONE);
            shareBtn.setText("SHARE");
            GetValues getValues = new GetValues();
            getValues.execute();
        } else {
            shareBtn.setText("SHARE");
        }

        //REFER BTN CLICKED------------------------

        referBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard first so the dialog or progress spinner is not hidden
                // behind it.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mFriendNumber.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mFriendName.getWindowToken(), 0);
                // getText().toString() never returns null, so the empty check is what matters; it
                // runs on trimmed text, so a name or number of only spaces is refused.
                if (mFriendName.getText().toString() != null && !"".equals(mFriendName.getText().toString().trim())) {
                    if (mFriendNumber.getText().toString() != null && !"".equals(mFriendNumber.getText().toString().trim())) {
                        // Carries the trimmed values to the task; for example "  Ann " is sent as
                        // "Ann".
                        SendWrapperForRefer sendWrapperForRefer = new SendWrapperForRefer();
                        sendWrapperForRefer.friendName = mFriendName.getText().toString().trim();
                        sendWrapperForRefer.friendNumber = mFriendNumber.getText().toString().trim();
                        Refer refer = new Refer();
                        refer.execute(sendWrapperForRefer);
                    } else {
                        // The OK button does nothing more than close the dialog.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getResources().getString(R.string.no_number_refer)).setPositiveButton(getActivity().getResources().getString(R.string.ok), dialogClickListener).show();
                    }
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getActivity().getResources().getString(R.string.no_name_refer)).setPositiveButton(getActivity().getResources().getString(R.string.ok), dialogClickListener).show();
                }
            }
        });

        //SHARE BUTTON CLICKED-----------------------

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText;
                // Both branches read MainActivity.shareText, so the shared text is the same
                // whether or not the user is logged in.
                if (MainActivity.sessionId != null && !"".equals(MainActivity.sessionId)) {
                    shareText = MainActivity.shareText;
                } else {
                    shareText = MainActivity.shareText;
                }
                // A text/plain ACTION_SEND lets any app that accepts shared text receive the
                // subject and body.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.recommendation_subject));
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                i.setType("text/plain");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);
            }
        });
        return rootView;
    }

    /**
     * Delegates to the host activity, so it works only while the fragment is attached.
     */
    private String getPackageName() {
        return getActivity().getPackageName();
    }

    /**
     * Fetches the referral figures on a background thread and hands them to validateValuesOnUI on
     * the main thread; the result object may be partly filled when parsing fails.
     */
    private class GetValues extends AsyncTask<Object, Integer, ReferFragment.GetWrapperForValues> {

        /**
         * Stays null when the fragment had no activity at start, which is why every dismiss call
         * checks it.
         */
        private TransparentProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                // Showing progress dialog
                progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
                // Not cancelable, so the spinner can only go away through the dismiss calls in
                // this task.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * POSTs with no body and the session cookie, then returns the reply text. Up to four
         * attempts run, and only an exception moves on to the next one. A 200 reply returns its
         * body. Any other code records an error and returns null at once. If all four attempts
         * throw, an error is recorded and thrown.
         */
        protected String returnValuesData() throws Exception {

            String url = "https://shop.example/consumerAPP/get/referFriendValues/";
            URL endpoint = new URL(url);
            HttpURLConnection con = null;
            String response = null;

            int TOTAL_ATTEMPTS = 4;

            // retries only when the request throws; a non-200 reply returns at once
            for (int i = 0; i < TOTAL_ATTEMPTS; i++) {
                Log.i("REFER", "TRY NO: " + i);
                try {
                    con = (HttpURLConnection) endpoint.openConnection();

                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setRequestProperty("Accept", "application/json");
                    // The raw session id is the whole Cookie header value, which is how the server
                    // identifies the user.
                    con.setRequestProperty("Cookie", MainActivity.sessionId);
                    con.setRequestMethod("POST");
                    // With a 4 s connect limit and a 6 s read limit, one attempt can take about 10
                    // s, so four failing attempts can keep the spinner up for roughly 40 s.
                    con.setConnectTimeout(4000);
                    con.setReadTimeout(6000);

                    StringBuilder sb = new StringBuilder();

                    // getResponseCode sends the request and waits for the status line, so the
                    // timeouts above apply here.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.i("REFER", "EVERYTHING IS OK");
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader((con.getInputStream()), "utf-8"));

                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // Adds a newline after each line; the JSON parser ignores this
                            // whitespace.
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                        response = sb.toString();
                    } else {
                        System.out.println(con.getResponseMessage());
                        Exception e = new Exception("Response code not 200");
                        exceptions.add(e);
                    }
                } catch (MalformedURLException e) {
                    con.disconnect();
                    continue;
                } catch (IOException e) {
                    con.disconnect();
                    continue;
                } catch (Exception e) {
                    con.disconnect();
                    continue;
                }
                // Reached after one attempt that did not throw, whether the reply was 200 or not.
                con.disconnect();
                return response;
            }

            // Reached only after every attempt has thrown.
            con.disconnect();
            Exception e = new Exception("Failed to download after " + TOTAL_ATTEMPTS + " attempts");
            exceptions.add(e);
            throw e;
        }

        @Override
        protected ReferFragment.GetWrapperForValues doInBackground(Object... params) {

            // A fresh list per run clears errors from an earlier run, so a success after a failure
            // is not reported as an error.
            exceptions = new ArrayList<>();

            GetWrapperForValues getWrapperForValues = new GetWrapperForValues();

            try {
                String responseBody = returnValuesData();
                // Fields are filled only after all seven keys have been read, so a missing key
                // leaves every field null; the error is recorded below, so the null fields are not
                // shown.
                JSONObject statusOb = new JSONObject(responseBody);
                String minCartValue = statusOb.getString(MIN_CART_VALUE);
                String coupon_value = statusOb.getString(COUPON_VALUE);
                String maxCartValue = statusOb.getString(MAX_CART_VALUE);
                String refersDone = statusOb.getString(REFERS_DONE);
                String referPoints = statusOb.getString(REFER_POINTS);
                String referCode = statusOb.getString(REFER_CODE);
                String referOrdersTotal = statusOb.getString(REFER_ORDERS_TOTAL);

                getWrapperForValues.minCartValue = minCartValue;
                getWrapperForValues.coupon_value = coupon_value;
                getWrapperForValues.maxCartValue = maxCartValue;
                getWrapperForValues.refersDone = refersDone;
                getWrapperForValues.referPoints = referPoints;
                getWrapperForValues.referCode = referCode;
                getWrapperForValues.referOrdersTotal = referOrdersTotal;
            } catch (IOException e) {
                e.printStackTrace();
                exceptions.add(e);
                // On failure the spinner is closed here, because onPostExecute's error branch does
                // not dismiss it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return getWrapperForValues;
        }

        @Override
        protected void onPostExecute(ReferFragment.GetWrapperForValues result) {

            // Any recorded error goes to NetworkUtility instead of updating the views.
            if (exceptions.size() != 0) {
                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                networkUtility.handleException();
            } else {
                // dismiss the progress dialog after receiving data from API

                super.onPostExecute(result);
                // Dismissing a dialog whose window has already gone throws
                // IllegalArgumentException, so that case is only logged.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    Log.i("REFER", "DIALOGUE EXCEPTION");
                }
                validateValuesOnUI(result);
            }
        }
    }

    /**
     * An empty or missing refersDone shows the not-logged-in layout; otherwise the main layout
     * shows refersDone, the code and the orders total. For example, refersDone "3" with code
     * "AB12" shows both texts and hides the other layout.
     */
    private void validateValuesOnUI(GetWrapperForValues getWrapperForValues) {
        if (getWrapperForValues.refersDone == null || "".equals(getWrapperForValues.refersDone)) {
            mainLay.setVisibility(View.GONE);
            notLoggedInLay.setVisibility(View.VISIBLE);
        } else {
            mainLay.setVisibility(View.VISIBLE);
            notLoggedInLay.setVisibility(View.GONE);

            mRefersLeft.setText(getWrapperForValues.refersDone);
            mReferCode.setText(getWrapperForValues.referCode);
            mReferOrdersTotal.setText(getWrapperForValues.referOrdersTotal);
        }
    }

    /**
     * Holds the reply values as strings, exactly as received; validateValuesOnUI displays three of
     * them.
     */
    public class GetWrapperForValues {
        public String minCartValue, coupon_value, maxCartValue, refersDone, referPoints, referCode, referOrdersTotal;
    }

    /**
     * Posts one referral and hands the server's verdict to validateReferOnUI; it uses the same
     * retry and error rules as GetValues.
     */
    private class Refer extends AsyncTask<SendWrapperForRefer, Integer, ReferFragment.GetWrapperForRefer> {

        private TransparentProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                // Showing progress dialog
                progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Same four-attempt loop as returnValuesData, except that each attempt writes a JSON body
         * with the friend's name and number before reading the status.
         */
        protected String returnReferData(String friendName, String friendNumber) throws Exception {

            String url = "https://shop.example/consumerAPP/send/referFriend/";
            URL endpoint = new URL(url);
            HttpURLConnection con = null;
            String response = null;

            int TOTAL_ATTEMPTS = 4;

            // retries only when the request throws; a non-200 reply returns at once
            for (int i = 0; i < TOTAL_ATTEMPTS; i++) {
                Log.i("REFER", "TRY NO: " + i);
                try {
                    //OPENING CONNECTION
                    con = (HttpURLConnection) endpoint.openConnection();

                    //SETTING PROPERTIES
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestProperty("Cookie", MainActivity.sessionId);
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(4000);
                    con.setReadTimeout(6000);

                    //CREATING JSON DATA
                    JSONObject mRequest = new JSONObject();
                    try {
                        mRequest.put(FRIEND_NAME, friendName);
                        mRequest.put(FRIEND_NUMBER, friendNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Writing to the output stream needs setDoOutput(true) above, and it must
                    // happen before getResponseCode sends the request.
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(mRequest.toString());
                    wr.flush();

                    StringBuilder sb = new StringBuilder();

                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.i("REFER", "EVERYTHING IS OK");
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader((con.getInputStream()), "utf-8"));

                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                        response = sb.toString();
                    } else {
                        System.out.println(con.getResponseMessage());
                        Exception e = new Exception("Response code not 200");
                        exceptions.add(e);
                    }
                } catch (MalformedURLException e) {
                    con.disconnect();
                    continue;
                } catch (IOException e) {
                    con.disconnect();
                    continue;
                } catch (Exception e) {
                    con.disconnect();
                    continue;
                }
                con.disconnect();
                return response;
            }

            con.disconnect();
            Exception e = new Exception("Failed to download after " + TOTAL_ATTEMPTS + " attempts");
            exceptions.add(e);
            throw e;
        }

        @Override
        protected ReferFragment.GetWrapperForRefer doInBackground(ReferFragment.SendWrapperForRefer... params) {

            // Clears errors from earlier runs of either task, because both share this list.
            exceptions = new ArrayList<>();

            String friendNumber = params[0].friendNumber;
            String friendName = params[0].friendName;

            GetWrapperForRefer getWrapperForRefer = new GetWrapperForRefer();

            try {
                String responseBody = returnReferData(friendName, friendNumber);
                JSONObject statusOb = new JSONObject(responseBody);

                // status is read before reason, so a reply without a status key leaves both fields
                // null and records a JSONException.
                Boolean status = statusOb.getBoolean(STATUS);
                String validationMessage = statusOb.getString(VALIDATION_MSG);

                getWrapperForRefer.status = status;
                getWrapperForRefer.validationMsg = validationMessage;

            } catch (IOException e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return getWrapperForRefer;
        }

        @Override
        protected void onPostExecute(ReferFragment.GetWrapperForRefer result) {
            // If the fragment has been detached, the UI work is skipped, since every step below
            // needs the activity.
            if (getActivity() == null) {
                return;
            }

            // Any recorded error, including a non-200 reply, goes to NetworkUtility; the spinner
            // was already closed where the exception was caught.
            if (exceptions.size() != 0) {
                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                networkUtility.handleException();
            } else {
                // dismiss the progress dialog after receiving data from API

                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                validateReferOnUI(result);
            }
        }
    }

    /**
     * A false or null status shows the server's reason in a red toast and keeps the inputs. A true
     * status shows a green confirmation, clears both fields, and runs GetValues again so the
     * figures shown are refreshed.
     */
    private void validateReferOnUI(GetWrapperForRefer getWrapperForRefer) {
        // A null status, which occurs when the reply could not be read, is treated the same as a
        // rejection.
        if (getWrapperForRefer.status == null || getWrapperForRefer.status == false) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getWrapperForRefer.validationMsg);
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } else {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_green, null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getResources().getString(R.string.referred));
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            mFriendNumber.setText("");
            mFriendName.setText("");

            // Fetches the figures again so the counts reflect the referral just made.
            GetValues getValues = new GetValues();
            getValues.execute();
        }
    }

    /**
     * Input for Refer; both fields hold text that was trimmed and checked to be non-empty before
     * the task starts.
     */
    public class SendWrapperForRefer {
        public String friendNumber, friendName;
    }

    /**
     * Refer's result; status stays null unless the reply was parsed, and validationMsg is shown
     * only when status is not true.
     */
    public class GetWrapperForRefer {
        public Boolean status;
        public String validationMsg;
    }

}
