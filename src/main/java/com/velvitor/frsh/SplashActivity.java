/*
 * Shows an animated splash screen while a background task reads saved delivery locations from the
 * local database, posts the current one to the server's initial-data endpoint, parses the JSON
 * reply and hands the results to MainActivity. onCreate starts the letter animation, loads the
 * session id from SessionManager and, only when a network is active, runs DataBaseHandler; retry
 * runs a fresh task. doInBackground fills a Wrapper and records every failure in the shared
 * exceptions list, which onPostExecute checks to choose between retry handling and launching
 * MainActivity. Static fields such as sessionId and mDbHelper are shared between the UI thread and
 * the background task.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ActionBarActivity {

    public final static String DOMAIN = "http://foodservice.example/";
    public static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Milliseconds onPostExecute waits after a successful load before starting MainActivity and
     * finishing, so the splash stays two more seconds after the data arrives.
     */
    public static final int MAIN_THREAD_DELAY = 2000;


    /**
     * Opened at the start of doInBackground and closed in its finally block, so it is only usable
     * while a task run is in progress.
     */
    public static DataBaseHelper mDbHelper;
    /**
     * Receives the Wrapper's foodDetails list in onPostExecute, and only on the success path.
     */
    public static ArrayList<FoodItemDetails> globalChecker;

    /**
     * Copied from the launching intent's "fromServer" extra and passed on unchanged to
     * MainActivity.
     */
    public static String fromServer;
    /**
     * Set to true only when onCreate finds an active network and starts the task; retry leaves it
     * as it is.
     */
    public static Boolean started;
    /**
     * Reset to null on each onCreate and filled from SessionManager when logged in. It is sent as
     * the Cookie header value and cleared by the task when the server reports the session as
     * wrong.
     */
    public static String sessionId;


    //IMAGE VIEWS
    ImageView letterF;
    /**
     * These three and letterF start invisible and are revealed one by one by the repeating
     * runnable in onCreate, while backIm gets a single drop animation.
     */
    ImageView letterR;
    ImageView letterS;
    ImageView letterH;
    ImageView backIm;

    public final String APP_VERSION = GlobalConstants.APP_VERSION;


    /**
     * Keys read from the initial-data JSON reply or written into its request body; each must match
     * the server's field name exactly, or the get call that uses it throws JSONException.
     */
    public final String FRSH_FRATERNITY_DESIGNATION = "category";
    public final String FRSH_POINTS = "loyaltyPoints";
    public final String STATUS = "status";
    public final String DATE = "date";
    public final String HOLIDAY = "holiday";
    public final String CURRENT_LOC = "currentLoc";
    public final String TIME_SLOTS = "timeSlots";
    public final String TIME = "time";
    public final String CUST_CARE_NUMBER = "custCareNumber";
    public final String POINTS_BLOCK_SIZE = "pointsBlockSize";
    public final String SHARE_TEXT = "shareText";
    /**
     * Defaults for a user with no valid login: points start as "0" and the category as "Guest".
     * FRSHER is only an interim value that the reply overwrites.
     */
    public final String ZERO = "0";
    public final String GUEST = "Guest";
    public final String FRSHER = "FRSHer";


    //MAIN JSON OBJECT STARTS
    public final String DATE_INFORMATION = "dateInformation";//array
    public final String UTILITIES_INFORMATION = "utilitiesInformation";//array
    public final String ITEM_CATEGORY_INFORMATION = "itemCategoryInformation";//array
    public final String FOOD_ITEMS_INFORMATION = "foodItemsInformation";//array
    public final String LOGGED_IN_INFORMATION = "loggedInInformation";//object
    public final String TIME_SLOTS_INFORMATION = "timeSlotsInformation";
    public final String WHATS_NEW_INFORMATION = "whatsNewInformation";
    //MAIN JSON OBJECT ENDS
    //IMAGE OBJECT START
    public final String IMAGE_NAME = "name";
    public final String IMAGE_URL = "imagePath";
    //IMAGE OBJECT END
    //Utilities Information Starts
    public final String EXPRESS_MINIMUM = "minimumAmountExpress";
    public final String EXPRESS_ON = "expressOn";
    public final String EXPRESS_TIME = "expressTime";
    //Utilities Information Ends
    //Location related
    public final String IS_THIS_LOCATION_DELETED = "isThisLocationDeleted";
    public final String DELETED_LOCATION_INFO = "deletedLocationInfo";//contains only isThisLocationDeleted boolean
    public final String LOCATION_INFORMATION = "locationInformation";
    public final String CITY_NAME = "cityName";
    public final String CURRENT_CITY = "currentCity";

    /**
     * Keys of the setLocationInformation object; when its status is true, the id, path, city and
     * kitchens it holds replace the location that was read locally.
     */
    public final String SET_LOCATION_INFORMATION = "setLocationInformation";
    public final String SET_LOCATION_STATUS = "setLocationStatus";
    public final String SET_LOCATION_ID = "setLocationId";
    public final String SET_LOCATION_PATH = "setLocationPath";
    public final String SET_LOCATION_KITCHEN = "setLocationKitchen";
    public final String SET_LOCATION_CITY = "setLocationCity";

    public final String SET_LOCATION_LAT = "setLocationLat";
    public final String SET_LOCATION_LONG = "setLocationLong";
    public final String SET_LOCATION_EXPRESS_MIN = "minimumExpress";
    public final String SET_LOCATION_GENERAL_MIN = "minimumForThisLoc";

    //Logged in information Starts
    public final String SHOW_FEEDBACK_POPUP_DETAILS = "showFeedbackPopupDetails";
    public final String SHOW_FEEDBACK_POPUP = "showFeedbackPopup";
    public final String LAST_ORDER_ITEMS = "lastOrderItems";
    //Logged in information ends

    public final String IS_SESSION_ID_WRONG = "isSessionIdWrong";
    /**
     * Created fresh at the start of each doInBackground run and read again in onPostExecute, so a
     * non-empty list decides between retry handling and opening MainActivity.
     */
    List<Exception> exceptions;
    /**
     * Created in onCreate before the task starts; the task calls logoutUser on it from the
     * background thread.
     */
    SessionManager session;


    /**
     * Order matters: the views are found and hidden before the runnable is posted, and sessionId
     * is loaded before the task starts, because the request sends it as a cookie.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("", "SPLASH ON CREATE");

        setContentView(R.layout.activity_splash);


        getSupportActionBar().hide();

        Intent mIntent = getIntent();
        fromServer = mIntent.getStringExtra("fromServer");

        //initialize images
        letterF = (ImageView) findViewById(R.id.f);
        letterR = (ImageView) findViewById(R.id.r);
        letterS = (ImageView) findViewById(R.id.s);
        letterH = (ImageView) findViewById(R.id.h);
        backIm = (ImageView) findViewById(R.id.imageView25);
        // Hidden so the repeating runnable can reveal each letter with a fade-in instead of
        // showing all four at once.
        letterF.setVisibility(View.INVISIBLE);
        letterR.setVisibility(View.INVISIBLE);
        letterS.setVisibility(View.INVISIBLE);
        letterH.setVisibility(View.INVISIBLE);

        // Drops the background image over five seconds, running alongside the letter fades.
        YoYo.with(Techniques.DropOut)
                .duration(5000)
                .playOn(backIm);


        // Created on the main thread, so the runnable it posts touches the views on the UI thread.
        final Handler handler = new Handler();
        //fade in the letters one after another, repeating every 500 ms
        final Runnable counterTask = new Runnable() {

            // Which letter to show next: 0 is F, 1 R, 2 S, 3 H. After H it wraps to 0, so with a
            // 500 ms step each letter fades in again every 2000 ms until the activity finishes.
            int counter = 0;

            @Override
            public void run() {
                // Ends the loop: once the activity is finishing, the runnable returns without
                // reposting itself, so nothing more is queued.
                if (isFinishing()) {
                    return;
                }
                // Reposts itself before animating, so the next step is always queued while the
                // activity is alive.
                handler.postDelayed(this, 500);

                if (counter == 0) {

                    letterF.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInLeft)
                            .duration(1000)
                            .playOn(letterF);
                } else if (counter == 1) {
                    letterR.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInLeft)
                            .duration(1000)
                            .playOn(letterR);
                } else if (counter == 2) {
                    letterS.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInLeft)
                            .duration(1000)
                            .playOn(letterS);
                } else if (counter == 3) {
                    letterH.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInLeft)
                            .duration(1000)
                            .playOn(letterH);
                }


                // Trace: with counter at 3 this tick showed H, so it resets to 0 and the next tick
                // fades F in again.
                if (counter < 3) {
                    counter++;
                } else {
                    counter = 0;
                }

            }


        };


        // The first tick runs 500 ms after onCreate, so F appears half a second in.
        handler.postDelayed(counterTask, 500);


        // User Session Manager
        session = new SessionManager(this);
        // Cleared first so a value left from an earlier instance is not reused when the session
        // manager reports no login.
        sessionId = null;
        if (session.checkLogin()) {
            Log.i(TAG, "we are logged in according to session manager");

            HashMap<String, String> user = session.getUserDetails();
            sessionId = user.get("sessionId");


        }


        // Without a network the task never starts, so the splash stays on screen with only the
        // animation and the toast.
        if (isNetworkAvailable()) {

            Log.i(TAG, "Network there");
            started = true;
            DataBaseHandler dataBaseHandler = new DataBaseHandler();
            dataBaseHandler.execute();


        } else {
            //show toast that you are not connected to the internet
            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
            Log.i(TAG, "Network not there!!");

        }


    }

    /**
     * Builds a new task because an AsyncTask instance can run only once; doInBackground resets the
     * exceptions list, so errors from the previous run are not counted again.
     */
    public void retry() {
        DataBaseHandler dataBaseHandler = new DataBaseHandler();
        dataBaseHandler.execute();
    }


    //method to check whether network is there or not
    private boolean isNetworkAvailable() {
        // Returns false when getActiveNetworkInfo gives null because there is no active network;
        // otherwise returns whether that network is connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean connected = false;
        if (activeNetworkInfo != null) {
            connected = activeNetworkInfo.isConnected();
        }
        return connected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Carries what doInBackground parsed to onPostExecute on the UI thread; fields that parsing
     * did not reach stay null, apart from the lists and arrays created up front.
     */
    public class Wrapper {
        public String[] dates;
        public ArrayList<FoodItemDetails> foodDetails;
        public String myPathId;
        public String myPath;
        public ArrayList<Kitchen> myKitchens;
        public String myCity;
        public String extraLoc;
        public String[] isHoliday;
        public String serverTime;
        public String points;
        public String FRSHCategory;
        public String custCareNumber;
        public String pointsBlockSize;
        public String shareText;
        public Boolean expressOn;
        public Boolean showFeedbackPopup;
        public String[] lastOrderItems;
        public String[] cities;

        public ArrayList<SpecialDbLocationItem> myDbLocations;


        public ArrayList<ImageContent> images;

        /**
         * The category and food arrays stay unparsed here and are passed through MainActivity's
         * static fields rather than as intent extras.
         */
        public JSONArray categoryJsonArray;
        public JSONArray foodItemsJsonArray;

    }


    /**
     * Reads the database and calls the server off the UI thread, then on success hands the results
     * to MainActivity through an intent and static fields.
     */
    private class DataBaseHandler extends AsyncTask<Object, Integer, Wrapper> {


        ProgressBar bar;
        int progress_status;

        public void setProgressBar(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // bar stays null unless setProgressBar was called, and in that case progress updates
            // are ignored.
            if (bar != null) {
                bar.setProgress(values[0]);
            }
        }


        /**
         * Download the data from the server. Tries up to 4 times before throwing an
         * exception; a response code other than 200 stops the attempts at once.
         */
        protected String returnSuperData(String myLocId, String city) throws Exception {

            // Counts failed attempts: the values 0 through 3 give four tries in all.
            int failedTrials = 0;

            final URL myURL = new URL("https://foodservice.example/consumerAPP/get/initialData/v1/");
            HttpURLConnection con = null;

            while (true) {

                Log.i(TAG, "TRY NO: " + failedTrials);


                try {
                    con = (HttpURLConnection) myURL.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    con.setRequestProperty("Accept", "application/json");


                    // The raw session id string is the whole Cookie header value.
                    con.setRequestProperty("Cookie", sessionId);


                    con.setRequestMethod("POST");


                    // Bounds each attempt to 6 s for the connection and 12 s for reads, so a
                    // stalled server becomes an IOException and the loop tries again.
                    con.setConnectTimeout(6000);//in milliseconds
                    con.setReadTimeout(12000);//in milliseconds


                    JSONObject mRequest = new JSONObject();


                    try {
                        // Both fields default to empty strings, and the city is sent only together
                        // with a location id; a saved city without an id is never sent.
                        String sendThisLocId = "";
                        String sendThisCity = "";
                        if (myLocId != null) {
                            sendThisLocId = myLocId;
                            sendThisCity = city;
                        }
                        mRequest.put(CURRENT_LOC, sendThisLocId);
                        mRequest.put(CURRENT_CITY, sendThisCity);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(mRequest.toString());


                    // Flushing pushes the JSON body out before getResponseCode waits for the
                    // reply.
                    wr.flush();

                    //display what returns the POST request


                    StringBuilder sb = new StringBuilder();

                    // handle the response
                    int status = con.getResponseCode();
                    // A non-200 reply is not retried: this exception is recorded and the loop
                    // exits, then the code after the loop records and throws the final failure
                    // too.
                    if (status != HttpURLConnection.HTTP_OK) {
                        con.disconnect();
                        Exception exceptionNotOk = new Exception("Response code not 200");
                        exceptions.add(exceptionNotOk);
                        break;

                    } else {
                        Log.i(TAG, "EVERYTHING IS OKKKKKKK");
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"));
                        String line;
                        // Each line is appended with a newline, so the returned body keeps its
                        // line breaks; the JSON parser ignores them.
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                    }


                    String theString = sb.toString();

                    con.disconnect();
                    return theString;


                } catch (MalformedURLException e) {
                    Log.e(TAG, "", e);
                    con.disconnect();


                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    con.disconnect();

                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    con.disconnect();

                }
                // Trace: attempts run with failedTrials at 0, 1, 2 and 3; after the fourth failure
                // this check sees 3 and leaves the loop.
                if (failedTrials >= 3) {
                    break;
                }
                failedTrials++;
            }

            con.disconnect();
            // Reached after four failures or a non-200 break. The exception is added here and then
            // thrown, and doInBackground's catch adds the same object to the list again.
            Exception failedException = new Exception("Failed to download after 4 attempts");
            exceptions.add(failedException);
            throw failedException;
        }


        /**
         * Reads the saved locations, requests the initial data for the current one and applies the
         * reply's location and login changes to local state. It mails any recorded errors and
         * returns a Wrapper either way.
         */
        @Override
        protected Wrapper doInBackground(Object... args) {


            //open the database;
            mDbHelper = new DataBaseHelper(SplashActivity.this);
            Cursor c;


            // Reset on every run, including runs started by retry, so onPostExecute sees only this
            // run's errors.
            exceptions = new ArrayList<>();


            ArrayList<SpecialDbLocationItem> myDbLocations = new ArrayList<>();

            //get at most 5 saved locations, the current one first
            String queryAll = "select * from my_locations order by is_current desc, last_used_time desc limit 5;";

            String[] stringArray;
            c = mDbHelper.getCursorForTable(queryAll, null);
            // The four arrays are sized from the row count, at most 5, and filled in row order, so
            // index i across them describes one row.
            stringArray = new String[c.getCount()];
            String[] stringArrayPath = new String[c.getCount()];
            String[] stringArrayCity = new String[c.getCount()];
            String[] stringArrayExtraLocInfo = new String[c.getCount()];
            int countc = 0;
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                String path = c.getString(c.getColumnIndexOrThrow("name"));
                String cityName = c.getString(c.getColumnIndexOrThrow("city"));
                String extraLocInfo = c.getString(c.getColumnIndexOrThrow("extraLocInfo"));
                stringArray[countc] = id;
                stringArrayPath[countc] = path;
                stringArrayCity[countc] = cityName;
                stringArrayExtraLocInfo[countc] = extraLocInfo;
                countc++;
            }

            c.close();

            //fill up the location objects with the Strings from the above arrays
            for (int i = 0; i < stringArray.length; i++) {
                SpecialDbLocationItem thisLocation = new SpecialDbLocationItem(stringArray[i], stringArrayPath[i], stringArrayCity[i], stringArrayExtraLocInfo[i]);
                myDbLocations.add(thisLocation);
            }

            String[] stringArrayId;
            String columnName;
            String query;


            columnName = "id";
            query = "select id from my_locations \n" +
                    "where is_current = 1;\n\n";

            // Reads the id of the row flagged as current; when the helper returns null, myLocId
            // stays null and the request sends empty location fields.
            stringArrayId = mDbHelper.getRawStringArray(query, columnName, null);


            String myLocId = null;
            String myPath = null;
            String city = null;
            ArrayList<Kitchen> myKitchens = new ArrayList<>();
            String extraLoc = null;

            if (stringArrayId != null) {
                myLocId = stringArrayId[0];
            }


            String[] Dates = null;
            String[] isHoliday = null;

            String[] cities = null;

            String serverTime = null;
            String custCareNumber = null;
            String pointsBlockSize = null;
            String shareText = null;
            Boolean expressOn = null;

            String mKitchenName;
            String mKitchenDisplayName;
            String mKitchenDescription;
            String mKitchenImage;
            int mKitchenExpressDeliveryTime;
            int mMinimumOrderAmount;
            Long mKitchenStartTime;
            Long mKitchenEndTime;
            Double mLatitude;
            Double mLongitude;


            Boolean showFeedbackPopup = false;
            String[] lastOrderItems = null;

            //Data members that i have to extract from the JSON and set them
            JSONArray JsonItemCategoriesArray = new JSONArray();
            JSONArray JsonFoodArray = new JSONArray();
            ArrayList<FoodItemDetails> foodItemDetailsListofArrays = new ArrayList<>();

            ArrayList<ImageContent> images = new ArrayList<>();


            // Guest defaults that stay in place unless a valid session's logged-in block
            // overwrites them.
            String loyaltyPoints = ZERO;
            String FRSHCategory = GUEST;


            String[] stringArrayCityTemp;
            String queryLoc;

            // City and extra info are read by the same id, so the request and the Wrapper both
            // describe the saved current location.
            if (myLocId != null) {
                int position = 0;

                columnName = "city";
                queryLoc = "select city from my_locations \n" +
                        "where id = ?;";


                stringArrayCityTemp = mDbHelper.getRawStringArray(queryLoc, columnName, new String[]{myLocId});
                city = stringArrayCityTemp[position];
            }


            String[] stringArrayExtraLoc;
            String queryExtraLoc;

            if (myLocId != null) {

                columnName = "extraLocInfo";
                queryExtraLoc = "select extraLocInfo from my_locations \n" +
                        "where id = ?;";


                stringArrayExtraLoc = mDbHelper.getRawStringArray(queryExtraLoc, columnName, new String[]{myLocId});
                extraLoc = stringArrayExtraLoc[0];
            }

            //create a JSON Object from the downloaded string
            try {

                //download the initial data from the server
                String response = returnSuperData(myLocId, city);

                //Check the response from the server
                JSONObject MainJsonObject = new JSONObject(response);


                // Every JSON read below uses a get method, so a missing key throws JSONException
                // and stops parsing at that point.
                JSONArray JsonCitiesArray = MainJsonObject.getJSONArray(LOCATION_INFORMATION);
                int JsonCitiesLength = JsonCitiesArray.length();
                cities = new String[JsonCitiesLength];

                for (int j = 0; j < JsonCitiesLength; j++) {

                    JSONObject s = JsonCitiesArray.getJSONObject(j);
                    String thisCityName = s.getString(CITY_NAME);
                    cities[j] = thisCityName;
                }


                //get the Date information
                JSONArray JsonDatesArray = MainJsonObject.getJSONArray(DATE_INFORMATION);
                // Dates and isHoliday are parallel arrays: index i in both comes from the same
                // dateInformation element.
                Dates = new String[JsonDatesArray.length()];

                isHoliday = new String[JsonDatesArray.length()];


                int dates_length = JsonDatesArray.length();
                for (int i = 0; i < dates_length; i++) {
                    JSONObject s = JsonDatesArray.getJSONObject(i);
                    Dates[i] = s.getString(DATE);
                    isHoliday[i] = s.getString(HOLIDAY);
                }


                //get the utilities information
                JSONArray JsonUtilitiesArray = MainJsonObject.getJSONArray(UTILITIES_INFORMATION);

                // Each element overwrites the same five values, so with several elements the last
                // one wins, and with none they stay null.
                for (int i = 0; i < JsonUtilitiesArray.length(); i++) {

                    JSONObject serverTimeInfo = JsonUtilitiesArray.getJSONObject(i);
                    serverTime = serverTimeInfo.getString(TIME);
                    custCareNumber = serverTimeInfo.getString(CUST_CARE_NUMBER);
                    pointsBlockSize = serverTimeInfo.getString(POINTS_BLOCK_SIZE);
                    shareText = serverTimeInfo.getString(SHARE_TEXT);
                    expressOn = serverTimeInfo.getBoolean(EXPRESS_ON);

                }

                JSONObject JsonLocDeleteObject = MainJsonObject.getJSONObject(DELETED_LOCATION_INFO);
                Boolean isThisLocationDeleted = JsonLocDeleteObject.getBoolean(IS_THIS_LOCATION_DELETED);

                // When the server flags the saved location as deleted, its row is removed from
                // my_locations by id and the local id and path are cleared.
                if (isThisLocationDeleted != null && isThisLocationDeleted) {

                    String table = "my_locations";
                    String whereClause = "id = ?";
                    String[] whereArgs = new String[]{
                            myLocId
                    };
                    mDbHelper.deleteRow(table, whereClause, whereArgs);


                    myLocId = null;
                    myPath = null;


                }
                JSONObject JsonLocDetailsObject = MainJsonObject.getJSONObject(SET_LOCATION_INFORMATION);
                Boolean locDetailsStatus = JsonLocDetailsObject.getBoolean(SET_LOCATION_STATUS);
                Log.i("LOCATIONS!!!!", JsonLocDetailsObject.toString());


                // A true status replaces the id, path and city with the server's values and builds
                // the kitchens. Otherwise every location field is set to null, including the list
                // of kitchens and values read from the database.
                if (locDetailsStatus != null && locDetailsStatus) {

                    myLocId = JsonLocDetailsObject.getString(SET_LOCATION_ID);
                    myPath = JsonLocDetailsObject.getString(SET_LOCATION_PATH);
                    city = JsonLocDetailsObject.getString(SET_LOCATION_CITY);


                    JSONArray myKitchensJsonArray = JsonLocDetailsObject.getJSONArray("setLocationKitchens");
                    for (int g = 0; g < myKitchensJsonArray.length(); g++) {

                        JSONObject myThisKitchen = myKitchensJsonArray.getJSONObject(g);
                        mKitchenName = myThisKitchen.getString("kitchenName");
                        mKitchenDisplayName = myThisKitchen.getString("kitchenDisplayName");
                        mKitchenDescription = myThisKitchen.getString("description");
                        mKitchenImage = myThisKitchen.getString("appImage");
                        mKitchenExpressDeliveryTime = myThisKitchen.getInt("locParQryTime");
                        mMinimumOrderAmount = myThisKitchen.getInt("minOrder");


                        mKitchenStartTime = myThisKitchen.getLong("kitchenStartTime");
                        mKitchenEndTime = myThisKitchen.getLong("kitchenEndTime");
                        String[] kitchenTimeSlots = null;
                        mLatitude = myThisKitchen.getDouble("latitude");
                        mLongitude = myThisKitchen.getDouble("longitude");

                        JSONArray JsonTimesArray = myThisKitchen.getJSONArray("timeslot");

                        for (int l = 0, timesLength = JsonTimesArray.length(); l < timesLength; l++) {
                            JSONArray JsonTimeArray = JsonTimesArray.getJSONArray(l);//timeslot[[]]

                            kitchenTimeSlots = new String[JsonTimeArray.length()];
                            for (int m = 0; m < JsonTimeArray.length(); m++) {

                                String thisTime = JsonTimeArray.getString(m);
                                kitchenTimeSlots[m] = thisTime;

                            }
                        }//end timeslot

                        // Kitchens are added in the order of the server's array.
                        Kitchen thisKitchenTobeAdded = new Kitchen(mKitchenName, mKitchenDisplayName, mKitchenDescription, mKitchenImage, mKitchenExpressDeliveryTime, mMinimumOrderAmount, mKitchenStartTime, mKitchenEndTime, kitchenTimeSlots, mLatitude, mLongitude);
                        myKitchens.add(thisKitchenTobeAdded);
                    }


                } else {

                    myLocId = null;
                    myPath = null;
                    myKitchens = null;
                    city = null;
                    extraLoc = null;

                }


                //getting the Images
                JSONArray JsonImagesArray = MainJsonObject.getJSONArray(WHATS_NEW_INFORMATION);
                // Images keep the order of the server's whatsNewInformation array.
                for (int i = 0; i < JsonImagesArray.length(); i++) {

                    JSONObject imageInfo = JsonImagesArray.getJSONObject(i);
                    String name = imageInfo.getString(IMAGE_NAME);
                    String url = imageInfo.getString(IMAGE_URL);

                    ImageContent thisImage = new ImageContent(name, url);
                    images.add(thisImage);
                }

                //get the Item Categories

                JsonItemCategoriesArray = MainJsonObject.getJSONArray(ITEM_CATEGORY_INFORMATION);// <-JSONArray
                JsonFoodArray = MainJsonObject.getJSONArray(FOOD_ITEMS_INFORMATION); // <-JSONArray

                //get the logged in information only when the session Id is not null...

                if (sessionId != null) {

                    Log.i(TAG, "SESSION ID IS NOT NULL");
                    JSONObject JsonLoggedInObject = MainJsonObject.getJSONObject(LOGGED_IN_INFORMATION);
                    Boolean isSessionIdWrong = JsonLoggedInObject.getBoolean(IS_SESSION_ID_WRONG);


                    // A wrong session logs the user out and clears the shared sessionId, so the
                    // guest defaults for points and category stay in the Wrapper.
                    if (isSessionIdWrong) {
                        Log.i(TAG, "LOGGING OUT");

                        session.logoutUser();
                        sessionId = null;

                    } else {

                        Log.i(TAG, "NOT LOGGING OUT");
                        loyaltyPoints = JsonLoggedInObject.getString(FRSH_POINTS);
                        FRSHCategory = FRSHER;//done just for an initialization
                        FRSHCategory = JsonLoggedInObject.getString(FRSH_FRATERNITY_DESIGNATION);

                        JSONObject JsonFeedbackObject = JsonLoggedInObject.getJSONObject(SHOW_FEEDBACK_POPUP_DETAILS);
                        showFeedbackPopup = JsonFeedbackObject.getBoolean(SHOW_FEEDBACK_POPUP);

                        JSONArray JsonFeedbackItems = JsonFeedbackObject.getJSONArray(LAST_ORDER_ITEMS);

                        // Items keep the order of the server's lastOrderItems array.
                        lastOrderItems = new String[JsonFeedbackItems.length()];
                        for (int k = 0; k < JsonFeedbackItems.length(); k++) {
                            String thisItem = JsonFeedbackItems.getString(k);
                            lastOrderItems[k] = thisItem;
                        }

                    }


                }


            } catch (JSONException e) {
                e.printStackTrace();

                exceptions.add(e);


            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                exceptions.add(e);
            } finally {
                // Closed whether or not parsing succeeded; only a new run opens the database
                // again.
                if (mDbHelper != null) {
                    mDbHelper.close();
                }
            }


            // Builds one text by appending, for each recorded exception, a newline and its full
            // stack trace, then sends it with the app version through NetworkUtility. Trace: a
            // non-200 reply leaves three entries here, its own plus the final failure twice, so
            // three traces are sent.
            if (exceptions.size() != 0) {

                String errorString = "";
                for (int i = 0; i < exceptions.size(); i++) {
                    errorString = errorString.concat("\n");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    Throwable mT = exceptions.get(i);
                    mT.printStackTrace(pw);
                    String exceptionAsString = sw.toString();
                    errorString = errorString.concat(exceptionAsString);

                }
                NetworkUtility networkUtility = new NetworkUtility(SplashActivity.this);
                networkUtility.sendMail(APP_VERSION, errorString);
                Log.i(TAG, "CAME AFTER SENDING MAIL");

            }


            //after the whole thing ends, return the w wrapper
            Wrapper w = new Wrapper();

            w.dates = Dates;//Dates is an array
            w.foodDetails = foodItemDetailsListofArrays;
            w.myPathId = myLocId;
            w.myPath = myPath;
            w.myKitchens = myKitchens;
            w.myCity = city;
            w.extraLoc = extraLoc;
            w.isHoliday = isHoliday;
            w.serverTime = serverTime;


            w.points = loyaltyPoints;
            w.FRSHCategory = FRSHCategory;
            w.custCareNumber = custCareNumber;
            w.pointsBlockSize = pointsBlockSize;
            w.shareText = shareText;
            w.images = images;
            w.expressOn = expressOn;
            w.showFeedbackPopup = showFeedbackPopup;
            w.lastOrderItems = lastOrderItems;
            w.cities = cities;


            w.categoryJsonArray = JsonItemCategoriesArray;
            w.foodItemsJsonArray = JsonFoodArray;

            w.myDbLocations = myDbLocations;


            return w;


        }// end of method

        //this is after doInBackground executes
        @Override
        protected void onPostExecute(final Wrapper result) {

            // Any recorded exception sends control to NetworkUtility's retry handling, which is
            // skipped if the activity is already finishing; the Wrapper goes unused in that case.
            if (exceptions.size() != 0) {

                if (!isFinishing()) {
                    NetworkUtility networkUtility = new NetworkUtility(SplashActivity.this);
                    networkUtility.handleExceptionWithRetry();
                    Log.i(TAG, "CAME AFTER HANDLING EXCEPTION");

                }


            } else {
                super.onPostExecute(result);
                Log.v(TAG, "Came to onPostExecute");


                // Simple values travel as intent extras; expressOn is still null here when the
                // utilities array was empty.
                final Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                mainIntent.putExtra("dates", result.dates);

                mainIntent.putExtra("myFullPath", result.myPath);
                mainIntent.putExtra("myFullPathId", result.myPathId);
                mainIntent.putExtra("myCity", result.myCity);
                mainIntent.putExtra("myExtraLoc", result.extraLoc);

                mainIntent.putExtra("isHoliday", result.isHoliday);
                mainIntent.putExtra("serverTime", result.serverTime);
                mainIntent.putExtra("points", result.points);
                mainIntent.putExtra("FRSHCategory", result.FRSHCategory);
                mainIntent.putExtra("customerCareNumber", result.custCareNumber);
                mainIntent.putExtra("pointsBlockSize", result.pointsBlockSize);
                mainIntent.putExtra("shareText", result.shareText);
                mainIntent.putExtra("fromServer", fromServer);

                mainIntent.putExtra("expressOn", result.expressOn);


                mainIntent.putExtra("showFeedbackPopup", result.showFeedbackPopup);


                mainIntent.putExtra("lastOrderItems", result.lastOrderItems);
                mainIntent.putExtra("cities", result.cities);
                //category Json
                //food Items Json

                MainActivity.masterCategoryJsonArray = result.categoryJsonArray;
                MainActivity.masterFoodItemsJsonArray = result.foodItemsJsonArray;
                MainActivity.myDbLocations = result.myDbLocations;

                MainActivity.myKitchens = result.myKitchens;

                MainActivity.splashGave = "true";

                MainActivity.images = result.images;

                globalChecker = result.foodDetails;


                // Waits MAIN_THREAD_DELAY, then opens MainActivity and finishes the splash, which
                // also ends the letter loop through its isFinishing check. The Thread object is
                // only posted as a Runnable and is never started.
                new Handler().postDelayed(new Thread() {
                    @Override
                    public void run() {
                        startActivity(mainIntent);
                        finish();
                    }
                }, MAIN_THREAD_DELAY);

            }


        } //end of onpost execute

    }//async{end}


}//class
