/*
 * Keeps the locally stored location tree in step with the server. onStart runs SendRequest only
 * when a network is connected, and otherwise stops the service. In the background, SendRequest
 * first fetches the server's last location edit time and compares it with the one kept in
 * SessionManager. Only when the server's time is newer does it download the full location list,
 * replace the locations_all and loc_parent_child_mapping tables and save the new timestamp.
 * onPostExecute then stops the service, whatever the outcome.
 */
package com.velvitor.frsh;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorServiceForLocationData extends Service {

    public final static String TAG = MonitorServiceForLocationData.class.getSimpleName();
    public final static String DOMAIN = "http://kitchen-app.example/";

    /**
     * Key of the edit timestamp in the first response; its value must parse as a long for the
     * comparison below.
     */
    public static final String SERVER_TIMESTAMP = "lastTimeLocationEdit";

    /**
     * Keys read from each location object in the full list; child holds an array of child ids or
     * JSON null.
     */
    public static final String LOCATION_ID = "id";
    public static final String LOCATION_NAME = "name";
    public static final String LOCATION_PATH = "path";
    public static final String LOCATION_LEVEL = "level";
    public static final String LOCATION_CATEGORY = "category";
    public static final String LOCATION_CHILDREN = "child";

    public MonitorServiceForLocationData() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("CAME TO ON CREATE SERVICE LOCATIONS","CAME TO ON CREATE SERVICE LOCATIONS");

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i("CAME TO ON START SERVICE LOCATIONS","CAME TO ON START SERVICE LOCATIONS");

        if(isNetworkAvailable())
        {
            SendRequest sendRequest = new SendRequest();
            // No parameters are passed; the task reads everything it needs from SessionManager and
            // the server.
            sendRequest.execute();
        }
        else
        {
            stopSelf();
        }
    }

    private class SendRequest extends AsyncTask<Object,Void,String> {

        @Override
        protected String doInBackground(Object... params) {

            String timeStampFromServer = "";
            SessionManager session = new SessionManager(MonitorServiceForLocationData.this);
            DataBaseHelper mDbHelper = new DataBaseHelper(MonitorServiceForLocationData.this);

            // Detect if time stamp is current or not first
            String timeStamp = session.getLocationTimeStamp().get("location_timestamp");
            // A missing timestamp counts as "0", so on the first run any positive server timestamp
            // triggers a full download.
            if (timeStamp == null || "".equals(timeStamp)) timeStamp = "0";

            try {

                // Plain GET with default timeouts; only a 200 response sets timeStampFromServer.
                String url = DOMAIN + "consumerAPP/get/locationModifiedTimestamp/";
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.connect();

                int responseCode = con.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputstream = con.getInputStream();
                    // read the whole response body at once
                    Scanner scanner = new Scanner(inputstream).useDelimiter("\\A");
                    String s = scanner.hasNext() ? scanner.next() : "";
                    Log.v(TAG, s);

                    JSONObject JsonResponseObject = new JSONObject(s);

                    // If this request fails in any way, timeStampFromServer stays "" and the
                    // download below is skipped.
                    timeStampFromServer = JsonResponseObject.getString(SERVER_TIMESTAMP);

                } else {
                    Log.i(TAG, "unsuccessful request code: " + responseCode);
                }
                Log.i(TAG, "code: " + responseCode);

            } catch (MalformedURLException e) {
                Log.e(TAG, "Exception", e);
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            Log.i("TIME STAMP STORED",timeStamp);
            Log.i("TIME STAMP FROM SERVER",timeStampFromServer);

            // Refreshes only when the server's time is strictly newer: a stored 1000 against a
            // server 1200 downloads, while equal values skip the work.
            if(!"".equals(timeStampFromServer) && Long.parseLong(timeStamp) < Long.parseLong(timeStampFromServer))
            {
                Log.i("DOING LONG WORK",timeStampFromServer);

                // Rows are buffered in memory first, so the tables are only touched once the whole
                // response has parsed.
                ArrayList<String[]> allRowsLocationsAll = new ArrayList<String[]>();
                ArrayList<String[]> allRowsMapping = new ArrayList<String[]>();

                try {
                    String url = DOMAIN + "location/get/json/";
                    URL obj = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                    con.connect();

                    int responseCode = con.getResponseCode();

                    if (responseCode == 200) {

                        InputStream inputstream = con.getInputStream();
                        Scanner scanner = new Scanner(inputstream).useDelimiter("\\A");
                        String s = scanner.hasNext() ? scanner.next() : "";
                        Log.v(TAG, s);

                        JSONArray JsonResponseArray = new JSONArray(s);

                        for(int locationIndex =0;locationIndex < JsonResponseArray.length();locationIndex++) {

                            JSONObject thisObj = JsonResponseArray.getJSONObject(locationIndex);

                            String locId = thisObj.getString(LOCATION_ID);
                            String locName = thisObj.getString(LOCATION_NAME);
                            String locPath = thisObj.getString(LOCATION_PATH);
                            String locLevel = thisObj.getString(LOCATION_LEVEL);
                            String locCategory = thisObj.getString(LOCATION_CATEGORY);

                            // Column order here is id, name, path, level, category.
                            String[] thisRowArray = {locId,locName,locPath,locLevel,locCategory};
                            allRowsLocationsAll.add(thisRowArray);

                            // Children Handle found in JSON
                            if (thisObj.get(LOCATION_CHILDREN) != JSONObject.NULL) {

                                JSONArray children = thisObj.getJSONArray(LOCATION_CHILDREN);

                                for (int j = 0; j < children.length(); j++) {
                                    // One mapping row per child: location "7" with children "8"
                                    // and "9" yields ["7","8"] and ["7","9"].
                                    String[] thisRowArrayChildren = {locId, children.getString(j)};
                                    allRowsMapping.add(thisRowArrayChildren);
                                }

                            }

                        }

                        //DB operations for replacing old data with new data
                        mDbHelper.deleteRow("locations_all",null,null);
                        // Both tables are cleared before the bulk insert, so rows dropped on the
                        // server disappear locally too.
                        mDbHelper.deleteRow("loc_parent_child_mapping",null,null);
                        mDbHelper.insertBulkLocationsData(allRowsLocationsAll,allRowsMapping);
                        // The timestamp is saved only after the insert, so if anything above
                        // throws, the old timestamp remains and the next run tries again.
                        session.createLocationTimeStamp(timeStampFromServer);
                        // For comparing time stamp

                    } else {
                        Log.i(TAG, "unsuccessful request code: " + responseCode);
                    }
                    Log.i(TAG, "code: " + responseCode);

                } catch (MalformedURLException e) {
                    Log.e(TAG, "Exception", e);
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }
            return timeStampFromServer;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Stops the service whether or not the data was refreshed.
            MonitorServiceForLocationData.this.stopSelf();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        return isAvailable;
    }


}
