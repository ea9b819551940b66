/*
 * Fetches alarm messages from the server, stores the ones not seen before and schedules local
 * alarms for them. onStart reads the session cookie and the notification preference and, when
 * online and notifications are allowed, runs SendRequest; otherwise it stops at once. SendRequest
 * downloads the JSON list on a background thread, drops entries whose epoch already sits in the
 * my_notifications table, inserts the new ones and downloads their images. onPostExecute then
 * hands the new entries to AlarmService, advances the stored alarm counter by the number scheduled
 * and stops the service.
 */
package com.velvitor.frsh;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorService extends Service {

    /**
     * Prefix for the relative image paths that arrive in the message JSON; see
     * createBitmapFromURL.
     */
    public final static String DOMAIN = "http://kitchen-app.example/";

    /**
     * Keys read from each object of the message JSON array.
     */
    public static final String TITLE = "Title";
    public static final String DESCRIPTION = "Message";
    public static final String START_EPOCH_MILLI = "Time";
    public static final String SERVER_TIME = "ServerTime";
    public static final String IMAGE_URL = "Image";

    public MonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is rejected.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CAME TO CREATE SERVICE", "CAME TO CREATE SERVICE");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i("CAME START SERVICE", "CAME TO START SERVICE");

        // Stays null when no user is logged in, and is passed on to the request as is.
        String sessionId = null;
        SessionManager session;
        session = new SessionManager(MonitorService.this);
        if (session.checkLogin()) {

            HashMap<String, String> user = session.getUserDetails();
            sessionId = user.get("sessionId");

        }

        SendWrapper sendWrapper = new SendWrapper();
        sendWrapper.sessionId = sessionId;

        if (isNetworkAvailable()) {

            // A missing preference counts as enabled, so only a stored value other than "true"
            // turns the fetch off and stops the service.
            HashMap<String, String> notificationPrefs = session.getNotificationPref();
            String yesOrNo = notificationPrefs.get("notifications_pref");
            if (yesOrNo == null || "true".equals(yesOrNo)) {
                SendRequest sendRequest = new SendRequest();
                sendRequest.execute(sendWrapper);
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Input for SendRequest: the session cookie value, or null.
     */
    private class SendWrapper {
        String sessionId;
    }

    /**
     * Result of SendRequest: parallel lists in which position i of each list belongs to the same
     * new message, including imageBitmap, which holds null where no image could be loaded.
     */
    private class GetWrapper {
        ArrayList<String> title;
        ArrayList<String> description;
        ArrayList<Long> startEpoch;
        ArrayList<Long> currentServerTime;
        ArrayList<String> imageURL;
        ArrayList<Bitmap> imageBitmap;
    }

    private class SendRequest extends AsyncTask<SendWrapper, Void, GetWrapper> {

        List<Exception> exceptions;

        @Override
        protected GetWrapper doInBackground(SendWrapper... params) {

            Log.i("CAME TO ASYNC SERVICE", "CAME");

            GetWrapper getWrapper = new GetWrapper();

            ArrayList<String> title = new ArrayList<>();
            ArrayList<String> description = new ArrayList<>();
            ArrayList<Long> startEpoch = new ArrayList<>();

            ArrayList<Long> currentServerTime = new ArrayList<>();
            ArrayList<String> imageURL = new ArrayList<>();

            ArrayList<String> fTitle = new ArrayList<>();
            ArrayList<String> fDescription = new ArrayList<>();
            ArrayList<Long> fStartEpoch = new ArrayList<>();
            ArrayList<Long> fCurrentServerTime = new ArrayList<>();
            ArrayList<String> fImageURL = new ArrayList<>();

            HttpURLConnection connection = null;

            try
            {
                exceptions = new ArrayList<>();
                String url = "https://kitchen-app.example/consumerAPP/send/alarm/message/";
                URL obj = new URL(url);
                connection = (HttpURLConnection) obj.openConnection();

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // The Cookie header carries the session id read from SessionManager in onStart.
                connection.setRequestProperty("Cookie", params[0].sessionId);

                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Gives up after 6 seconds connecting or 10 seconds waiting for data; a timeout
                // surfaces as an IOException below.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(10000);

                connection.connect();

                StringBuilder sb = new StringBuilder();

                int responseCode = connection.getResponseCode();

                // Any other status leaves the lists empty, so nothing is stored or scheduled.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputstream = connection.getInputStream();

                    // read the whole response body at once
                    Scanner scanner = new Scanner(inputstream).useDelimiter("\\A");
                    // An empty body becomes "", which the JSONArray constructor rejects, so the
                    // generic catch is reached with no messages collected.
                    String s = scanner.hasNext() ? scanner.next() : "";
                    Log.i("CAME TO ASYNC SERVICE",s);

                    JSONArray JsonResponseArray = new JSONArray(s);

                    for(int responseIndex =0;responseIndex < JsonResponseArray.length();responseIndex++) {

                        JSONObject thisObj = JsonResponseArray.getJSONObject(responseIndex);

                        // Entries with an empty title are skipped. A key missing from an entry
                        // throws a JSONException, which ends the loop in the catch below while
                        // keeping the entries already added.
                        if(!(thisObj.get(TITLE) == null) && !("".equals(thisObj.getString(TITLE)))) {

                            title.add(thisObj.getString(TITLE));
                            description.add(thisObj.getString(DESCRIPTION));
                            startEpoch.add(thisObj.getLong(START_EPOCH_MILLI));
                            currentServerTime.add(thisObj.getLong(SERVER_TIME));
                            imageURL.add(thisObj.getString(IMAGE_URL));

                        }
                    }
                } else {
                    Exception e = new Exception("Response code not 200");
                    exceptions.add(e);
                }
                connection.disconnect();
            }
            catch (MalformedURLException e)
            {
                Log.i("MalformedURLException", "", e);
                connection.disconnect();
            }
            catch (IOException e)
            {
                Log.i("IOException", "", e);
                connection.disconnect();
            }
            catch (Exception e)
            {
                Log.i("Exception", "", e);
                connection.disconnect();
            }

            // Runs even after a failed fetch; with no entries the loop does nothing and empty
            // lists are returned.
            DataBaseHelper mDbHelper = new DataBaseHelper(MonitorService.this);
            // store only notifications whose epoch is not yet in the DB
            for (int notificationIndex=0;notificationIndex<startEpoch.size();++notificationIndex) {

                String columnName = null;
                String selection = null;
                String[] selectionArgs = null;
                columnName = "this_is_old";
                selection = "select '1' as this_is_old from my_notifications where epoch = ? ;";
                selectionArgs = new String[] {Long.toString(startEpoch.get(notificationIndex))};
                String[] isThere =  mDbHelper.getRawStringArray(selection,columnName,selectionArgs);

                // The query yields '1' for an epoch already stored; a null result or a first value
                // of "0" is treated as a new message. Example: epochs 100 and 200 arrive and 100
                // is already in the table, so only 200 is inserted and passed on.
                if(isThere == null || "0".equals(isThere[0]))
                {
                    String[] myNotificationsColumns = {
                            "notification_title",
                            "notification_desc",
                            "epoch",
                            "status"};
                    // Stored with status "0"; title, description and epoch are written, while the
                    // server time and image URL are not.
                    String[] myNotificationsRow = {
                            title.get(notificationIndex),
                            description.get(notificationIndex),
                            Long.toString(startEpoch.get(notificationIndex)),
                            "0"};
                    ArrayList<String[]> allMyNotificationsRows = new ArrayList<>();
                    allMyNotificationsRows.add(0,myNotificationsRow);
                    mDbHelper.putRows("my_notifications",myNotificationsColumns,allMyNotificationsRows);

                    // The f-lists collect only the new messages, in server order, so their
                    // positions stay aligned with each other.
                    fTitle.add(title.get(notificationIndex));
                    fDescription.add(description.get(notificationIndex));
                    fStartEpoch.add(startEpoch.get(notificationIndex));
                    fCurrentServerTime.add(currentServerTime.get(notificationIndex));
                    fImageURL.add(imageURL.get(notificationIndex));

                }
            }

            getWrapper.title = fTitle;
            getWrapper.description = fDescription;
            getWrapper.startEpoch = fStartEpoch;
            getWrapper.currentServerTime = fCurrentServerTime;
            getWrapper.imageURL = fImageURL;
            // Image downloads happen here, still on the background thread, one per new message.
            getWrapper.imageBitmap = createBitmapFromURL(fImageURL);

            return getWrapper;
        }

        /**
         * Downloads each image path and returns a list of the same length as the input, one entry
         * per path: the decoded bitmap, or null when the path is empty, the status is not 200,
         * decoding fails or an exception is raised. That one-to-one shape lets onPostExecute pair
         * bitmaps with titles by index.
         */
        private ArrayList<Bitmap> createBitmapFromURL(ArrayList<String> fImageURL) {

            ArrayList<Bitmap> bitMaps = new ArrayList<>();

            for(int i = 0;i<fImageURL.size();++i) {
                if (!(fImageURL.get(i).equals(null)) && !(fImageURL.get(i).isEmpty())) {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(DOMAIN + fImageURL.get(i));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(10000);
                        connection.setRequestMethod("GET");
                        connection.connect();

                        int responseCode = connection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream input = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, and that null
                            // is added just like a bitmap.
                            Bitmap myBitmap = BitmapFactory.decodeStream(input);
                            bitMaps.add(myBitmap);
                            if(myBitmap != null) {
                                Log.i("BITMAP",myBitmap.toString());
                            }
                            else
                            {
                                Log.i("BITMAP","BITMAP IS NULL");
                            }
                            connection.disconnect();
                        }
                        else
                        {
                            bitMaps.add(null);
                            connection.disconnect();
                            Log.i("ImageURLConnection", "Response Code not 200");
                        }
                    } catch (MalformedURLException e) {
                        Log.i("MalformedURLException", "", e);
                        bitMaps.add(null);
                        connection.disconnect();
                    } catch (IOException e) {
                        Log.i("IOException", "", e);
                        bitMaps.add(null);
                        connection.disconnect();
                    } catch (Exception e) {
                        Log.i("Exception", "", e);
                        bitMaps.add(null);
                        connection.disconnect();
                    }
                }
                else
                {
                    Log.i("ImageUrlList", "Empty URL");
                    bitMaps.add(null);
                }
            }
            return bitMaps;
        }

        @Override
        protected void onPostExecute(GetWrapper result) {
            super.onPostExecute(result);

            SessionManager sessionManager = new SessionManager(MonitorService.this);
            // alarm_counter_server is a running count of server alarms already scheduled; it is
            // created as "0" the first time.
            String count_server = sessionManager.getAlarmDetailsServer().get("alarm_counter_server");

            if(count_server == null || "".equals(count_server))
            {
                sessionManager.createServerAlarm("0");
                count_server = "0";
            }

            Log.i("MonitorService","SERVICE SETTING ALARM");
            AlarmService alarmService = new AlarmService(MonitorService.this);
            if(result.title.size()!=0) {
                // The current counter is passed as the starting number for this batch.
                alarmService.startServerAlarm(result.title, result.description, result.startEpoch, Integer.parseInt(count_server), result.imageURL,result.imageBitmap);
                // Advances the counter by the batch size: a stored "5" with three new messages
                // becomes "8", so the next batch starts after these.
                sessionManager.createServerAlarm(Integer.toString(Integer.parseInt(count_server) + result.startEpoch.size()));
            }

            MonitorService.this.stopSelf();

        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * counts as offline.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        return isAvailable;
    }
}
