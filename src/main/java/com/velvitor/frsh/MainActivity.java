/*
 * Runs the app's main screen: a navigation drawer beside one content frame that takes a fragment
 * at a time, plus static fields that the fragments read and write. onCreate fills that static
 * state from the launching Intent's extras. When a non-empty saved Bundle is present, it restores
 * the state from the plain values and Gson JSON strings that onSaveInstanceState wrote, and then
 * starts SplashActivity. populateFoodForThisKitchen turns the master category and food JSON arrays
 * into one FoodItemDetails per category for a chosen kitchen. The goto methods and SelectItem swap
 * the content fragment and store its tag in globalFTag, which onBackPressed reads. Logout and
 * GiveFeedback post to the server on a background thread and report failures through the shared
 * exceptions list.
 */
package com.velvitor.frsh;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity{

	/**
	 * These stay null unless something assigns them, and onOptionsMenuClosed returns early while
	 * either one is null.
	 */
	MenuItem logoutItem;
	MenuItem changePasswordItem;
	
	/**
	 * Comes from the "myCity" extra or the saved state. When it is null or empty and the city list
	 * has exactly one entry, onCreate uses that entry instead.
	 */
	public static String selectedCity;
	public static DataBaseHelper mDbHelper;
	/**
	 * Each of these strings is copied from a same-named Intent extra in onCreate, saved under a
	 * matching key in onSaveInstanceState, and restored from that key when the activity is
	 * recreated.
	 */
	public static String customerCareNumber;
	public static String serverTime;
	public static String[] dateArray;
	/**
	 * Holds the strings "true" or "false". onCreate compares element 0 with "true" to decide on
	 * the holiday dialog, so the array must be non-null and non-empty whenever fromServer is
	 * empty.
	 */
	public static String[] isHolidayArray;
	/**
	 * Shown with FRSHCategory in the drawer's header row; updateLogout resets it to "0" and
	 * FRSHCategory to GUEST.
	 */
	public static String points;
	public static String FRSHCategory;
	public static String email;
	public static String mobile;
	public static String pointsBlockSize;
	public static String shareText;
	/**
	 * When non-empty, onCreate shows its text in a NOTIFICATION dialog ahead of any other startup
	 * dialog.
	 */
	public static String fromServer;
	public static String splashGave;
	public static Boolean isSelectedDateHoliday;
	/**
	 * Comes from a boolean extra that defaults to false. onSaveInstanceState unboxes it, so it
	 * must not be null there.
	 */
	public static Boolean expressOn;
	public static String[] cities;
	public static ArrayList<SpecialDbLocationItem> myDbLocations;
	/**
	 * Not loaded here; onCreate only copies its current value into finalLocationItem.kitchens.
	 */
	public static ArrayList<Kitchen> myKitchens;
	public static Kitchen selectedKitchen;
	public static NewLocationItem finalLocationItem;
	/**
	 * Shows the feedback dialog at startup, together with a non-empty mobile, but only when
	 * neither the notification nor the holiday dialog was chosen.
	 */
	public static Boolean showFeedbackPopup;
	public static String[] lastOrderItems;
	/**
	 * Read by populateFoodForThisKitchen. Each element is saved as a separate Gson string and
	 * rebuilt element by element on restore.
	 */
	public static JSONArray masterCategoryJsonArray;
	public static JSONArray masterFoodItemsJsonArray;
	
	protected static DrawerLayout mDrawerLayout;
    CustomDrawerAdapter adapter;
    List<DrawerItem> dataList;
    /**
     * Shared by Logout and GiveFeedback. Each task's doInBackground replaces it with a new list,
     * and its onPostExecute treats a non-empty list as failure.
     */
    List<Exception> exceptions;
	/**
	 * Source of the slider views. Each entry's name becomes a key and its url the path under
	 * DOMAIN + "Media/".
	 */
	public static ArrayList<ImageContent> images;
	
	Boolean started;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
    public static final String RATING = "rating";
    public static final String FEEDBACK_MESSAGE = "feedbackMsg";
    public static final String FEEDBACK_NUM = "feedbackNum";
    public final String AVAILABLE_BETWEEN_DAYS = "availableBetweenDays";
    public final String IS_IN_STOCK = "isInStock";
    public final String CATEGORY_NAME = "category_name";
    public final String DESC_1 = "desc1";
    public final String DESC_2 = "desc2";
    public final String UNAVAILABILITY_REASON = "unavailabilityReason";
    public final String PRICE = "price";
    public final String AVAILABLE = "available";
    public final String AVAILABLE_AT_TIME = "availableAtTime";
    public final String NAME = "name";
    public final String FOOD_TAG = "tag";
    public final String FOOD_KITCHENS = "kitchens";
    public final String ID = "id";
    public final String CALORIE = "calorie";
    public final String CATEGORY_ID = "category_id";
    public final String IMAGE = "app_image";
    public final String IMAGE_HOME = "app_special_image";
    public final String QUANTITY = "quantity";
    public final String START_TIME = "start";
    public final String END_TIME = "end";
    public final String START_DAY = "start";
    public final String END_DAY = "end";
    public final String CITY_WISE_VAT = "cityWiseVat";
	public final String KITCHEN = "kitchen";
	public final String PRICE_WITHOUT_VAT = "priceWithoutVat";
	public final String VAT = "Vat";
	/**
	 * Empty or null means no logged-in user. The value is also sent unchanged as the Cookie header
	 * of the logout and feedback requests.
	 */
	public static String sessionId;
	public static String userNameToDisplay;
	/**
	 * Recreated as an empty list on every onCreate and on every populateFoodForThisKitchen call,
	 * so the cart does not survive either one.
	 */
	public static ArrayList<CartItem> globalCartList;
	
	public static String extraLoc;

    static final String GUEST = "Guest";
    
    static final String TIME_FORMAT = "hh:mm a";
    static final String DATE_FORMAT = "EEE, MMM d";

    public static Typeface typeface1;
    public static Typeface typeface2;
    public static Typeface typeface3;
    
    /**
     * Rebuilt in onCreate with one DefaultSliderView per distinct image name.
     */
    public static ArrayList<DefaultSliderView> textSliderViewList;
    /**
     * Image URLs are built as DOMAIN + "Media/" + the image's url, so this value must end with a
     * slash.
     */
    final public static String DOMAIN = "http://meals.example/";
    
    public static TextView mTotalCart;
    public static TextView mTotalItems;
    /**
     * Reset to 0 at startup and when the kitchen changes, and saved and restored with the instance
     * state.
     */
    public static int totalItems;
    public static int totalPrice;
    public static final String STATUS = "status";
    public static final String VALIDATION = "validation";
    
    /**
     * Both are created once per onCreate and reused: gotoHome and SelectItem(1) show the same
     * homeFragment, and gotoFoodMenu shows the same foodFragment. The other screens get a new
     * fragment on every call.
     */
    public static HomeFragment homeFragment;
    public static FoodFragment foodFragment;
    
    public static NetworkUtility networkUtility;
    
    public static ActionBar actionBar;
    
    /**
     * One FoodItemDetails per category that has items in the chosen kitchen. onCreate empties it,
     * and populateFoodForThisKitchen refills it.
     */
    public static ArrayList<FoodItemDetails> foodItemDetailsListofArrays;
    public static ListView cartList;
    
    public static SessionManager session;
    

    public static final String TAG = MainActivity.class.getSimpleName();
    
    /**
     * Set by a first Back press and cleared 2000 ms later by a posted Runnable. The second flag
     * does the same job for the online payment page.
     */
    Boolean doubleBackToExitPressedOnce = false;
    Boolean doubleBackToExitPressedOnceOnline = false;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Runs before any saved-state handling, so the cart list is empty at this point on every
		// creation.
		globalCartList = new ArrayList<CartItem>();
		Log.i(TAG, "ON CREATE MAIN");
			
			 Log.i(TAG,"MAIN ELSE STATEMENT");
			 
			//LOAD TYPEFACE FOR FONTS
	        typeface1 = Typeface.createFromAsset(this.getAssets(), "fonts/modern_king.ttf");
	        typeface2 = Typeface.createFromAsset(this.getAssets(), "fonts/agenda_light.ttf");
	        typeface3 = Typeface.createFromAsset(this.getAssets(), "fonts/chopinscript.otf");
	        
	        // Kept in a static field so other code can reach it. The dialogs below still create
	        // their own NetworkUtility instances.
	        MainActivity.networkUtility = new NetworkUtility(this);
	        
	        exceptions = new ArrayList<Exception>();
	        
	        
	        //SHARED PREFERENCES FOR USER INFO
	        session = new SessionManager(this);

	        //BY DEFAULT FOR GUEST AT START OF APP
	        totalItems = 0;
			// Guest defaults. The login and unknown-user checks below may overwrite them.
			totalPrice = 0;
			userNameToDisplay = GUEST;
			mobile = "";
			email = "";
			
			//IF LOGGED IN
			if(session.checkLogin())
			{
				
		    	// A logged-in session supplies the session id, display name and mobile number
		    	// stored by SessionManager.
		    	HashMap<String, String> user = session.getUserDetails();
				sessionId = user.get("sessionId");
				userNameToDisplay = user.get("nameToDisplay");
				mobile = user.get("mobileNumber");
			}
			
			//IF NOT LOGGED IN
			HashMap<String, String> unknownUser = null;

			String tempUserName = null;
			String tempUserMobile = null;
    	    
    	    // With no session id, a saved unknown user can still provide a name and mobile. Both
    	    // values must be non-null to replace the guest defaults, so a half-filled pair is
    	    // ignored.
    	    if(sessionId ==null || "".equals(sessionId))
    	    {
    	    	unknownUser = session.getUnknownUser();
    	    	tempUserName = unknownUser.get("unknown_name");
    			tempUserMobile = unknownUser.get("unknown_mobile");
    	    }   
    	    
    	    if(tempUserName!=null && tempUserMobile!=null)
    	    {
    	    	userNameToDisplay = tempUserName;
    			mobile = tempUserMobile;
    	    }
    	    
        	// Read from the session on every creation; a saved "email" value overrides it further
        	// down.
        	email = session.getEmail().get("eMail");
			
			//CREATE FRAGMENTS
	        homeFragment = new HomeFragment();
	        foodFragment = new FoodFragment();
	        
	        // An empty tag tells SelectItem that no screen has been shown yet, so the first
	        // fragment is committed without a back-stack entry.
	        globalFTag = "";
	        finalLocationItem = new NewLocationItem();
	        
	        // Missing string or array extras come back as null. The two boolean extras below
	        // default to false.
	        dateArray = getIntent().getStringArrayExtra("dates");
	        finalLocationItem.locationPath = getIntent().getStringExtra("myFullPath");
	        finalLocationItem.locationId = getIntent().getStringExtra("myFullPathId");
	        finalLocationItem.kitchens = myKitchens;
	        selectedCity = getIntent().getStringExtra("myCity");
	        isHolidayArray = getIntent().getStringArrayExtra("isHoliday");
	        serverTime = getIntent().getStringExtra("serverTime");
	        points = getIntent().getStringExtra("points");
	        FRSHCategory = getIntent().getStringExtra("FRSHCategory");
	        customerCareNumber = getIntent().getStringExtra("customerCareNumber");
	        pointsBlockSize = getIntent().getStringExtra("pointsBlockSize");
	        shareText = getIntent().getStringExtra("shareText");
	        fromServer = getIntent().getStringExtra("fromServer");
	        expressOn = getIntent().getBooleanExtra("expressOn", false);
	        showFeedbackPopup = getIntent().getBooleanExtra("showFeedbackPopup", false);
	        lastOrderItems = getIntent().getStringArrayExtra("lastOrderItems");
	        
	        cities = getIntent().getStringArrayExtra("cities");
	        
	        extraLoc = getIntent().getStringExtra("myExtraLoc");
	        
	        // A recreated activity with saved values overrides the Intent extras with the Bundle
	        // contents, using the keys written in onSaveInstanceState.
	        if(savedInstanceState != null && !savedInstanceState.isEmpty()){
	        	Log.i(TAG,"DATA FROM SAVED INSTANCE STATE");
	        	dateArray = savedInstanceState.getStringArray("dates");
		         selectedCity = savedInstanceState.getString("selectedCity");
		         cities = savedInstanceState.getStringArray("cities");
		         isHolidayArray = savedInstanceState.getStringArray("isHoliday");
		         serverTime = savedInstanceState.getString("serverTime");
		         points = savedInstanceState.getString("points");
		         FRSHCategory = savedInstanceState.getString("FRSHCategory");
		         customerCareNumber = savedInstanceState.getString("customerCareNumber");
		         pointsBlockSize = savedInstanceState.getString("pointsBlockSize");
		         shareText = savedInstanceState.getString("shareText");
		         fromServer = savedInstanceState.getString("fromServer");
		         totalPrice = savedInstanceState.getInt("totalPrice");
				 totalItems = savedInstanceState.getInt("totalItems");
				 expressOn = savedInstanceState.getBoolean("expressOn");
				 showFeedbackPopup = savedInstanceState.getBoolean("showFeedbackPopup");
				 lastOrderItems = savedInstanceState.getStringArray("lastOrderItems");
		         
				email = savedInstanceState.getString("email");
		         
				Log.i(TAG, serverTime);
				
				//JSON FOR FOOD OBJECT
				String foodString[] = savedInstanceState.getStringArray("foodDetailsJSON");
		        
				Gson gson = new Gson();
		           // Each restore block below rebuilds a static only while it is null, so values
		           // still held in memory take priority over the saved JSON copies.
		           if(foodItemDetailsListofArrays == null)
		           {
		        	   foodItemDetailsListofArrays = new ArrayList<FoodItemDetails>();
		               for(int index=0;index<foodString.length;index++)
		               {
		            	FoodItemDetails foodItemDetails;   
		            	
		            	Log.i(TAG, foodString[index]);
		              	
		            	// Each array element is one Gson JSON string of a single FoodItemDetails,
		            	// in the order onSaveInstanceState wrote them.
		            	foodItemDetails = gson.fromJson(foodString[index], FoodItemDetails.class);
		              	foodItemDetailsListofArrays.add(foodItemDetails);
		               }
		           
		           }
					
				//JSON FOR CART
					
				String cartString[] = savedInstanceState.getStringArray("cartJSON");
		        
				Gson gsonCart = new Gson();
		           if(globalCartList == null)
		           {
		        	   globalCartList = new ArrayList<CartItem>();
		               for(int index=0;index<cartString.length;index++)
		               {
		            	CartItem cartItem;   
		            	
		            	Log.i(TAG, cartString[index]);
		              	
		            	cartItem = gsonCart.fromJson(cartString[index], CartItem.class);
		            	globalCartList.add(cartItem);
		               }
		           
		           }
				
				
				
		         //JSON FOR IMAGES
				String imagesString[] = savedInstanceState.getStringArray("imagesJSON");
		        
				Gson gsonImages = new Gson();
		           if(images == null)
		           {
		        	   images = new ArrayList<ImageContent>();
		               for(int index=0;index<imagesString.length;index++)
		               {
		            	ImageContent imageContent;   
		            	
		            	Log.i(TAG, imagesString[index]);
		              	
		            	imageContent = gsonImages.fromJson(imagesString[index], ImageContent.class);
		            	images.add(imageContent);
		               }
		           
		           }
					
						//JSON FOR MASTER CATEGORY
				           String masterCategoryString[] = savedInstanceState.getStringArray("masterCategoryJSON");
				           Gson gsonCM = new Gson();
				           if(masterCategoryJsonArray == null)
				           {
				        	   masterCategoryJsonArray = new JSONArray();
				               for(int index=0;index<masterCategoryString.length;index++)
				               {
				            	JSONObject masterCategoryObject;   
				            	
				            	Log.i(TAG, masterCategoryString[index]);
				              	
				            	masterCategoryObject = gsonCM.fromJson(masterCategoryString[index], JSONObject.class);
				              	masterCategoryJsonArray.put(masterCategoryObject);
				               }
				           
				           }
						//END JSON FOR MASTER CATEGORY
				           
				           //JSON FOR MASTER FOOD ITEMS
				           String masterFoodString[] = savedInstanceState.getStringArray("masterFoodJSON");
				           Gson gsonFM = new Gson();
				           if(masterFoodItemsJsonArray == null)
				           {
				        	   masterFoodItemsJsonArray = new JSONArray();
				               for(int index=0;index<masterFoodString.length;index++)
				               {
				            	JSONObject masterFoodObject;   
				            	
				            	Log.i(TAG, masterFoodString[index]);
				              	
				            	masterFoodObject = gsonFM.fromJson(masterFoodString[index], JSONObject.class);
				              	masterFoodItemsJsonArray.put(masterFoodObject);
				               }
				           
				           }	
					//END JSON FOR MASTER FOOD ITEMS
				           
		         
	        	   
	           String newLocationString = savedInstanceState.getString("newLocationItem");
	           Gson gsonLocation = new Gson();
	           if(finalLocationItem == null)
	           {
	        	   Log.i(TAG, newLocationString);
	        	   // The location and the selected kitchen were saved as one JSON string each, not
	        	   // as arrays.
	        	   NewLocationItem newLocationItem = gsonLocation.fromJson(newLocationString, NewLocationItem.class);
	              	finalLocationItem = newLocationItem;

	           }
	           
	           String selectedKitchenString = savedInstanceState.getString("selectedKitchen");
	     
	           Gson gsonKitchen = new Gson();
	           if(MainActivity.selectedKitchen == null)
	           {
	        	   Log.i(TAG, selectedKitchenString);
	        	   Kitchen selectedKitchen = gsonKitchen.fromJson(selectedKitchenString, Kitchen.class);
	              	MainActivity.selectedKitchen = selectedKitchen;
	           }
	           
	           
	        	
	        	// After restoring, the app goes back through SplashActivity. finish() does not
	        	// leave this method, so the remaining setup still runs on the restored values.
	        	Intent mainIntent = new Intent(this, SplashActivity.class);
	        	
	        	startActivity(mainIntent);
	        	finish();
	         
	        }
	        
	        // Emptied here and filled later by populateFoodForThisKitchen, which means any
	        // restored food list is replaced.
	        foodItemDetailsListofArrays = new ArrayList<FoodItemDetails>();
	        
	        // For example, with cities = {"A"} and no chosen city, selectedCity becomes "A". With
	        // two or more cities it stays empty.
	        if((selectedCity == null || "".equals(selectedCity) )&& cities!=null && cities.length==1) selectedCity = cities[0];
	        
	        textSliderViewList = new ArrayList<DefaultSliderView>();
	        
	        // images must be non-null here. Keying by name means two images with the same name
	        // leave only the last URL, and HashMap iteration means the slider order need not match
	        // the order of images.
	        HashMap<String,String> url_maps = new HashMap<String, String>();
	        
	        for(int i=0;i<MainActivity.images.size();i++)
	        {
	        	url_maps.put(MainActivity.images.get(i).name, DOMAIN + "Media/"+MainActivity.images.get(i).url);
	        }
	
	        for(String name : url_maps.keySet()){
	            DefaultSliderView textSliderView = new DefaultSliderView(this);
	            textSliderView
	                    .image(url_maps.get(name))
	            		.setScaleType(BaseSliderView.ScaleType.Fit);

	            textSliderViewList.add(textSliderView);
	                 
	        }
	        

	        AlarmService alarmService = new AlarmService(this);
			// startNakli runs only when isNakliSet reports false, so repeated launches do not
			// start it again.
			if(!alarmService.isNakliSet())
			{
				alarmService.startNakli();
			}
			sendBroadcast(new Intent(this, LocationsReceiver.class));
			
			// Cancels alarm ids 0 through 5 on every creation.
			for(int i=0;i<6;i++)
			{
				alarmService.cancelAlarm(i);
			}
			
	        
			dataList = new ArrayList<DrawerItem>();
			
			mTitle = mDrawerTitle = getTitle();
	        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        mDrawerList = (ListView) findViewById(R.id.left_drawer);
	        

	        // set a custom shadow that overlays the main content when the drawer opens
	        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
	        
	         // The bar gets a fixed background and the title FRSH, then is hidden. Every
	         // navigation method below hides it again.
	         actionBar = getSupportActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB5C32")));

			
	        getSupportActionBar().setTitle("FRSH");
	        actionBar.hide();
	     
	        	
	        	        

	       
	       
	        // Row 0 is the header that shows FRSHCategory and points. Rows 1 to 9 must keep this
	        // order, because SelectItem maps the same numbers to the same screens (1 home, 2
	        // track, 3 cancel, 4 previous orders, 5 refer, 6 account, 7 blog, 8 feedback, 9
	        // login).
	        int header = 1;
	        dataList.add(new DrawerItem( header, FRSHCategory, points));
	        dataList.add(new DrawerItem(getResources().getString(R.string.home), R.drawable.ic_home));
	        dataList.add(new DrawerItem(getResources().getString(R.string.action_track), R.drawable.ic_track_order));
	        dataList.add(new DrawerItem(getResources().getString(R.string.action_cancel), R.drawable.ic_cancel_order));
	        dataList.add(new DrawerItem(getResources().getString(R.string.my_previous_orders), R.drawable.ic_my_orders));
	        dataList.add(new DrawerItem(getResources().getString(R.string.action_refer), R.drawable.ic_refer));
	        dataList.add(new DrawerItem(getResources().getString(R.string.my_account), R.drawable.ic_nc));
	        dataList.add(new DrawerItem(getResources().getString(R.string.blog), R.drawable.bog_nav));
	        dataList.add(new DrawerItem(getResources().getString(R.string.feedback), R.drawable.ic_feedback));
	        dataList.add(new DrawerItem(getResources().getString(R.string.login), R.drawable.ic_login));
	        		
	       
	      

	        adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, dataList);
	        mDrawerList.setAdapter(adapter);
	        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	 
	        // enable ActionBar app icon to behave as action to toggle nav drawer
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
	 
	        // ActionBarDrawerToggle ties together the the proper interactions
	        // between the sliding drawer and the action bar app icon
	        mDrawerToggle = new ActionBarDrawerToggle(
	                this, /* host Activity */
	                mDrawerLayout, /* DrawerLayout object */
	                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
	                R.string.drawer_open, /* "open drawer" description for accessibility */
	                R.string.drawer_close /* "close drawer" description for accessibility */
	                ){
	            // Rebuilding the options menu on open and close gives onPrepareOptionsMenu a
	            // chance to reflect the drawer state.
	            public void onDrawerClosed(View view) {
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }
	 
	            public void onDrawerOpened(View drawerView) {
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }
	        };
	        mDrawerLayout.setDrawerListener(mDrawerToggle);
	        
	        // Only a fresh start shows home. Because globalFTag is "" at this point, SelectItem(1)
	        // commits homeFragment without a back-stack entry.
	        if (savedInstanceState == null) {
	            SelectItem(1);
	            
	        }
	        
	        started = true;

	        // At most one startup dialog appears, in this priority: the server notification, then
	        // the holiday notice for element 0, then the feedback prompt.
	        if(fromServer !=null && !"".equals(fromServer))
	    	{	
				// The listener does nothing, so pressing the dialog's button takes no further
				// action here.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        
				    }
				};
	        NetworkUtility networkUtility = new NetworkUtility(this);
			networkUtility.customInfoDialogue("NOTIFICATION", MainActivity.fromServer, dialogClickListener);		
	    	}
	        
	        else if("true".equals(isHolidayArray[0]))
	        {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        
				    }
				};
	        NetworkUtility networkUtility = new NetworkUtility(this);
			networkUtility.customInfoDialogue("TODAY IS A HOLIDAY!", getResources().getString(R.string.today_is_holiday), dialogClickListener);		

	        }
	        
	        else if(mobile!=null && !"".equals(mobile) && showFeedbackPopup!=null && showFeedbackPopup)
	        {
	        	NetworkUtility networkUtility = new NetworkUtility(this);
	        	networkUtility.customFeedbackDialogue(lastOrderItems);
	        }
	        
	}//ON CREATE

    @Override
    public void onStop()
    {
    	Log.i(TAG,"ON STOP");
    	super.onStop();
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(outState);
      
      Log.i(TAG,"SAVING DATA HAHAHA");
      
      // Each key must match the one onCreate reads back; renaming one side silently loses that
      // value on restore.
      outState.putStringArray("dates", dateArray);
      outState.putString("selectedCity", selectedCity);
      outState.putStringArray("cities",cities);
      outState.putStringArray("isHoliday", isHolidayArray);
      outState.putString("serverTime", serverTime);
      outState.putString("points", points);
      outState.putString("FRSHCategory", FRSHCategory);
      outState.putString("customerCareNumber", customerCareNumber);
      outState.putString("pointsBlockSize", pointsBlockSize);
      outState.putString("shareText", shareText);
      outState.putString("fromServer", fromServer);
      outState.putInt("totalPrice", totalPrice);
      outState.putInt("totalItems", totalItems);
      // putBoolean unboxes these Boolean fields. onCreate assigns both from getBooleanExtra, so
      // they are non-null after it runs.
      outState.putBoolean("expressOn", expressOn);
      outState.putBoolean("showFeedbackPopup",showFeedbackPopup);
      outState.putStringArray("lastOrderItems", lastOrderItems);
      
      outState.putString("email", email);
      
      
      
    			Log.i(TAG, MainActivity.serverTime);
    			
    			//JSON FOR FOOD OBJECT
    			String[] jsonArray = new String[foodItemDetailsListofArrays.size()];
    	      
    	           for(int index=0;index<foodItemDetailsListofArrays.size();index++)
    	           {
    	              	Gson gson = new Gson();
    	              	String json = gson.toJson(foodItemDetailsListofArrays.get(index));
    	              	jsonArray[index] = json;
    	              	Log.i(TAG,json);
    	           }
    	           
    	           outState.putStringArray("foodDetailsJSON", jsonArray);
    				
    				//JSON FOR CART
    	           
    	           String[] jsonArrayCart = new String[globalCartList.size()];

    	           for(int index=0;index<globalCartList.size();index++)
	           {
    	              	Gson gson = new Gson();
    	              	String json = gson.toJson(globalCartList.get(index));
    	              	jsonArrayCart[index] = json;
    	              	Log.i(TAG,json);
	           }
    	           outState.putStringArray("cartJSON", jsonArrayCart);
    	           
    	           //JSON FOR NEW LOCATION ITEM
    	           Gson gsonNewLoc = new Gson();
  	              	// Stored as a single JSON string; Gson writes a null finalLocationItem as the
  	              	// text "null".
  	              	String jsonNewLoc = gsonNewLoc.toJson(finalLocationItem);
  	              	Log.i(TAG,jsonNewLoc);
  	              	outState.putString("newLocationItem",jsonNewLoc);
  	           
  	          //JSON FOR SELECTED KITCHEN
 	           Gson gsonSelectedKitchen = new Gson();
	           	  String jsonSelectedKitchen = gsonSelectedKitchen.toJson(selectedKitchen);
	           	  Log.i(TAG,jsonSelectedKitchen);
	           	  outState.putString("selectedKitchen",jsonSelectedKitchen);
      
    	           
    			//JSON FOR IMAGES
       
    	           String[] jsonArrayImages = new String[images.size()];
    	      
    	           for(int index=0;index<images.size();index++)
    	           {
    	              	Gson gson = new Gson();
    	              	String json = gson.toJson(images.get(index));
    	              	jsonArrayImages[index] = json;
    	              	Log.i(TAG,json);
    	           }
    	           
    	           outState.putStringArray("imagesJSON", jsonArrayImages);
    	           
    				//JSON FOR MASTER CATEGORY
    	           
    	           String[] jsonArrayMasterCategory = new String[masterCategoryJsonArray.length()];
    	     
		           // JSONArray.get throws JSONException for a bad index. The slot is then left
		           // null in the saved array and the loop moves on.
		           for(int index=0;index<masterCategoryJsonArray.length();index++)
		           {
		        	   try{
		              	Gson gson = new Gson();
		              	String json = gson.toJson(masterCategoryJsonArray.get(index));
		              	jsonArrayMasterCategory[index] = json;
		              	Log.i(TAG,json);
		        	   }
		        	   catch(JSONException ex)
		        	   {
		        		   Log.i("CATEGORY MASTER","EXCEPTION");
		        	   }
		           }
		           
		           outState.putStringArray("masterCategoryJSON", jsonArrayMasterCategory);
		           
		           //JSON FOR MASTER FOOD
		           
		           String[] jsonArrayMasterFood = new String[masterFoodItemsJsonArray.length()];
     
		           for(int index=0;index<masterFoodItemsJsonArray.length();index++)
		           {
		        	   try{
		              	Gson gson = new Gson();
		              	String json = gson.toJson(masterFoodItemsJsonArray.get(index));
		              	jsonArrayMasterFood[index] = json;
		              	Log.i(TAG,json);
		        	   }
		        	   catch(JSONException ex)
		        	   {
		        		   Log.i("FOOD MASTER","EXCEPTION");
		        	   }
		           }
		           outState.putStringArray("masterFoodJSON", jsonArrayMasterFood);
      
      
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps mTitle in step with the support action bar's title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }
 

    
    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
 
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu_home menu.
        getMenuInflater().inflate(R.menu.menu_home, menu);
      	return true;
    }
 
    public void onOptionsMenuClosed(Menu menu) {
    	super.onOptionsMenuClosed(menu);
    	// menu_home holds no logout or change-password item, so there is nothing to show or hide
    	if(logoutItem==null || changePasswordItem==null)
    	{
    		return;
    	}
    	// A non-empty session id shows both items; otherwise both are hidden.
    	if(sessionId!=null && !"".equals(sessionId))
  		{
  		 logoutItem.setVisible(true);
  		 changePasswordItem.setVisible(true);
  		}
  		else
  		{
  			logoutItem.setVisible(false);
  			changePasswordItem.setVisible(false);
  		}
    }

    /**
     * Redraws the drawer rows, for example after updateLogout has reset the header values.
     */
    public void updateDrawerAdapter()
    {
    	adapter.notifyDataSetChanged();
    }
    
    public Boolean isDrawerOpen()
    {
    	// Reports whether the left drawer list is open; onBackPressed uses it to close the drawer
    	// instead of counting an exit press.
    	return mDrawerLayout.isDrawerOpen(mDrawerList)?true:false;
    }
    
    public void closeDrawer()
    {
    	mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    public void openDrawer()
    {
    	mDrawerLayout.openDrawer(mDrawerList);
    }
    
    /**
     * Works synchronously on the calling thread, between showing and dismissing the spoon progress
     * dialog. It clears the food list, cart and totals first, so choosing a kitchen always starts
     * with an empty cart.
     */
    public void populateFoodForThisKitchen(final String kitchen)
    {
    	final TransparentProgressDialog progressDialog = new TransparentProgressDialog(this,
				R.drawable.rotating_progress_bar_spoon);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		foodItemDetailsListofArrays = new ArrayList<FoodItemDetails>();
		globalCartList = new ArrayList<CartItem>();
		
		totalItems = 0;
		totalPrice = 0;
		
		ArrayList<String> categoryIdsArrayList = new ArrayList<String>();
	    ArrayList<String> categoryNamesArrayList = new ArrayList<String>();
	   
	    
	    // Collects every category except the one whose id is 8. A category object that fails to
	    // parse is skipped, and the dialog is dismissed early.
	    int catLength = masterCategoryJsonArray.length();

        for (int i = 0; i < catLength; i++) {
               try {
                      JSONObject categoryInfo = masterCategoryJsonArray.getJSONObject(i);

                      if(categoryInfo.getInt(ID)!=8)
                      {
                    	  categoryIdsArrayList.add(Integer.toString(categoryInfo.getInt(ID)));
                          categoryNamesArrayList.add(categoryInfo.getString(CATEGORY_NAME));
                      }

               } catch (JSONException e) {
                      e.printStackTrace();
                      progressDialog.dismiss();
               }
        }
        
        int categoryIds[] = new int[categoryIdsArrayList.size()];
    	String categoryNames[] = new String[categoryIdsArrayList.size()]; 
    	
  	
  	  // Turns the lists into parallel arrays. For example, categories with ids 3, 8 and 5 and
  	  // names Mains, X and Sweets give categoryIds {3, 5} and categoryNames {"Mains", "Sweets"}.
  	  for(int i=0;i<categoryIdsArrayList.size();i++)
  	  {
  		  categoryIds[i] = Integer.parseInt(categoryIdsArrayList.get(i));
  		  categoryNames[i] = categoryNamesArrayList.get(i);
  	  }
		
		ArrayList<String> itemNames;
		ArrayList<String> itemDescs1;
		ArrayList<String> itemDescs2;
		ArrayList<String> itemPrices;
		ArrayList<String> itemCalories;
		ArrayList<String> imageIds;
		ArrayList<String> imageFiles;
		ArrayList<String> quantities;
		ArrayList<String> foodIds;
		
		ArrayList<Long[]> availableStartDates;
		ArrayList<Long[]> availableEndDates;
		ArrayList<Boolean> isInStockArrayList;
		ArrayList<String> unavailabilityReasonArrayList;
		ArrayList<Boolean> availableArrayList;
		ArrayList<Long[]> availableStartTimes;   
		ArrayList<Long[]> availableEndTimes;
		ArrayList<String[]> tagsArrayList;
		ArrayList<String[]> kitchensArrayList;
		ArrayList<String> itemVats;
		ArrayList<String> itemPricesWithoutVat;
		
		// this one is for items and their details under this category
		 
		int foodLength;
		// For each kept category, the loop scans the whole food array, so the work grows with
		// categories × items. The twenty lists are recreated per category and stay index-aligned:
		// entry j in every list describes the same dish.
		for (int i = 0; i < categoryIds.length; i++) {

			itemNames = new ArrayList<String>();
			itemDescs1 = new ArrayList<String>();
			itemDescs2 = new ArrayList<String>();
			itemPrices = new ArrayList<String>();
			itemCalories = new ArrayList<String>();
			imageIds = new ArrayList<String>();
			imageFiles = new ArrayList<String>();
			quantities = new ArrayList<String>();
			foodIds = new ArrayList<String>();
			availableStartDates = new ArrayList<Long[]>();
			availableEndDates = new ArrayList<Long[]>();
			isInStockArrayList = new ArrayList<Boolean>();
			unavailabilityReasonArrayList = new ArrayList<String>();
			availableArrayList = new ArrayList<Boolean>();
			availableStartTimes = new ArrayList<Long[]>();    
			availableEndTimes = new ArrayList<Long[]>();
			tagsArrayList = new ArrayList<String[]>();
			kitchensArrayList = new ArrayList<String[]>();
			itemVats = new ArrayList<String>();
			itemPricesWithoutVat = new ArrayList<String>();
			
			foodLength = masterFoodItemsJsonArray.length();

			for (int j = 0; j < foodLength; j++) {
				try {
					JSONObject itemInfo = masterFoodItemsJsonArray.getJSONObject(j);

					// An item is considered only when its category_id equals the current
					// category's id.
					if (itemInfo.getInt(CATEGORY_ID) == categoryIds[i]) {
						
						// Each availableBetweenDays entry has start and end longs, copied into two
						// arrays of equal length. For example,
						// [{start:10,end:20},{start:30,end:40}] gives {10,30} and {10 → 20, 30 →
						// 40} as pairs.
						JSONArray availableBetweenDaysJSONArray = itemInfo.getJSONArray(AVAILABLE_BETWEEN_DAYS);
						
						Long startDates[] = new Long[availableBetweenDaysJSONArray.length()];
						Long endDates[] = new Long[availableBetweenDaysJSONArray.length()];
						
						for(int k=0;k<availableBetweenDaysJSONArray.length();k++)
						{
							JSONObject thisObj = availableBetweenDaysJSONArray.getJSONObject(k);
							Long thisStartDate = thisObj.getLong(START_DAY);
							Long thisEndDate = thisObj.getLong(END_DAY);
							
							startDates[k] = thisStartDate;
							endDates[k] = thisEndDate;
						}
						
						Boolean isInStock = itemInfo.getBoolean(IS_IN_STOCK);
						String desc1 = itemInfo.getString(DESC_1);
						String desc2 = itemInfo.getString(DESC_2);
						String unavailabilityReason = itemInfo.getString(UNAVAILABILITY_REASON);
						int price = itemInfo.getInt(PRICE);
						Boolean available = itemInfo.getBoolean(AVAILABLE);
						// The availableAtTime entries use the same start and end keys as the day
						// ranges, read here from a different nested array.
						JSONArray availableAtTimeJSONArray = itemInfo.getJSONArray(AVAILABLE_AT_TIME);
						
						Long startTimes[] = new Long[availableAtTimeJSONArray.length()];
						Long endTimes[] = new Long[availableAtTimeJSONArray.length()];
						
						
						for(int k=0;k<availableAtTimeJSONArray.length();k++)
						{
							JSONObject thisObj = availableAtTimeJSONArray.getJSONObject(k);
							Long thisStartTime = thisObj.getLong(START_TIME);
							Long thisEndTime = thisObj.getLong(END_TIME);
							
							startTimes[k] = thisStartTime;
							endTimes[k] = thisEndTime;
						}
						
						String name = itemInfo.getString(NAME);
						
						JSONArray tags = itemInfo.getJSONArray(FOOD_TAG);
						String tagsStringArray[] = new String[tags.length()];
						
						for(int k=0;k<tags.length();k++)
							tagsStringArray[k] = tags.getString(k);
						
						JSONArray kitchens = itemInfo.getJSONArray(FOOD_KITCHENS);
						String kitchensStringArray[] = new String[kitchens.length()];
						
						for(int k=0;k<kitchens.length();k++)
							kitchensStringArray[k] = kitchens.getString(k);
						
						int id = itemInfo.getInt(ID);
						int calorie = itemInfo.getInt(CALORIE);
						int categoryId = itemInfo.getInt(CATEGORY_ID);
						String image = itemInfo.getString(IMAGE);
						String imageHome = itemInfo.getString(IMAGE_HOME);
						int quantity = itemInfo.getInt(QUANTITY);
						// Both values stay "" when no cityWiseVat entry names this kitchen.
						// Otherwise the first matching entry supplies priceWithoutVat and Vat.
						String priceWithoutVat = "";
						String vat = "";
						
						// VAT and price without VAT for the given kitchen
						JSONArray cityWiseVat = itemInfo.getJSONArray(CITY_WISE_VAT);
						
						for(int k=0;k<cityWiseVat.length();k++)
						{
							JSONObject thisOb = cityWiseVat.getJSONObject(k);
							
							String kit = thisOb.getString(KITCHEN);
							if(kit.equals(kitchen))
							{
								priceWithoutVat = thisOb.getString(PRICE_WITHOUT_VAT);
								
								vat = thisOb.getString(VAT);
								
								
								
								break;
							}
						}
						
						Boolean isThisMyKitchensItem = false;
						
						
						
						// The item belongs to this kitchen only if the kitchen string appears
						// exactly in its kitchens array.
						for(int k=0;k<kitchensStringArray.length;k++)
						{
							if(kitchen.equals(kitchensStringArray[k]))
							{
								isThisMyKitchensItem = true;
								break;
							}
						}
						
						
						// All reads happen before any append. An item that throws JSONException
						// part-way therefore adds nothing, and the parallel lists stay aligned.
						if(isThisMyKitchensItem)
						{
							
							itemNames.add(name);
							itemDescs1.add(desc1);
							itemDescs2.add(desc2);
							itemPrices.add(Integer.toString(price));
							itemCalories.add(Integer.toString(calorie));
							imageFiles.add(image);
							quantities.add(Integer.toString(quantity));
							foodIds.add(Integer.toString(id));
							availableStartDates.add(startDates);
							availableEndDates.add(endDates);
							
							isInStockArrayList.add(isInStock);
							unavailabilityReasonArrayList.add(unavailabilityReason);
							availableArrayList.add(available);
							availableStartTimes.add(startTimes);    
							availableEndTimes.add(endTimes);
							tagsArrayList.add(tagsStringArray);
							kitchensArrayList.add(kitchensStringArray);
							itemPricesWithoutVat.add(priceWithoutVat);
							itemVats.add(vat);
							
						}
						
					}

				} catch (JSONException e) {
					// A broken item is skipped with continue, and the scan goes on with the next
					// one. The progress dialog, however, is already dismissed at this point.
					e.printStackTrace();
					progressDialog.dismiss();
					continue;
				}
			}
			
			
			// Categories with no items for this kitchen add no FoodItemDetails, so the list can be
			// shorter than categoryIds.
			if(itemNames!=null && itemNames.size()!=0)
			{
				
				String itemNamesFinal[] = new String[itemNames.size()];
				String itemDescs1Final[] = new String[itemNames.size()];
				String itemDescs2Final[] = new String[itemNames.size()];
				String itemPricesFinal[] = new String[itemNames.size()];
				String itemCaloriesFinal[] = new String[itemNames.size()];
				String imageIdsFinal[] = new String[itemNames.size()];
				String imageFilesFinal[] = new String[itemNames.size()];
				String quantitiesFinal[] = new String[itemNames.size()];
				String foodIdsFinal[] = new String[itemNames.size()];
				
				Boolean isInStockFinal[] = new Boolean[itemNames.size()];
				String unavailabilityReasonFinal[] = new String[itemNames.size()];
				Boolean availableFinal[] = new Boolean[itemNames.size()];
			
				
				
				int itemsLength = itemNames.size();

				// The per-dish scalar values are copied into arrays of itemsLength. The date,
				// time, tag, kitchen and VAT values are passed on as lists instead.
				for (int j = 0; j < itemsLength; j++) {
					itemNamesFinal[j] = itemNames.get(j);
					itemDescs1Final[j] = itemDescs1.get(j);
					itemDescs2Final[j] = itemDescs2.get(j);
					itemPricesFinal[j] = itemPrices.get(j);
					itemCaloriesFinal[j] = itemCalories.get(j);
					imageFilesFinal[j] = imageFiles.get(j);
					quantitiesFinal[j] = quantities.get(j);
					foodIdsFinal[j] = foodIds.get(j);
			
					isInStockFinal[j] = isInStockArrayList.get(j);
					unavailabilityReasonFinal[j] = unavailabilityReasonArrayList.get(j);
					availableFinal[j] = availableArrayList.get(j);
					
				}
				FoodItemDetails foodItemDetails = new FoodItemDetails(
						Integer.toString(categoryIds[i]), 
						categoryNames[i],
						itemNamesFinal, 
						itemDescs1Final,
						itemDescs2Final,
						itemPricesFinal, 
						itemCaloriesFinal, 
						imageIdsFinal,
						imageFilesFinal, 
						quantitiesFinal,
						foodIdsFinal,
						
						availableStartDates,
						availableEndDates,
						
						isInStockFinal,
						unavailabilityReasonFinal,
						availableFinal,
						availableStartTimes,   
						availableEndTimes,
						tagsArrayList,
						kitchensArrayList,
						itemPricesWithoutVat,
						itemVats
						);

				foodItemDetailsListofArrays.add(foodItemDetails);
			}
			
		}
		
		progressDialog.dismiss();
    }
    
    /**
     * Tag of the fragment last placed in content_frame, or "" before the first one. SelectItem
     * compares against it, and onBackPressed chooses its behaviour from it.
     */
    static String globalFTag;
    
    /**
     * Reuses the single foodFragment and adds the change to the back stack, so Back returns to the
     * previous screen.
     */
    public void gotoFoodMenu()
    {
    	actionBar.hide();
    	FragmentManager frgManager = getSupportFragmentManager();
        frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, foodFragment,"foodFragment").addToBackStack(null).commit();
    	globalFTag = "foodFragment";
    }
    
    /**
     * Packs the three values into a SendWrapperForFeedback and posts them on GiveFeedback's
     * background thread; the outcome appears as a toast.
     */
    public void sendFeedback(String mobile, String text, int rating)
    {
    	SendWrapperForFeedback sendWrapperForFeedback = new SendWrapperForFeedback();
    	sendWrapperForFeedback.mobile = mobile;
    	sendWrapperForFeedback.text = text;
    	sendWrapperForFeedback.rating = rating;
    	GiveFeedback giveFeedback = new GiveFeedback();
    	giveFeedback.execute(sendWrapperForFeedback);
    }
    
    /**
     * Clears tabs and navigation mode first. It then queues one pop per back-stack entry and shows
     * homeFragment without a back-stack entry, so the next Back on home goes through the
     * double-press exit.
     */
    public void gotoHome()
    {
    	actionBar.removeAllTabs(); 
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        FragmentManager frgManager = getSupportFragmentManager();
        
        // popBackStack only queues the pop, so the count does not drop inside the loop and one pop
        // is queued per existing entry.
        for(int i = 0; i < frgManager.getBackStackEntryCount(); ++i) {
    		frgManager.popBackStack();
    	}
    	
        frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, homeFragment,"homeFragment").commit();
        globalFTag = "homeFragment";
    }
    
    /**
     * Uses commitAllowingStateLoss, so this transaction does not throw when it runs after the
     * activity has saved its state, where commit() would.
     */
    public void gotoFinalPage()
	{
    	actionBar.hide();
    	FragmentManager frgManager = getSupportFragmentManager();
        frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new FinalPageFragment(),"finalPageFragment").addToBackStack(null).commitAllowingStateLoss();
    	globalFTag = "finalPageFragment";
	}
    
    /**
     * The onlineFragment tag makes onBackPressed ask for a second press within two seconds before
     * leaving the page.
     */
    public void gotoOnlinePage()
    {
    	actionBar.hide();
    	FragmentManager frgManager = getSupportFragmentManager();
        frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new OnlineWebViewFragment(),"onlineFragment").addToBackStack(null).commit();
    	globalFTag = "onlineFragment";
    }
    
    public void gotoCancelPage()
    {
    	actionBar.hide();
    	FragmentManager frgManager = getSupportFragmentManager();
        frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new CancelOrderFragment(),"cancelFragment").addToBackStack(null).commit();
    	globalFTag = "cancelFragment";
    }
    
public void gotoTrackPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new TrackOrderFragment(),"trackFragment").addToBackStack(null).commit();
	globalFTag = "trackFragment";
}

public void gotoReferPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new ReferFragment(),"referFragment").addToBackStack(null).commit();
	globalFTag = "referFragment";
}

public void gotoPreviousOrdersPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new MyOrdersFragment(),"myOrdersFragment").addToBackStack(null).commit();
	globalFTag = "myOrdersFragment";
}

public void gotoChangePage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new ChangePasswordFragment(),"changeFragment").addToBackStack(null).commit();
	globalFTag = "changeFragment";
}

public void gotoForgotPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new ForgotPasswordFragment(),"forgotFragment").addToBackStack(null).commit();
	globalFTag = "forgotFragment";
}

public void gotoLogin()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new LoginFragment(),"loginFragment").addToBackStack(null).commit();
	globalFTag = "loginFragment";
}

/**
 * Shows a ForgotPasswordFragment, but under the tag registerFragment, so globalFTag reads
 * registerFragment afterwards.
 */
public void gotoRegisterPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new ForgotPasswordFragment(),"registerFragment").addToBackStack(null).commit();
	globalFTag = "registerFragment";
}

public void gotoCheckout()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new CheckoutFragment(),"checkoutFragment").addToBackStack(null).commit();
	globalFTag = "checkoutFragment";
}

public void gotoFeedback()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new FeedbackFragment(),"feedbackFragment").addToBackStack(null).commit();
	globalFTag = "feedbackFragment";
}

public void gotoNcPage()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new NotificationsFragment(),"notificationsFragment").addToBackStack(null).commit();
	globalFTag = "notificationsFragment";
}

public void gotoNewLocationSearch()
{
	actionBar.hide();
	FragmentManager frgManager = getSupportFragmentManager();
    frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.content_frame, new FragmentLocationNodeSearch(),"newLocationsFragment").addToBackStack(null).commit();
	globalFTag = "newLocationsFragment";
}

    /**
     * Clears the stored session before posting. The static sessionId keeps its old value until
     * updateLogout runs in onPostExecute, so the request still carries the old Cookie.
     */
    public void logoutNow()
    {
    	actionBar.hide();
    	session.logoutUser();
        Logout logout = new Logout();
        logout.execute();
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
 
    	 // ActionBarDrawerToggle consumes the home or up press to open or close the drawer, and
    	 // everything else goes to the superclass.
    	 int itemId = item.getItemId();
         // The action bar home/up action should open or close the drawer.
         // ActionBarDrawerToggle will take care of this.
         if (mDrawerToggle.onOptionsItemSelected(item)) {
             return true;
         }
 
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Resets the user to guest values and then applies the same unknown-user fallback as onCreate.
     * Since sessionId has just been set to "", that fallback lookup always runs here.
     */
    public void updateLogout(Boolean result)
	    {
	    	userNameToDisplay = GUEST;
	        FRSHCategory = GUEST;
	    	points = "0";
	        mobile = "";
	        sessionId = "" ;
	        
	        
			//IF NOT LOGGED IN
			HashMap<String, String> unknownUser = null;

			String tempUserName = null;
			String tempUserMobile = null;
  	    
  	    if(sessionId ==null || "".equals(sessionId))
  	    {
  	    	unknownUser = session.getUnknownUser();
  	    	tempUserName = unknownUser.get("unknown_name");
  			tempUserMobile = unknownUser.get("unknown_mobile");
  	    }   
  	    
  	    if(tempUserName!=null && tempUserMobile!=null)
  	    {
  	    	userNameToDisplay = tempUserName;
  			mobile = tempUserMobile;
  	    }
  	    
	        updateDrawerAdapter();
			// Shows the logged-out message in the custom toast layout, centred vertically, for the
			// short duration.
			View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);

	        TextView text = (TextView) layout.findViewById(R.id.text);
	        text.setText(getResources().getString(R.string.logged_out));

	        Toast toast = new Toast(getApplicationContext());
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.setDuration(Toast.LENGTH_SHORT);
	        toast.setView(layout);
	        toast.show();
	    }
    
	    @Override
	    public void onBackPressed() {
	    	
	    	int count = getSupportFragmentManager().getBackStackEntryCount();
	    	
	    	// With an empty back stack, an open drawer is closed. Otherwise the first Back shows
	    	// back_again, and only a second Back within 2000 ms finishes the activity.
	    	if(getSupportFragmentManager().getBackStackEntryCount() == 0)
	    	{
	    		if(!isDrawerOpen())
	    		{
	    			
	    			
	    	        if (doubleBackToExitPressedOnce) {
	    	            super.onBackPressed();
	    	            return;
	    	        }

	    	        this.doubleBackToExitPressedOnce = true;
	    	        Toast.makeText(this, getResources().getString(R.string.back_again), Toast.LENGTH_SHORT).show();

	    	        new Handler().postDelayed(new Runnable() {

	    	            @Override
	    	            public void run() {
	    	                doubleBackToExitPressedOnce=false;                       
	    	            }
	    	        }, 2000);
	    		    
	    		}
	    		else
	    		{
	    			closeDrawer();
	    		}
	    	}
	    	
	    	else if(globalFTag!=null && "finalPageFragment".equals(globalFTag) )
	    	{
	    	   	Intent mainIntent = new Intent(this, SplashActivity.class);
	    	   	
	    	   	startActivity(mainIntent);
	    	   	finish();
	    	}
	    	
	    	else if(globalFTag!=null && "onlineFragment".equals(globalFTag))
	    	{
	    		if (doubleBackToExitPressedOnceOnline) {
	    			globalFTag = "checkoutFragment";
	    			
					View layout = getLayoutInflater().inflate(R.layout.toast_layout_red, null);

			        TextView text = (TextView) layout.findViewById(R.id.text);
			        text.setText(getResources().getString(R.string.removed_coupon));

			        Toast toast = new Toast(getApplicationContext());
			        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			        toast.setDuration(Toast.LENGTH_LONG);
			        toast.setView(layout);
			        toast.show();
	    	        super.onBackPressed();
	    	        return;
	    	    }

	    	    this.doubleBackToExitPressedOnceOnline = true;
	    	    Toast.makeText(this, getResources().getString(R.string.back_again_online), Toast.LENGTH_LONG).show();

	    	    new Handler().postDelayed(new Runnable() {

	    	        @Override
	    	        public void run() {
	    	            doubleBackToExitPressedOnceOnline=false;                       
	    	        }
	    	    }, 2000);
	    	    		    	}
	    	else
	    	{
	    		// Every other screen uses the default Back, which pops the last back-stack
	    		// transaction.
	    		super.onBackPressed();
	    	}
	    }
    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

  	/**
  	 * Maps a drawer position to a fragment and tag. It does nothing except close the drawer when
  	 * the position has no screen (0 or above 9) or the screen is already shown.
  	 */
  	public void SelectItem(int position) {
 
		Fragment fragment = null;
		String fTag = null;
  		
		    switch (position) {
		    case 1:
		        fragment = homeFragment;
		        fTag = "homeFragment";
		        break;
		    case 2:
		        fragment = new TrackOrderFragment();
		        fTag = "trackFragment";
		        break;
		    case 3:
		    	fragment = new CancelOrderFragment();
		    	fTag = "cancelFragment";
		        break;
		    case 4:
		    	fragment = new MyOrdersFragment();
		    	fTag = "myOrdersFragment";
		        break;
		    case 5:
		    	fragment = new ReferFragment();
		    	fTag = "referFragment";
		        break;
		    case 6:
		    	fragment = new MyAccountFragment();
		    	fTag = "myAccountFragment";
		        break;
		    case 7:
		    	fragment = new BlogFragment();
		    	fTag = "blogFragment";
		        break;
		    case 8:
		    	fragment = new FeedbackFragment();
		    	fTag = "feedbackFragment";
		        break;
		    case 9:
		    	fragment = new LoginFragment();
		    	fTag = "loginFragment";
		        break;
		    default:
		        break;
		    }
		    
		    // For example, picking Track while on home replaces the content, adds a back-stack
		    // entry and sets globalFTag to trackFragment. Picking home while on home only closes
		    // the drawer.
		    if(globalFTag!=null && fTag!=null && !fTag.equals(globalFTag))
		    {
		    	FragmentManager frgManager = getSupportFragmentManager();
			    if (fragment != null) 
			    {
			    	// The first screen after startup, when globalFTag is "", is committed without
			    	// a back-stack entry. Every later screen hides the action bar and joins the
			    	// back stack.
			    	if(!"".equals(globalFTag))
			    	{
			    	actionBar.hide();
			    	frgManager.beginTransaction().
			    	setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).
			        replace(R.id.content_frame, fragment, fTag).addToBackStack(null).commit();
			    	}
			    	
			    	else
			    	{
			    		frgManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out).
				    	replace(R.id.content_frame, fragment, fTag).commit();
			    	}
			    	
			    	globalFTag = fTag;
			    }
		    }
		 
		    mDrawerLayout.closeDrawer(mDrawerList);
	  	}
	  		
  	
private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 
   
    		// SelectItem runs only for rows whose getTitle() returns null; other rows ignore the
    		// click.
    		if(dataList.get(position).getTitle()==null)
    			SelectItem(position);
    	}
    }
   
/**
 * Posts the logout request off the main thread behind a non-cancelable progress dialog.
 * doInBackground always returns true, and success or failure is judged only from the exceptions
 * list.
 */
private class Logout extends AsyncTask<Object, Integer, Boolean> {
	private TransparentProgressDialog progressDialog;
	

	@Override
	protected void onPreExecute() {
		progressDialog = new TransparentProgressDialog(MainActivity.this,
				R.drawable.rotating_progress_bar_spoon);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		
		// Starts a new list for this request, replacing whatever an earlier task left in the
		// shared field.
		exceptions = new ArrayList<Exception>();
		HttpURLConnection conn=null;
		// Post the logout request for the current session
        try {
			   URL logoutUrl = new URL("https://meals.example/app/logout/");
        	
        	   conn=(HttpURLConnection) logoutUrl.openConnection();
        	   conn.setRequestMethod("POST");
        	   conn.setDoOutput(true);
			   conn.setDoInput(true);
        	   conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		       conn.setRequestProperty("Accept","application/json");
		       conn.setRequestProperty("Cookie", sessionId);
			
			   // Waits up to 6 seconds to connect and 10 seconds for the response.
			   conn.setConnectTimeout(6000);
			   conn.setReadTimeout(10000);
			   
			   StringBuilder sb = new StringBuilder();
			   
			   // The status is read before the body. For an error status, getInputStream throws,
			   // so that case ends in the IOException handler instead of the else branch below.
			   int HttpResult =conn.getResponseCode();
			   InputStream inputstream;
			   inputstream = conn.getInputStream();
			   // The "\\A" delimiter makes the whole stream a single token, and an empty body
			   // gives "".
			   Scanner scanner = new Scanner(inputstream).useDelimiter("\\A");
			   String ResponseData = scanner.hasNext() ? scanner.next() : "";
			   
		       Log.v("LOGOUT", ResponseData);
		      	if(HttpResult == HttpURLConnection.HTTP_OK)   
				{
		  			Log.i("LOGOUT","SUCCESSFUL LOGOUT RESPONSE");
		      
				}
				else
				{
					System.out.println(conn.getResponseMessage());
					Exception e = new Exception("Response code not 200");
					exceptions.add(e);
				}
		      	conn.disconnect();
		        	    
		} catch (MalformedURLException e) {
					e.printStackTrace();
					exceptions.add(e);
		            if(progressDialog!=null) progressDialog.dismiss();
				    conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			exceptions.add(e);
			 if(progressDialog!=null) progressDialog.dismiss();
			  conn.disconnect();
		} 
        
        catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
			 if(progressDialog!=null) progressDialog.dismiss();
			  conn.disconnect();
		}
		
			    
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On failure, handleException runs instead of updateLogout, so the in-memory user stays as
		// it was even though logoutNow already called session.logoutUser.
		if (exceptions.size()!=0) {
			if (progressDialog != null)
				progressDialog.dismiss();
			NetworkUtility networkUtility = new NetworkUtility(MainActivity.this);
			networkUtility.handleException();
			
		} else {

			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();	    	
			updateLogout(result);
		}

	}

	}


/**
 * Result of a feedback post: the server's status flag and its validation text. Both stay null when
 * the request or parsing fails.
 */
public class GetWrapperForFeedback{
	    	
	public Boolean status;
	public String validationMessage;
}

/**
 * Arguments for GiveFeedback; sendFeedback fills all three fields before running the task.
 */
public class SendWrapperForFeedback{
	    	
	int rating;
	public String mobile;
	public String text;
}

/**
 * Sends one feedback entry in the background and reports the result through a toast, or through
 * handleException when something was recorded in exceptions.
 */
private class GiveFeedback extends AsyncTask<SendWrapperForFeedback, Integer, GetWrapperForFeedback>
{
	private TransparentProgressDialog progressDialog;
	

	@Override
	protected void onPreExecute() {
				progressDialog = new TransparentProgressDialog(MainActivity.this,
						R.drawable.rotating_progress_bar_spoon);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		}
	
	/**
	 * Makes at most two attempts. An attempt that throws is retried, while the first attempt that
	 * finishes returns its response, which is null when the status was not 200 (an exception is
	 * recorded then). Two failed attempts record and throw a final exception.
	 */
	protected String returnFeedbackData(String mobile, String text, int rating) throws Exception {
	
	String url = "https://meals.example/feedback/add/";
	//create URL instance.
	URL feedbackUrl = new URL(url);
		
	HttpURLConnection con = null;
	String response = null;
	for(int i=0;i<2;i++)
	{
		
		Log.i("FEEDBACK","TRY NO: "+i);
	try 
	{
		//Open a connection.	  			    				
		con = (HttpURLConnection) feedbackUrl.openConnection();	
		//Set up the connection characteristics
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    	con.setRequestProperty("Accept","application/json");	
    	con.setRequestProperty("Cookie", sessionId);
		con.setRequestMethod("POST");
	  				
		// Each attempt waits up to 4 seconds to connect and 6 seconds to read.
		con.setConnectTimeout(4000);
		con.setReadTimeout(6000);
		//Prepare the object that is to be sent to the server with the feedback parameters.
		JSONObject mRequest = new JSONObject();
			
			// The request body has the form {"feedbackMsg": text, "feedbackNum": mobile, "rating":
			// rating}, using the constants declared near the top of the class.
			try {
				mRequest.put(FEEDBACK_MESSAGE, text);
				mRequest.put(FEEDBACK_NUM, mobile);
				mRequest.put(RATING, rating);
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
	  		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream()); 
	    	wr.write(mRequest.toString());
	    	wr.flush();	             	    	
	    	StringBuilder sb = new StringBuilder();
	   
	    	if (con.getResponseCode() == HttpURLConnection.HTTP_OK)   
			{
				//Successful response
				Log.i("FEEDBACK","EVERYTHING IS OK");
				// Reads the body as UTF-8 line by line, appending "\n" after each line, so the
				// returned text ends with a newline.
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
	 			String line = null;
	 			while ((line = br.readLine()) != null) 
	 			{
	 				sb.append(line + "\n");
	 			}
	 			br.close();
	 				
	 			System.out.println(""+sb.toString());
	             
	 		response = sb.toString();
			} 
				else 
				{
					System.out.println(con.getResponseMessage());
					Exception e = new Exception("Response code not 200");
	    				
					exceptions.add(e);
					
				}
 	}
	catch (MalformedURLException e) 
	{
		con.disconnect();
		continue;
		
	} 
	catch (IOException e) 
	{
		con.disconnect();
		continue;
	}
				
	catch (Exception e) 
	{
		con.disconnect();
		continue;
	}
	 
	con.disconnect();
	 
    return response;
		}
    	
		con.disconnect();
    	Exception e = new Exception("Failed to download after 2 attempts");
    	exceptions.add(e);
     	throw e;
			} 
	 
	 @Override
			protected GetWrapperForFeedback doInBackground (SendWrapperForFeedback... params) {
		
				exceptions = new ArrayList<Exception>();
				
				// Only the first wrapper passed to execute is used.
				String mobile = params[0].mobile;
				String text = params[0].text;
				int rating = params[0].rating;

					GetWrapperForFeedback getWrapperForFeedback = new GetWrapperForFeedback();
					try 
			    	{
						
		    			// The response must be a JSON array whose first object has a boolean
		    			// status and a string validation. For example,
		    			// [{"status":true,"validation":""}] yields status true.
		    			String responseBody = returnFeedbackData(mobile, text, rating);
		    			JSONArray responseBodyJsonArray = new JSONArray(responseBody);
		    			
		    			JSONObject statusOb;
		    			
		    			statusOb = responseBodyJsonArray.getJSONObject(0);
		    			
		    			final Boolean status = statusOb.getBoolean(STATUS);
		    			final String validationMessage = statusOb.getString(VALIDATION);
		    			
		    			getWrapperForFeedback.status = status;
		    			getWrapperForFeedback.validationMessage = validationMessage;
		    			
			    	
			    	} catch (IOException e) {
						// Any failure is recorded in exceptions and the wrapper is returned with
						// its fields still null; onPostExecute then reports the error instead of
						// reading them.
						e.printStackTrace();
						exceptions.add(e);
						if(progressDialog!=null) progressDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						exceptions.add(e);
						if(progressDialog!=null) progressDialog.dismiss();
					}
					catch (Exception e) {
						e.printStackTrace();
						exceptions.add(e);
						if(progressDialog!=null) progressDialog.dismiss();
					}		
				 
			    return getWrapperForFeedback;    		
			}


		@Override
		protected void onPostExecute(GetWrapperForFeedback result) {
			
		    if(exceptions.size()!=0)
		    {
		    	NetworkUtility networkUtility = new NetworkUtility(MainActivity.this);
		    	networkUtility.handleException();
		    }
		    else
		    {
		    	
				super.onPostExecute(result);
				if (progressDialog != null)
					progressDialog.dismiss();
			
				// A true status shows feedback_sent briefly. A false or missing status shows the
				// server's validation message for the long duration.
				if(result.status!=null && result.status)
				{
					 // Inflate the Layout
					    View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);

				       TextView text = (TextView) layout.findViewById(R.id.text);
				       text.setText(getResources().getString(R.string.feedback_sent));
				       
				       Toast toast = new Toast(getApplicationContext());
				       toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				       toast.setDuration(Toast.LENGTH_SHORT);
				       toast.setView(layout);
				       toast.show();
				}
				else
				{
												
					 // Inflate the Layout
				    View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);

			       TextView text = (TextView) layout.findViewById(R.id.text);
			       text.setText(result.validationMessage);

			        Toast toast = new Toast(getApplicationContext());
			        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			        toast.setDuration(Toast.LENGTH_LONG);
			        toast.setView(layout);
			        toast.show();
				}
				
		    }
		}
 
}
}
