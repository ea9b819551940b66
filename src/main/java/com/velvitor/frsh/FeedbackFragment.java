package com.velvitor.frsh;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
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
import android.widget.RatingBar;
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

/**
 * Screen that posts a mobile number, free text and a star rating to the feedback endpoint. A send
 * needs a non-empty mobile number plus either text or a rating of at least one star.
 */
public class FeedbackFragment extends Fragment
{
    Button feedbackBtn;
    EditText mFeedbackText, mMobile;
    RatingBar ratingBar;
    TextView fixedText, fixedText2;
    /**
     * Errors from the last send. onPostExecute shows the server result only when this list is
     * empty; any entry sends it to the generic network handler instead.
     */
    List<Exception> exceptions;
    /**
     * Keys of the request body (feedbackMsg, rating, feedbackNum) and of the response object
     * (status, validation). Text "Late" with 4 stars sends
     * {"feedbackMsg":"Late","feedbackNum":<mobile>,"rating":4}.
     */
    public static final String FEEDBACK_MESSAGE = "feedbackMsg";
    public static final String RATING = "rating";
    public static final String FEEDBACK_NUM = "feedbackNum";
    public static final String STATUS = "status";
    public static final String VALIDATION = "validation";
    public FeedbackFragment()
    {
    // Empty constructor required for fragment subclasses
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);/*Locks drawer*/
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.hide();
        fixedText = (TextView)rootView.findViewById(R.id.feedbackFixedTextView);
        fixedText2 = (TextView)rootView.findViewById(R.id.textView7);
        ratingBar = (RatingBar)rootView.findViewById(R.id.ratingBar);
        mFeedbackText = (EditText)rootView.findViewById(R.id.feedbackText);
        mMobile = (EditText)rootView.findViewById(R.id.mobileFeedback);
        feedbackBtn = (Button)rootView.findViewById(R.id.feedbackBtn);
        fixedText.setTypeface(MainActivity.typeface2);
        fixedText2.setTypeface(MainActivity.typeface2);
        mFeedbackText.setTypeface(MainActivity.typeface2);
        mMobile.setTypeface(MainActivity.typeface2);
        feedbackBtn.setTypeface(MainActivity.typeface2);
        // This list is reset each time the view is created, so errors from an earlier view do not
        // block the next send.
        exceptions = new ArrayList<Exception>();

        /*If my mobile number is not null, pre-fill it at the Mobile Number Edittext*/
        if (MainActivity.mobile!=null && !"".equals(MainActivity.mobile))
        {
            mMobile.setText(MainActivity.mobile);
        }
        feedbackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This is used to hide the keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mFeedbackText.getWindowToken(), 0);
                // This is used to hide the keyboard
                imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
                // The cast truncates half stars: 3.5 becomes 3, and 0.5 becomes 0, which counts as
                // no rating.
                int mRating = (int) ratingBar.getRating();
                // Emptiness is tested after trimming, so a value of only spaces is refused here.
                if (mMobile.getText().toString()!=null && !"".equals(mMobile.getText().toString().trim()))
                {
                    // Text alone, a rating alone, or both are enough. With neither, the user is
                    // asked for a rating and nothing is sent.
                    if ((mFeedbackText.getText().toString()!=null && !"".equals(mFeedbackText.getText().toString())) || mRating!=0)
                    {
                        SendWrapper sendWrapper = new SendWrapper();
                        sendWrapper.mobile = mMobile.getText().toString().trim();
                        sendWrapper.text = mFeedbackText.getText().toString().trim();
                        sendWrapper.rating = mRating;
                        GiveFeedback giveFeedback = new GiveFeedback();
                        // Each tap that passes the checks starts a separate request.
                        giveFeedback.execute(sendWrapper);
                    }
                    else
                    {
                        NetworkUtility networkUtility;
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing
                            }
                        };
                        networkUtility = new NetworkUtility(getActivity());
                        networkUtility.customInfoDialogue("RATING REQUIRED",getActivity().getResources().getString(R.string.no_values_feedback),dialogClickListener);
                    }
                }
                else
                {
                    NetworkUtility networkUtility;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    };
                    networkUtility = new NetworkUtility(getActivity());
                    networkUtility.customInfoDialogue("MOBILE NUMBER REQUIRED",getActivity().getResources().getString(R.string.no_number_feedback),dialogClickListener);

                }
            }
        });

        // In the rating bar's layer list, layer 2 is the filled-star progress layer. Only selected
        // stars turn yellow, and the background layers keep their colour.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();

        stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        return rootView;
    }
    /*Pass the downloaded data here so that its validation can be processed on the UI Thread*/
    private void validateOnUI(GetWrapper getWrapper)
    {
        /*If feedback is successfully sent to the server*/
        if (getWrapper.status!=null && getWrapper.status)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_green,null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getResources().getString(R.string.feedback_sent));
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            // The toast is shown before navigating, so it stays visible over the home page.
            toast.show();
            //IF FEEDBACK IS SUCCESSFULLY SENT
            ((MainActivity)getActivity()).gotoHome(); //Return to the home page
        }
        /*Else if, feedback is NOT successfully sent to the server, informing the REASON to the user*/
        else
        {
            // This branch covers both status false and a status that was never set. The server's
            // validation text is shown in a long toast.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_red,null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getWrapper.validationMessage);
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }
    /**
     * Sends one feedback request. A progress dialog goes up first, the network call and JSON
     * parsing run in doInBackground, and the outcome is shown in onPostExecute.
     */
    private class GiveFeedback extends AsyncTask<SendWrapper, Integer, GetWrapper>
    {
        /*TRANSPARENT PROGRESS DIALOG*/
        private TransparentProgressDialog progressDialog;
        //Before executing
        protected void onPreExecute()
        {
            progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
            //Not cancelable, so it does not disappear on back press or touching outside
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        protected void onProgressUpdate(Integer... progress){}

        /*This posts the feedback to the server and returns the response body as a string*/
        protected String returnFeedbackData(String mobile, String text, int rating) throws Exception
        {
            String url = "https://shop.example/feedback/add/";

            Exception e = null;
            URL urlObject = new URL(url);
            HttpURLConnection conn = null;
            // There are up to two attempts, but only a thrown exception leads to the second. A
            // non-200 response records an error and returns null at once.
            int tryNo = 0;
            /*TRY 2 TIME IN CASE OF ANY EXCEPTION OCCURS DURING FETCHING RESPONSE*/
            while (tryNo<2)
            {
                Log.i("FEEDBACK","TRY NO: "+tryNo);
                try {
                    conn = (HttpURLConnection) urlObject.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    //Session of the login
                    conn.setRequestProperty("Cookie", MainActivity.sessionId);
                    conn.setRequestMethod("POST");
                    // Each attempt may wait up to 4 s to connect and 6 s per blocking read, so two
                    // failed attempts take roughly 20 s or more.
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(6000);
                    JSONObject mRequest = new JSONObject();
                    // The keys are non-null constants and the values are a String and an int, so
                    // put does not throw here. The catch only satisfies the checked exception.
                    try {
                        mRequest.put(FEEDBACK_MESSAGE, text);
                        mRequest.put(FEEDBACK_NUM, mobile);
                        mRequest.put(RATING,rating);
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(mRequest.toString());
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    // getResponseCode completes the request and blocks for the status line. A
                    // timeout or dropped connection throws IOException and leads to the retry.
                    int HttpResult = conn.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK)
                    {
                        Log.i("FEEDBACK","EVERYTHING IS OK");
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null)
                        {
                            // readLine strips line endings, so each line gets "\n" back. The body
                            // therefore always ends with a newline, which the JSON parser skips.
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                        String data = sb.toString();
                        conn.disconnect();
                        return data;
                    }
                    else
                    {
                        System.out.println(conn.getResponseMessage());
                        e = new Exception("Response code not 200");
                        exceptions.add(e);
                    }
                }
                /*SEVER RETURNED AN INVALID URL see the android docs to know what exactly this exception is*/
                catch (MalformedURLException malformedURL)
                {
                    conn.disconnect();
                    tryNo++;
                    continue;
                }
                /*Includes- a) TCP packets have not reached to the device/PC (something went wrong with the device)
                        b) No internet connection*/
                catch (IOException ioe)
                {
                    conn.disconnect();
                    tryNo++;
                    continue;
                }
                /*Request could not be classified: all other exceptions: :) Happy debugging*/
                catch (Exception hyeError)
                {
                    conn.disconnect();
                    tryNo++;
                    continue;
                }
                //Response code was not 200: no response body
                conn.disconnect();
                return null;
            }
            //EXCEPTION CAN NOT CONTINUE
            conn.disconnect();
            // Reached only after both attempts threw. The error is recorded here and rethrown, so
            // doInBackground records it a second time.
            e = new Exception("Failed to download after 2 attempts");
            exceptions.add(e);
            throw e;
        }
        /*Sends the feedback to the server, processes the response and
        * puts the status and validation message on to the 'getWrapper' Object which is
        * returned back to the UI Thread*/
        protected GetWrapper doInBackground(SendWrapper... params)
        {
            // Cleared at the start of each run so only this request's errors decide the outcome.
            exceptions = new ArrayList<Exception>();
            String mobile = params[0].mobile;
            String text = params[0].text;
            int rating = params[0].rating;
            GetWrapper getWrapper = new GetWrapper();
            String responseBody = null;
            try
            {
                responseBody = returnFeedbackData(mobile, text, rating);
                // The body must be a JSON array whose first element holds the result, e.g.
                // [{"status":true,"validation":"..."}]. An empty array or a missing key throws
                // JSONException.
                JSONArray jMainObject = new JSONArray(responseBody);
                JSONObject jObject = jMainObject.getJSONObject(0);
                Boolean status = jObject.getBoolean(STATUS);
                String validationMessage = jObject.getString(VALIDATION);
                // Both fields are set together, only after both were read. On any exception both
                // stay null.
                getWrapper.status = status;
                getWrapper.validationMessage = validationMessage;
            }
            /*Again, all exceptions occurred during the downloads are caught here
            * but as you must have noticed, there are no 'do-accordingly' steps to
            * everyone of this exception type, except- printing it and giving a message
            * to the user that there was some problem*/
            /*SAD ERROR- Failure in getting the response*/
            catch (IOException e) {
                e.printStackTrace();
                // Every failure path adds to exceptions, which is what onPostExecute checks. The
                // returned wrapper is then not shown.
                exceptions.add(e);
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
            }
            /*Something went wrong in processing the downloaded data
            * as well as no data is returned by the server*/
            catch (JSONException e)
            {
                e.printStackTrace();
                exceptions.add(e);
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
            }
            /*Request could not be classified: all other exceptions: :)
                * Again, happy debugging, with the same message to be returned*/
            catch (Exception e)
            {
                e.printStackTrace();
                exceptions.add(e);
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
            }
            return getWrapper;
        }
        protected void onPostExecute(GetWrapper result)
        {
            if (getActivity() == null)
            {
                return;
            }
            /*In case of no exceptions, it is validated on the UI thread
            * Show a toast of success and redirect to the home page*/
            if (exceptions.size()==0)
            {
                super.onPostExecute(result);
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
                // This only runs with a wrapper from a parsed response, since any network or parse
                // failure would have added to exceptions.
                validateOnUI(result);
            }
            /*If the are any exceptions the show NO CONNECTION dialog
            * all exceptions must have been caught so no need to check for results*/
            else
            {
                // Any recorded failure ends here, including a non-200 response.
                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                networkUtility.handleException();
            }
        }
    }
    /**
     * Input to GiveFeedback: the trimmed mobile and text, plus the truncated star count.
     */
    public class SendWrapper
    {
        public String mobile;
        public String text;
        int rating;
    }
    /**
     * The parsed result. A null status means the response was never parsed.
     */
    public class GetWrapper
    {
        public Boolean status;
        public String validationMessage;
    }
}
