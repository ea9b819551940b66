/*
 * Shows a form for a mobile number, the old password and the new password typed twice, and once
 * every field is non-empty and the user confirms in a dialog, posts them in the background and
 * reads back a JSON status and validation message. The button handler builds a SendWrapper and
 * starts a ChangePassword task. doInBackground fills a GetWrapper and records any IO or JSON
 * failure in the shared exceptions list. onPostExecute then either hands the failure to
 * NetworkUtility or passes the wrapper to validateOnUI. On success the session is logged out,
 * MainActivity's static user fields are reset to guest values and the app goes to the login
 * screen; on refusal the server's message appears in a red toast.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple fragment to display change password UI
 */
public class ChangePasswordFragment extends Fragment{
    /**
     * Form inputs and the submit button, bound in onCreateView and read again when the
     * confirmation dialog's positive button is pressed.
     */
    EditText mMobile;
    EditText mOldPass;
    EditText mNewPass;
    EditText mNewPassAgain;
    Button mChangeBtn;

    //TAGS FOR REQUEST PARAMETERS
    public final static String MOBILE = "userName";
    public final static String OLD_PASS = "oldPassword";
    public final static String NEW_PASS = "newPassword1";
    public final static String NEW_PASS_AGAIN = "newPassword2";
    /**
     * Sent with itself as both name and value, so the body always ends with "IERequest=IERequest".
     */
    public final static String IE_KEY = "IERequest";

    //TAGS FOR JSON
    public final static String STATUS = "status";
    public final static String VALIDATION = "validation";

    /**
     * Shared by the UI thread and the background task: created in onCreateView, replaced at the
     * start of each doInBackground, and treated as a failed request by onPostExecute when it is
     * non-empty.
     */
    List<Exception> exceptions;

    public ChangePasswordFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        // While this form is shown, the navigation drawer is locked closed and the action bar is
        // hidden.
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.hide();
        mMobile = (EditText) rootView.findViewById(R.id.mobileChange);
        mOldPass = (EditText) rootView.findViewById(R.id.oldPassChange);
        mNewPass = (EditText) rootView.findViewById(R.id.newPassChange);
        mNewPassAgain = (EditText) rootView.findViewById(R.id.newPassAgainChange);
        mChangeBtn = (Button) rootView.findViewById(R.id.changePassBtn);
        //Setting Fonts
        mMobile.setTypeface(MainActivity.typeface2);
        mOldPass.setTypeface(MainActivity.typeface2);
        mNewPass.setTypeface(MainActivity.typeface2);
        mNewPassAgain.setTypeface(MainActivity.typeface2);
        mChangeBtn.setTypeface(MainActivity.typeface2);
        exceptions = new ArrayList<>();

        // The mobile field is prefilled only when MainActivity.mobile holds a non-empty value; the
        // user can still edit it.
        if(MainActivity.mobile!= null && !"".equals(MainActivity.mobile)){
            mMobile.setText(MainActivity.mobile);
        }
        mChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field's keyboard is hidden before any dialog is shown.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mOldPass.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mNewPass.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mNewPassAgain.getWindowToken(), 0);
                // Fields are checked in this order: mobile, old password, new password, repeated
                // password. The first empty one shows its own info dialog and stops. These checks
                // use the untrimmed text, so a field holding only spaces passes here but is sent
                // as an empty string after the trim below. Whether the two new passwords match is
                // not checked locally; the server's validation message reports that.
                if(mMobile.getText().toString() != null && !"".equals(mMobile.getText().toString())){
                    if(mOldPass.getText().toString() != null && !"".equals(mOldPass.getText().toString())){
                        if(mNewPass.getText().toString() != null && !"".equals(mNewPass.getText().toString())){
                            if(mNewPassAgain.getText().toString() != null && !"".equals(mNewPassAgain.getText().toString())){
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button starts the request; the field
                                        // values are read at that moment, not when the form was
                                        // first checked.
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                SendWrapper sendWrapper = new SendWrapper();
                                                sendWrapper.mobile = mMobile.getText().toString().trim();
                                                sendWrapper.oldPassword = mOldPass.getText().toString().trim();
                                                sendWrapper.newPassword1 = mNewPass.getText().toString().trim();
                                                sendWrapper.newPassword2 = mNewPassAgain.getText().toString().trim();
                                                ChangePassword changePassword = new ChangePassword();
                                                changePassword.execute(sendWrapper);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                                networkUtility.customChooseDialogue("CONFIRMATION",
                                        getActivity().getResources().getString(R.string.confirm_change),
                                        dialogClickListener);
                            }else{
                                // The info dialogs get a listener that does nothing, so closing
                                // them just leaves the form as it was.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                };
                                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                                networkUtility.customInfoDialogue("REPEAT NEW PASSWORD",
                                        getActivity().getResources().getString(R.string.no_new_pass_again_change),
                                        dialogClickListener);
                            }
                        }else{
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            };
                            NetworkUtility networkUtility = new NetworkUtility(getActivity());
                            networkUtility.customInfoDialogue("NO NEW PASSWORD",
                                    getActivity().getResources().getString(R.string.no_new_pass_change),
                                    dialogClickListener);
                        }
                    }else{
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };
                        NetworkUtility networkUtility = new NetworkUtility(getActivity());
                        networkUtility.customInfoDialogue("NO OLD PASSWORD",
                                getActivity().getResources().getString(R.string.no_old_pass_change),
                                dialogClickListener);
                    }
                }else{
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };
                    NetworkUtility networkUtility = new NetworkUtility(getActivity());
                    networkUtility.customInfoDialogue("NO MOBILE NUMBER",
                            getActivity().getResources().getString(R.string.no_mobile_cancel),
                            dialogClickListener);
                }
            }
        });

        return rootView;
    }

    /**
     * Carries the trimmed form values from the UI thread into doInBackground.
     */
    public class SendWrapper{
        public String mobile;
        public String oldPassword;
        public String newPassword1;
        public String newPassword2;
    }

    /**
     * Stays with both fields null when the request fails, because they are set only after the
     * response has been fully parsed.
     */
    public class GetWrapper{
        public Boolean status;
        public String validationMsg;
    }

    /**
     * A null or false status takes the error branch and shows validationMsg. It is reached only
     * when no exception was recorded, so both fields have been set.
     */
    private void validateOnUI(GetWrapper getWrapper){
        if(getWrapper.status != null && getWrapper.status == true){
            /*START TOAST*/
            // Inflate the Layout
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_green, null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            String message = getResources().getString(R.string.password_changed);
            text.setText(message);
            // Create Custom Toast
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            /*END TOAST */
            MainActivity.session.logoutUser();
            MainActivity.userNameToDisplay = "Guest";
            MainActivity.FRSHCategory = "Guest";
            MainActivity.points = "0";
            MainActivity.mobile = "";
            MainActivity.sessionId = "";
            ((MainActivity) getActivity()).updateDrawerAdapter();
            ((MainActivity) getActivity()).gotoLogin();
        }else{
            /*START TOAST*/
            // Inflate the Layout
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getWrapper.validationMsg);
            // Create Custom Toast
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            /*END TOAST */
        }
    }

    private class ChangePassword extends AsyncTask<SendWrapper, Integer, GetWrapper>{
        private TransparentProgressDialog progressDialog;

        //ON PRETEXECUTE
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled. It is dismissed either in the catch blocks or on the
            // success path of onPostExecute.
            progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            //Intentionally left empty
        }

        @Override
        protected GetWrapper doInBackground(SendWrapper... arg0) {
            // A fresh list, so failures from an earlier run of the task are not counted against
            // this one.
            exceptions = new ArrayList<>();
            String mobile = arg0[0].mobile;
            String oldPass = arg0[0].oldPassword;
            String newPass = arg0[0].newPassword1;
            String newPassAgain = arg0[0].newPassword2;
            GetWrapper getWrapper = new GetWrapper();

            try {
                // A POST with a request body and ten-second connect and read timeouts; a timeout
                // raises an IOException and lands in the first catch.
                URL locationUrl = new URL("https://foodshop.example/shop/user/changePassword/");
                HttpURLConnection connection = (HttpURLConnection) locationUrl.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair(MOBILE, mobile));
                params.add(new BasicNameValuePair(OLD_PASS, oldPass));
                params.add(new BasicNameValuePair(NEW_PASS, newPass));
                params.add(new BasicNameValuePair(NEW_PASS_AGAIN, newPassAgain));
                params.add(new BasicNameValuePair(IE_KEY, IE_KEY));

                // The form body is written and its streams closed before the response is
                // requested.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer =
                        new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                // getInputStream throws IOException when the status is an HTTP error (400 or
                // above), so error responses are handled by the IOException catch rather than
                // parsed.
                connection.getResponseCode();
                InputStream inputstream = connection.getInputStream();

                // The "\\A" delimiter makes the whole stream a single token. An empty body gives
                // "", which makes the JSONObject constructor throw JSONException.
                Scanner s = new Scanner(inputstream).useDelimiter("\\A");
                String result = s.hasNext() ? s.next() : "";
                JSONObject statusOb = new JSONObject(result);
                Boolean status = statusOb.getBoolean(ChangePasswordFragment.STATUS);
                String validationMessage = statusOb.getString(ChangePasswordFragment.VALIDATION);
                getWrapper.status = status;
                getWrapper.validationMsg = validationMessage;
                // The connection is disconnected only on this success path.
                connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                exceptions.add(e);
                if(progressDialog !=null)progressDialog.dismiss();

            }catch (JSONException e){
                e.printStackTrace();
                exceptions.add(e);
                if(progressDialog !=null)progressDialog.dismiss();
            }
            return getWrapper;

        }

        @Override
        protected void onPostExecute(GetWrapper result) {
            // If the fragment is no longer attached to an activity, the method returns without
            // touching any UI.
            if (getActivity() == null) {
                return;
            }
            // The progress dialog was already dismissed in the catch block, so this branch only
            // reports the error through NetworkUtility.
            if(exceptions.size() != 0){
                NetworkUtility networkUtility = new NetworkUtility(getActivity());
                networkUtility.handleException();
            }else {
                super.onPostExecute(result);
                if(progressDialog !=null)progressDialog.dismiss();
                validateOnUI(result);
            }
        }

        /**
         * Joins the pairs as name=value with "&" between them, URL-encoding both sides in UTF-8.
         * The first flag keeps a leading "&" off. For example, pairs (userName, "a b") and
         * (IERequest, IERequest) give "userName=a+b&IERequest=IERequest", since URLEncoder turns a
         * space into "+".
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }


    }
}
