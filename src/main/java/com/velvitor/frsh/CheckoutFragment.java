/*
 * Runs the checkout screen. onCreateView fills the contact fields, delivery date and time, address
 * and an itemised bill from MainActivity's static state, then wires up the date and time pickers,
 * a points stepper, a one-hot payment selector and two buttons. Apply sends the cart through
 * ApplyCouponTask, and updateCouponUI either folds the reply into the totals shown or offers to
 * cancel earlier orders through CancelAndApplyCouponTask. Place Order asks for confirmation, and
 * PlaceOrderTask then posts the order, records it in the local database and session, and hands the
 * reply to updateUI, which stores the order details in static fields and moves MainActivity on.
 * The discount, points and coupon fields are shared by these steps, and only a code the server
 * accepted through Apply goes out with the order.
 */
package com.velvitor.frsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several values live in static fields so they outlive one instance. Each onCreateView resets the
 * date, time, express, coupon, cashBack, cart and pre-discount total statics, while orderId and
 * the other values written by updateUI keep their last values until the next accepted order.
 */
public class CheckoutFragment extends Fragment
{
	TextView orderInfoFixedText,money1,money2,money3,timeOfDeliveryFixedText,deliveryLocationFixedText,personalInfoFixedText,couponFixedText,cashFixedText,cardFixedText,netFixedText,payuFixedText,paytmFixedText,mobiFixedText,paymentFixedText;
	EditText mName,mMobile,mCouponCode;
	/**
	 * Static fields that every onCreateView points at the newly inflated views.
	 */
	public static EditText mEmail,extraLocInfo;
	TextView mDate,mTime,mLocation,points,mTBD,mDiscount,mTAD;
	LinearLayout dateLay,timeLay;
	ImageView checkCash,checkCard,checkNet,checkPayU,checkPaytm,checkMobi;
	LinearLayout mOnline,mCOD,mWallet,mCard,mNetB,mMobikwik;
	Button mApply,mPlaceOrder;
	/**
	 * The chosen day as epoch milliseconds in text form, always taken from a
	 * MainActivity.dateArray entry in this class and parsed with Long.parseLong wherever it is
	 * shown or sent.
	 */
	public static String orderDate=null;
	/**
	 * Holds either an epoch-millisecond slot string from the kitchen's timeSlots or, when
	 * isExpress is true, the readable express text; null means no slot could be chosen. Every
	 * parse of it first checks isExpress, because the express text is not a number.
	 */
	public static String orderTime=null;
	/**
	 * The coupon discount the server accepted. The points discount is kept apart in
	 * discountPoints, and the two are added together whenever a total or a request is built.
	 */
	int discount=0;
	/**
	 * Points chosen for redemption. They move in steps of MainActivity.pointsBlockSize and are
	 * sent as pointsToUse.
	 */
	int pointsFinal;
	/**
	 * Money taken off for redeemed points. It changes in lockstep with pointsFinal, one currency
	 * unit per point, so 200 points take 200 off the total.
	 */
	int discountPoints;
	/**
	 * Copied from MainActivity.totalPrice in onCreateView and sent as the pre-discount amount. The
	 * points buttons subtract the coupon and points discounts from it.
	 */
	static int totalBeforeDiscount=0;
	static int totalAfterDiscount=0;
	LinearLayout mDetails;
	LinearLayout pointsLayout;
	/**
	 * One flag per payment method, six in all. Every method's click handler writes all six
	 * entries, so exactly one of them is 1 after any tap.
	 */
	int whichPaymentMethod[];
	ImageView lineAbovePoints;
	/**
	 * Order reference, amount, location, date, time and mobile number, set by updateUI after an
	 * accepted order and kept static so they remain after this fragment is gone.
	 */
	static String orderId=null;
	/**
	 * Provider key that updateUI sets just before gotoOnlinePage. A cash order leaves it
	 * unchanged.
	 */
	public static String method=null;
	static String finalAmountC=null;
	static String finalLocationC=null;
	static String orderDateC=null;
	static String orderTimeC=null;
	static String mobileNo=null;
	static String sixDigitOrderId=null;
	/**
	 * The code the coupon service last accepted. It is reset to empty on every onCreateView, and
	 * the order sends this value rather than whatever is typed in the coupon box.
	 */
	static String couponCode;
	/**
	 * True while orderTime holds the express text. The order then goes to the express endpoint,
	 * and both request builders send 0 as the delivery time.
	 */
	public static Boolean isExpress=null;
	/**
	 * Errors collected by a background task. Each doInBackground replaces the list, and
	 * onPostExecute treats any entry as a failure.
	 */
	List<Exception> exceptions;
	public static ArrayList<CartItem>checkoutCartList;
	public static final String TAG=CheckoutFragment.class.getSimpleName();
	/**
	 * Created in PlaceOrderTask only after an accepted order, and closed in that task's finally
	 * block.
	 */
	public static DataBaseHelper mDbHelper;
	static final String PLATFORM="ANDROID";
	/**
	 * Parsed once when the class is initialised, so a non-numeric APP_VERSION fails as soon as the
	 * class first loads.
	 */
	static final int VERSION_CODE=Integer.parseInt(GlobalConstants.APP_VERSION);
	DateAdapter dateAdapter;
	TimeAdapter timeAdapter;
	/**
	 * SimpleDateFormat patterns in the default locale and time zone: weekday, month and day for
	 * dates, and a 12-hour clock with AM/PM for slots, for example 02:30 PM.
	 */
	static final String DATE_FORMAT = "EEE, MMM d";
	static final String TIME_FORMAT = "hh:mm a";
	/**
	 * Copied from the order reply by updateUI. It is true when the returned order status equals
	 * the pending-verification value checked in doInBackground.
	 */
	static Boolean showVerificationCallMessage=false;
	/**
	 * Cash-back amount from the last accepted coupon. It is reset to 0 on each onCreateView, so a
	 * coupon from an earlier visit adds nothing.
	 */
	public static int cashBack=0;
	/**
	 * Multiplied by an after-discount total and truncated to an int wherever VATAmount is
	 * computed; for example, 0.111 × 350 = 38.85 gives 38.
	 */
	static final double VAT_FACTOR=0.111;
	
	HttpClient hc=new DefaultHttpClient();
	
	/**
	 * Locks the drawer closed and hides the action bar, inflates the checkout layout, fills every
	 * field from MainActivity's statics, and attaches all the listeners. The statics it reads
	 * (dateArray, selectedKitchen, finalLocationItem, globalCartList, totalPrice) must already be
	 * set, because each is dereferenced without a check.
	 */
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.hide();
		View rootView = inflater.inflate(R.layout.fragment_checkout, container, false);
		
		// The fixed captions and money labels only receive the shared typeface. Only the
		// grand-total label money3 is bold.
		orderInfoFixedText=(TextView)rootView.findViewById(R.id.textView11);
		money1=(TextView)rootView.findViewById(R.id.money3);
		money2=(TextView)rootView.findViewById(R.id.money4);
		money3=(TextView)rootView.findViewById(R.id.money5);
		timeOfDeliveryFixedText=(TextView)rootView.findViewById(R.id.textView29);
		deliveryLocationFixedText=(TextView)rootView.findViewById(R.id.textView30);
		personalInfoFixedText=(TextView)rootView.findViewById(R.id.textView2);
		couponFixedText=(TextView)rootView.findViewById(R.id.textView12);
		paymentFixedText=(TextView)rootView.findViewById(R.id.paymentMethodText);
		cashFixedText=(TextView)rootView.findViewById(R.id.textView31);
		cardFixedText=(TextView)rootView.findViewById(R.id.textView32);
		netFixedText=(TextView)rootView.findViewById(R.id.textView33);
		payuFixedText=(TextView)rootView.findViewById(R.id.textView36);
		paytmFixedText=(TextView)rootView.findViewById(R.id.textView35);
		mobiFixedText=(TextView)rootView.findViewById(R.id.textView34);
		orderInfoFixedText.setTypeface(MainActivity.typeface2);
		money1.setTypeface(MainActivity.typeface2);
		money2.setTypeface(MainActivity.typeface2);
		money3.setTypeface(MainActivity.typeface2,Typeface.BOLD);
		timeOfDeliveryFixedText.setTypeface(MainActivity.typeface2);
		deliveryLocationFixedText.setTypeface(MainActivity.typeface2);
		personalInfoFixedText.setTypeface(MainActivity.typeface2);
		couponFixedText.setTypeface(MainActivity.typeface2);
		paymentFixedText.setTypeface(MainActivity.typeface2);
		cashFixedText.setTypeface(MainActivity.typeface2);
		cardFixedText.setTypeface(MainActivity.typeface2);
		netFixedText.setTypeface(MainActivity.typeface2);
		payuFixedText.setTypeface(MainActivity.typeface2);
		paytmFixedText.setTypeface(MainActivity.typeface2);
		mobiFixedText.setTypeface(MainActivity.typeface2);
		
		mName=(EditText)rootView.findViewById(R.id.nameCheckout);
		mName.setTypeface(MainActivity.typeface2);
		mMobile=(EditText)rootView.findViewById(R.id.mobileCheckout);
		mMobile.setTypeface(MainActivity.typeface2);
		mEmail=(EditText)rootView.findViewById(R.id.emailCheckout);
		mEmail.setTypeface(MainActivity.typeface2);
		mCouponCode=(EditText)rootView.findViewById(R.id.couponCodeCheckout);
		mCouponCode.setTypeface(MainActivity.typeface2);
		mApply=(Button)rootView.findViewById(R.id.applyBtnCheckout);
		mApply.setTypeface(MainActivity.typeface2);
		mOnline=(LinearLayout)rootView.findViewById(R.id.onlinrBtn);
		mCOD=(LinearLayout)rootView.findViewById(R.id.cashBtn);
		mWallet=(LinearLayout)rootView.findViewById(R.id.PayTMBtn);
		mMobikwik=(LinearLayout)rootView.findViewById(R.id.MobikwikBtn);
		mCard=(LinearLayout)rootView.findViewById(R.id.cardBtn);
		mNetB=(LinearLayout)rootView.findViewById(R.id.netBBtn);
		mPlaceOrder=(Button)rootView.findViewById(R.id.placeOrderButton);
		mPlaceOrder.setTypeface(MainActivity.typeface2);
		mLocation=(TextView)rootView.findViewById(R.id.orderLocationCheckout);
		mLocation.setTypeface(MainActivity.typeface2);
		mDate=(TextView)rootView.findViewById(R.id.checkoutDate);
		mDate.setTypeface(MainActivity.typeface2);
		mTime=(TextView)rootView.findViewById(R.id.checkoutTime);
		mTime.setTypeface(MainActivity.typeface2);
		dateLay=(LinearLayout)rootView.findViewById(R.id.checkoutDateLay);
		timeLay=(LinearLayout)rootView.findViewById(R.id.checkoutTimeLay);
		mTBD=(TextView)rootView.findViewById(R.id.orderTBDCheckout);
		mTBD.setTypeface(MainActivity.typeface2);
		mDiscount=(TextView)rootView.findViewById(R.id.orderDiscountCheckout);
		mDiscount.setTypeface(MainActivity.typeface2);
		mTAD=(TextView)rootView.findViewById(R.id.orderTADCheckout);
		mTAD.setTypeface(MainActivity.typeface2,Typeface.BOLD);
		mDetails=(LinearLayout)rootView.findViewById(R.id.inflaterCheckout);
		pointsLayout=(LinearLayout)rootView.findViewById(R.id.pointsInflator);
		lineAbovePoints=(ImageView)rootView.findViewById(R.id.lineAbovePoints);
		extraLocInfo=(EditText)rootView.findViewById(R.id.extraLocInfoEditText);
		extraLocInfo.setTypeface(MainActivity.typeface2);
		
		checkCash=(ImageView)rootView.findViewById(R.id.checkCash);
		checkCard=(ImageView)rootView.findViewById(R.id.checkCards);
		checkNet=(ImageView)rootView.findViewById(R.id.checkNet);
		checkPayU=(ImageView)rootView.findViewById(R.id.checkPayU);
		checkPaytm=(ImageView)rootView.findViewById(R.id.checkPayTm);
		checkMobi=(ImageView)rootView.findViewById(R.id.checkMobikwik);
		
		// Prefills the address detail from MainActivity.extraLoc, skipping null and empty values
		// so the hint stays visible.
		if(MainActivity.extraLoc!=null&&!"".equals(MainActivity.extraLoc))
		{
			extraLocInfo.setText(MainActivity.extraLoc);
		}
		
		// Resets per-visit state so that a coupon or cash-back from a previous checkout does not
		// carry over.
		exceptions=new ArrayList<Exception>();
		couponCode="";
		cashBack=0;
		// The name is not prefilled for the guest placeholder, so a guest has to type a real name.
		if(MainActivity.userNameToDisplay!=null && !"Guest".equals(MainActivity.userNameToDisplay))
		{
			mName.setText(MainActivity.userNameToDisplay);
		}
		if(MainActivity.mobile!=null)
		{
		mMobile.setText(MainActivity.mobile);
		}
		if(MainActivity.email!=null)
		{
		mEmail.setText(MainActivity.email);
		}
		// Defaults to the first offered day. Because orderDate was just set to dateArray[0], the
		// first branch wins whenever express is on. Otherwise the first slot is taken, or null
		// when the kitchen has no slots.
		orderDate=MainActivity.dateArray[0];
		if(MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0]))
		{
			String expressDeliveryTimeText="Within "+MainActivity.selectedKitchen.kitchenExpressDeliveryTime+" minutes from now";
			orderTime=expressDeliveryTimeText;
			isExpress=true;
		}
		else if(MainActivity.expressOn!=null && MainActivity.expressOn==true && !(orderDate.equals(MainActivity.dateArray[0]))&&MainActivity.selectedKitchen.timeSlots!=null&&MainActivity.selectedKitchen.timeSlots.length!=0)
		{
			orderTime=MainActivity.selectedKitchen.timeSlots[0];
			isExpress=false;
		}
		else if(MainActivity.selectedKitchen.timeSlots!=null && MainActivity.selectedKitchen.timeSlots.length!=0)
		{
			orderTime=MainActivity.selectedKitchen.timeSlots[0];
			isExpress=false;
		}
		else
		{
			orderTime=null;
			isExpress=false;
		}
		// Shows the day as weekday, month and day of month, taken from the epoch-millisecond
		// string.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date date=new Date(Long.parseLong(orderDate));
		String dateToShow=sdf.format(date);
		mDate.setText(dateToShow);
		// Only a non-express orderTime is an epoch string that can be formatted. The express text
		// is shown as it is, and a missing slot shows a grey prompt until a location supplies
		// slots.
		if(orderTime!=null&&!isExpress)
		{
			SimpleDateFormat sdft = new SimpleDateFormat(TIME_FORMAT);
			Date time=new Date(Long.parseLong(orderTime));
			String timeToShow=sdft.format(time);
			mTime.setText(timeToShow);
			mTime.setTextColor(Color.BLACK);
		}
		else if(orderTime!=null&&isExpress)
		{
			mTime.setText(orderTime);
			mTime.setTextColor(Color.BLACK);
		}
		else if(orderTime==null)
		{
			mTime.setText("Select location first");
			mTime.setTextColor(Color.parseColor("#BEBEBE"));
		}
		// Opens the list of offered days. Picking one records whether it is a holiday, updates
		// orderDate, and resets orderTime to the express option (today, with express on), to the
		// first slot, or to null.
		View.OnClickListener dateListener=new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		        dateAdapter=new DateAdapter(getActivity().getApplicationContext());
		        
		        builderSingle.setAdapter(dateAdapter,new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// isHolidayArray runs parallel to dateArray, so the same index is used for
		            	// both arrays.
		            	if("true".equals(MainActivity.isHolidayArray[which]))
						{
		            		MainActivity.isSelectedDateHoliday=true;
						}
		            	else
		            	{
		            		MainActivity.isSelectedDateHoliday=false;
		            	}
		                // Changing the day always discards any slot picked earlier, so the time
		                // shown never belongs to a different day.
		                orderDate=MainActivity.dateArray[which];
		                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
						Date date=new Date(Long.parseLong(orderDate));
						String dateToShow=sdf.format(date);
						mDate.setText(dateToShow);
						if(MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0]))
						{
							String expressDeliveryTimeText="Within "+MainActivity.selectedKitchen.kitchenExpressDeliveryTime+" minutes from now";
							orderTime=expressDeliveryTimeText;
							isExpress=true;
							mTime.setText(orderTime);
						}
						else if(MainActivity.selectedKitchen.timeSlots!=null && MainActivity.selectedKitchen.timeSlots.length!=0)
						{
							orderTime=MainActivity.selectedKitchen.timeSlots[0];
							isExpress=false;
							SimpleDateFormat sdft = new SimpleDateFormat(TIME_FORMAT);
							Date time=new Date(Long.parseLong(orderTime));
							String timeToShow=sdft.format(time);
							mTime.setText(timeToShow);
						}
						else
						{
							orderTime=null;
							isExpress=false;
							mTime.setText("Select Location First");
						}
		                dialog.dismiss();
		            }
		        });
		        builderSingle.show();
			}
		};
		dateLay.setOnClickListener(dateListener);
		
		// Does nothing when the kitchen has no slots. Otherwise it lists TimeAdapter's rows, whose
		// numbering this handler must follow exactly.
		View.OnClickListener timeListener=new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(MainActivity.selectedKitchen.timeSlots!=null && MainActivity.selectedKitchen.timeSlots.length!=0)
				{
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
			        timeAdapter=new TimeAdapter(getActivity().getApplicationContext());
			        builderSingle.setAdapter(timeAdapter,new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// With express delivery on today, the first entry is the express option
			            	if(MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0]))
			            	{
			            		// Row 0 is the express option, so slot rows are shifted by one;
			            		// for example, row 3 maps to timeSlots[2].
			            		if(which==0)
		            			{
			            			String expressDeliveryTimeText="Within "+MainActivity.selectedKitchen.kitchenExpressDeliveryTime+" minutes from now";
			        				orderTime=expressDeliveryTimeText;
			        				isExpress=true;
			        				mTime.setText(orderTime);
		            			}
			            		else
			            		{
			            			orderTime=MainActivity.selectedKitchen.timeSlots[which-1];
			            			isExpress=false;
			            			SimpleDateFormat sdft = new SimpleDateFormat(TIME_FORMAT);
			    					Date time=new Date(Long.parseLong(orderTime));
			    					String timeToShow=sdft.format(time);
			    					mTime.setText(timeToShow);
			            		}
			            	}
			            	else
			            	{
			            		// Without express today, rows map one to one, so row 3 maps to
			            		// timeSlots[3].
			            		orderTime=MainActivity.selectedKitchen.timeSlots[which];
		            			isExpress=false;
		            			SimpleDateFormat sdft = new SimpleDateFormat(TIME_FORMAT);
		    					Date time=new Date(Long.parseLong(orderTime));
		    					String timeToShow=sdft.format(time);
		    					mTime.setText(timeToShow);
			            	}
			            dialog.dismiss();
			            }
			        });
			        builderSingle.show();
				}
			}
		};
		timeLay.setOnClickListener(timeListener);
			
		
		// The location path is shown only when one is set. Otherwise the layout's own text stays.
		if(MainActivity.finalLocationItem.locationPath!=null)
		{
			mLocation.setText(MainActivity.finalLocationItem.locationPath);
		}
		
		
		/**This is the points rewards layout**/
		discount=0;
		discountPoints=0;
		pointsFinal=0;
		
		// The points stepper appears only when there is a non-empty session id. Guests get no
		// redemption controls, and the points view stays null for them.
		if((MainActivity.sessionId!=null&&!"".equals(MainActivity.sessionId)))
		{
			pointsLayout.setVisibility(View.VISIBLE);
			lineAbovePoints.setVisibility(View.VISIBLE);
			// The label reads chosen/available and starts at 0, for example 0/250.
			String initialPoints="0/"+MainActivity.points;
			
			View layoutItem = getActivity().getLayoutInflater().inflate(R.layout.points_layout, null);
			TextView minus=(TextView)layoutItem.findViewById(R.id.redeemMinus);
			points=(TextView)layoutItem.findViewById(R.id.redeemPoints);
			points.setTypeface(MainActivity.typeface2);
			TextView redeemFixedText=(TextView)layoutItem.findViewById(R.id.redeemFixedText);
			redeemFixedText.setTypeface(MainActivity.typeface2);
			TextView plus=(TextView)layoutItem.findViewById(R.id.redeemPlus);
			points.setText(initialPoints);
			minus.setOnClickListener(new OnClickListener() 
			{
				
				public void onClick(View v) 
				{
					// Steps down by one block, or falls to zero once the chosen points are no more
					// than one block. With a block of 100, 300 becomes 200, while 100 becomes 0.
					// The total after discount is then recomputed as the pre-discount total minus
					// the coupon and points discounts.
					if(pointsFinal>Integer.parseInt(MainActivity.pointsBlockSize))
					{
						pointsFinal=pointsFinal-Integer.parseInt(MainActivity.pointsBlockSize);
						points.setText(Integer.toString(pointsFinal)+"/"+MainActivity.points);
						discountPoints=discountPoints-Integer.parseInt(MainActivity.pointsBlockSize);
						totalAfterDiscount=totalBeforeDiscount-discount-discountPoints;
						mDiscount.setText(Integer.toString(discount+discountPoints));
						mTAD.setText(Integer.toString(totalAfterDiscount));
						double vatDouble=VAT_FACTOR*totalAfterDiscount;
						int VATAmount=(int) vatDouble;
					}
					else
					{
						pointsFinal=0;
						points.setText(Integer.toString(pointsFinal)+"/"+MainActivity.points);
						discountPoints=0;
						totalAfterDiscount=totalBeforeDiscount-discount-discountPoints;
						mDiscount.setText(Integer.toString(discount+discountPoints));
						mTAD.setText(Integer.toString(totalAfterDiscount));
						double vatDouble=VAT_FACTOR*totalAfterDiscount;
						int VATAmount=(int) vatDouble;
					}
				}
			});
		
		plus.setOnClickListener(new OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// Adds one block only while the points after the step stay within the balance and
				// the combined discount after the step stays within the pre-discount total shown.
				// With 250 points and a block of 100 the label goes 0/250, 100/250, 200/250 and
				// stops, since 200 > 250 − 100. With a total of 150 and no coupon it stops at 100,
				// since 100 + 100 > 150.
				if((MainActivity.sessionId!=null&&!"".equals(MainActivity.sessionId)) && (pointsFinal<=(Integer.parseInt(MainActivity.points)-Integer.parseInt(MainActivity.pointsBlockSize))) && (discount+discountPoints+Integer.parseInt(MainActivity.pointsBlockSize))<=Integer.parseInt(mTBD.getText().toString()))
				{
					pointsFinal=pointsFinal+Integer.parseInt(MainActivity.pointsBlockSize);
					points.setText(Integer.toString(pointsFinal)+"/"+MainActivity.points);
					discountPoints=discountPoints+Integer.parseInt(MainActivity.pointsBlockSize);
					totalAfterDiscount=totalBeforeDiscount-discount-discountPoints;
					mDiscount.setText(Integer.toString(discount+discountPoints));
					mTAD.setText(Integer.toString(totalAfterDiscount));
					double vatDouble=VAT_FACTOR*totalAfterDiscount;
					int VATAmount=(int) vatDouble;
				}
			}
		});
		// Attached only in the signed-in branch. updateCouponUI checks the session before touching
		// points, because the view is null otherwise.
		pointsLayout.addView(layoutItem);
		}
		else
		{
			pointsLayout.setVisibility(View.GONE);
			lineAbovePoints.setVisibility(View.GONE);
		}
		
		// The same list object as MainActivity's cart, so the bill and both request payloads use
		// the same items.
		checkoutCartList=MainActivity.globalCartList;
		double vatDouble=VAT_FACTOR*MainActivity.totalPrice;
		int VATAmount=(int) vatDouble;
		totalBeforeDiscount=MainActivity.totalPrice;
		mTBD.setText(Integer.toString(totalBeforeDiscount));
		mDiscount.setText(Integer.toString(discount));
		
		// This local variable shadows the static totalAfterDiscount. The static keeps its previous
		// value until a points button or updateUI assigns it.
		int totalAfterDiscount=totalBeforeDiscount-discount;
		mTAD.setText(Integer.toString(totalAfterDiscount));
		// Adds one bill row per cart line: the name, "price X quantity" and the line total. For
		// example, price 120 and quantity 3 give ₹120 X 3 and ₹360. Passing i as the position
		// keeps the rows in cart order.
		for(int i=0;i<checkoutCartList.size();i++)
		{
			String itemName=checkoutCartList.get(i).foodName;
			String itemCalculation="₹"+checkoutCartList.get(i).price+" X "+checkoutCartList.get(i).quantity;
			int price=checkoutCartList.get(i).price;
			String itemTotal="₹"+Integer.toString((checkoutCartList.get(i).quantity)*price);
			inflateEntry(mDetails,itemName,itemCalculation,itemTotal,i);
		}
		
		// Index 0 cash, 1 PayU, 2 Paytm, 3 Mobikwik, 4 card, 5 net banking
		whichPaymentMethod=new int[6];
		// Cash on delivery is selected to start. Only cash keeps the plain place-order label, and
		// every other method switches the button to proceed-to-payment.
		for(int i=0;i<whichPaymentMethod.length ; i++)
		{
			whichPaymentMethod[i]=0;
		}
		whichPaymentMethod[0]=1;
		checkCash.setImageResource(R.drawable.checkbox);
		checkCard.setImageResource(R.drawable.box);
		checkNet.setImageResource(R.drawable.box);
		checkPayU.setImageResource(R.drawable.box);
		checkPaytm.setImageResource(R.drawable.box);
		checkMobi.setImageResource(R.drawable.box);
		mPlaceOrder.setText(getActivity().getResources().getString(R.string.place_order));
		
		// Each payment row's handler rewrites all six flags and all six check images, so the
		// selection stays one-hot whatever was chosen before.
		mCOD.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v) 
			{
				whichPaymentMethod[0]=1;
				whichPaymentMethod[1]=0;
				whichPaymentMethod[2]=0;
				whichPaymentMethod[3]=0;
				whichPaymentMethod[4]=0;
				whichPaymentMethod[5]=0;
				checkCash.setImageResource(R.drawable.checkbox);
				checkCard.setImageResource(R.drawable.box);
				checkNet.setImageResource(R.drawable.box);
				checkPayU.setImageResource(R.drawable.box);
				checkPaytm.setImageResource(R.drawable.box);
				checkMobi.setImageResource(R.drawable.box);
				mPlaceOrder.setText(getActivity().getResources().getString(R.string.place_order));
			}
		});
		
		mOnline.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v) 
			{
				whichPaymentMethod[0]=0;
				whichPaymentMethod[1]=1;
				whichPaymentMethod[2]=0;
				whichPaymentMethod[3]=0;
				whichPaymentMethod[4]=0;
				whichPaymentMethod[5]=0;
				checkCash.setImageResource(R.drawable.box);
				checkCard.setImageResource(R.drawable.box);
				checkNet.setImageResource(R.drawable.box);
				checkPayU.setImageResource(R.drawable.checkbox);
				checkPaytm.setImageResource(R.drawable.box);
				checkMobi.setImageResource(R.drawable.box);
				mPlaceOrder.setText(getActivity().getResources().getString(R.string.proceed_to_payment));
			}
		});
		
		mWallet.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v) 
			{
				whichPaymentMethod[0]=0;
				whichPaymentMethod[1]=0;
				whichPaymentMethod[2]=1;
				whichPaymentMethod[3]=0;
				whichPaymentMethod[4]=0;
				whichPaymentMethod[5]=0;
				checkCash.setImageResource(R.drawable.box);
				checkCard.setImageResource(R.drawable.box);
				checkNet.setImageResource(R.drawable.box);
				checkPayU.setImageResource(R.drawable.box);
				checkPaytm.setImageResource(R.drawable.checkbox);
				checkMobi.setImageResource(R.drawable.box);
				mPlaceOrder.setText(getActivity().getResources().getString(R.string.proceed_to_payment));
			}
		});
		
	    mMobikwik.setOnClickListener(new OnClickListener()
	    {
					
					public void onClick(View v) 
					{
						whichPaymentMethod[0]=0;
						whichPaymentMethod[1]=0;
						whichPaymentMethod[2]=0;
						whichPaymentMethod[3]=1;
						whichPaymentMethod[4]=0;
						whichPaymentMethod[5]=0;
						checkCash.setImageResource(R.drawable.box);
						checkCard.setImageResource(R.drawable.box);
						checkNet.setImageResource(R.drawable.box);
						checkPayU.setImageResource(R.drawable.box);
						checkPaytm.setImageResource(R.drawable.box);
						checkMobi.setImageResource(R.drawable.checkbox);
						mPlaceOrder.setText(getActivity().getResources().getString(R.string.proceed_to_payment));
					}
		});
		
		mCard.setOnClickListener(new OnClickListener()
		{
					
					public void onClick(View v) 
					{
						whichPaymentMethod[0]=0;
						whichPaymentMethod[1]=0;
						whichPaymentMethod[2]=0;
						whichPaymentMethod[3]=0;
						whichPaymentMethod[4]=1;
						whichPaymentMethod[5]=0;
						checkCash.setImageResource(R.drawable.box);
						checkCard.setImageResource(R.drawable.checkbox);
						checkNet.setImageResource(R.drawable.box);
						checkPayU.setImageResource(R.drawable.box);
						checkPaytm.setImageResource(R.drawable.box);
						checkMobi.setImageResource(R.drawable.box);
						mPlaceOrder.setText(getActivity().getResources().getString(R.string.proceed_to_payment));
					}
		});
		
				mNetB.setOnClickListener(new OnClickListener()
				{
					
					public void onClick(View v) 
					{
						whichPaymentMethod[0]=0;
						whichPaymentMethod[1]=0;
						whichPaymentMethod[2]=0;
						whichPaymentMethod[3]=0;
						whichPaymentMethod[4]=0;
						whichPaymentMethod[5]=1;
						checkCash.setImageResource(R.drawable.box);
						checkCard.setImageResource(R.drawable.box);
						checkNet.setImageResource(R.drawable.checkbox);
						checkPayU.setImageResource(R.drawable.box);
						checkPaytm.setImageResource(R.drawable.box);
						checkMobi.setImageResource(R.drawable.box);
						mPlaceOrder.setText(getActivity().getResources().getString(R.string.proceed_to_payment));
					}
				});
		
		
		// Hides the keyboard, then checks the name, mobile, e-mail, coupon code and delivery time
		// in that order, showing a dialog for the first one missing. A coupon request is built and
		// sent only when all of them are present.
		mApply.setOnClickListener(new View.OnClickListener() 
			{
				
				public void onClick(View v) 
				{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
					
					if(mName.getText().toString()==null || "".equals(mName.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("NAME REQUIRED", getActivity().getResources().getString(R.string.no_name_checkout), dialogClickListener);
					}
					else if(mMobile.getText().toString()==null || "".equals(mMobile.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("MOBILE NUMBER REQUIRED", getActivity().getResources().getString(R.string.no_number_checkout), dialogClickListener);
					}
					else if(mEmail.getText().toString()==null || "".equals(mEmail.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("E-MAIL REQUIRED", getActivity().getResources().getString(R.string.no_mail_checkout), dialogClickListener);
					}
					else if(mCouponCode.getText().toString()==null || "".equals(mCouponCode.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("COUPON CODE REQUIRED", getActivity().getResources().getString(R.string.no_coupon_checkout), dialogClickListener);
					}
					else if(orderTime==null)
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("NO DELIVERY TIME", getActivity().getResources().getString(R.string.no_time_checkout), dialogClickListener);
					}
					else
					{
						SendWrapperForCoupon sendWrapperForCoupon=new SendWrapperForCoupon();
						sendWrapperForCoupon.finalPath=MainActivity.finalLocationItem.locationPath;
						sendWrapperForCoupon.dateEpoch=Long.parseLong(orderDate);
						// Express requests carry a delivery time of 0, because orderTime then
						// holds display text that Long.parseLong cannot read.
						if(isExpress!=null && isExpress)
						{
							sendWrapperForCoupon.timeEpoch=0L;
						}
						else
						{
							sendWrapperForCoupon.timeEpoch=Long.parseLong(orderTime);
						}
						sendWrapperForCoupon.totalPrice=totalBeforeDiscount;
						sendWrapperForCoupon.finalPathId=MainActivity.finalLocationItem.locationId;
						// The discount sent combines any accepted coupon discount with the points
						// discount.
						sendWrapperForCoupon.discount=discount+discountPoints;
						sendWrapperForCoupon.globalCartList=checkoutCartList;
						sendWrapperForCoupon.name=mName.getText().toString().trim();
						sendWrapperForCoupon.number=mMobile.getText().toString().trim();
						sendWrapperForCoupon.couponCode=mCouponCode.getText().toString().trim();
						sendWrapperForCoupon.kitchen=MainActivity.selectedKitchen.kitchenName;
						sendWrapperForCoupon.city=MainActivity.selectedCity;
						sendWrapperForCoupon.latitude=MainActivity.selectedKitchen.latitude;
						sendWrapperForCoupon.longitude=MainActivity.selectedKitchen.longitude;
						sendWrapperForCoupon.pointsToUse=pointsFinal;
						// Flags map to the payment-mode strings of the request. The card and
						// net-banking flags both send the same mode.
						if(whichPaymentMethod[0]==1)
						{
							sendWrapperForCoupon.paymentMethod="CASH-ON-DELIVERY";
						}
						else if(whichPaymentMethod[1]==1)
						{
							sendWrapperForCoupon.paymentMethod="PAYUMoney-ONLINE";
						}
						else if(whichPaymentMethod[2]==1)
						{
							sendWrapperForCoupon.paymentMethod="PAYTM-ONLINE";
						}
						else if(whichPaymentMethod[3]==1)
						{
							sendWrapperForCoupon.paymentMethod="MOBIKWIK-ONLINE";
						}
						else if(whichPaymentMethod[4]==1)
						{
							sendWrapperForCoupon.paymentMethod="CITRUS-ONLINE";
						}
						else if(whichPaymentMethod[5]==1)
						{
							sendWrapperForCoupon.paymentMethod="CITRUS-ONLINE";
						}
						// The request runs in the background, and the reply reaches updateCouponUI
						// on the main thread through onPostExecute.
						ApplyCouponTask applyCouponTask=new ApplyCouponTask();
						applyCouponTask.execute(sendWrapperForCoupon);
					}				
				}
			});
		
		
		// Uses the same field checks as Apply, without the coupon code, plus two more. An online
		// method is refused when the total shown is exactly "0", and the address detail must not
		// be empty. Passing all checks opens a confirmation dialog whose text depends on whether
		// cash is selected.
		mPlaceOrder.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
					
					if(mName.getText().toString()==null || "".equals(mName.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("NAME REQUIRED", getActivity().getResources().getString(R.string.no_name_checkout), dialogClickListener);
					}
					else if(mMobile.getText().toString()==null || "".equals(mMobile.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("MOBILE NUMBER REQUIRED", getActivity().getResources().getString(R.string.no_number_checkout), dialogClickListener);
					}
					else if(mEmail.getText().toString()==null || "".equals(mEmail.getText().toString().trim()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("EMAIL ID REQUIRED", getActivity().getResources().getString(R.string.no_mail_checkout), dialogClickListener);
					}
					else if((whichPaymentMethod[1]==1 || whichPaymentMethod[2]==1 || whichPaymentMethod[3]==1 || whichPaymentMethod[4]==1 || whichPaymentMethod[5]==1) && mTAD.getText().toString() != null && "0".equals(mTAD.getText().toString()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("PLEASE SELECT CASH", getActivity().getResources().getString(R.string.TAD_zero), dialogClickListener);
					}
					else if(extraLocInfo.getText()==null || "".equals(extraLocInfo.getText().toString()))
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("COMPLETE YOUR ADDRESS", getActivity().getResources().getString(R.string.no_address_extra), dialogClickListener);
					}
					else if(orderTime==null)
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) {}
					    };
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    networkUtility.customInfoDialogue("NO DELIVERY TIME", getActivity().getResources().getString(R.string.no_time_checkout), dialogClickListener);
					}
					else
					{
						
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int which) 
					         {
								switch(which)
					            {
					                // Only the positive button sends the order. The request is
					                // built after confirmation from the current fields, and
					                // couponCode here is the last code the server accepted, not
					                // the text box.
					                case DialogInterface.BUTTON_POSITIVE :
					                	
					                	SendWrapper sendWrapper=new SendWrapper();
						        		sendWrapper.finalPath=MainActivity.finalLocationItem.locationPath;
						        		sendWrapper.dateEpoch=Long.parseLong(orderDate);
						        		if(isExpress!=null && isExpress)
										{
											sendWrapper.timeEpoch=0L;
										}
										else
										{
											sendWrapper.timeEpoch=Long.parseLong(orderTime);
										}
						        		sendWrapper.totalPrice=totalBeforeDiscount;
						        		sendWrapper.finalPathId=MainActivity.finalLocationItem.locationId;
						        		sendWrapper.discount=discount+discountPoints;
						        		sendWrapper.globalCartList=checkoutCartList;
						        		sendWrapper.name=mName.getText().toString().trim();
						        		sendWrapper.number=mMobile.getText().toString().trim();
						        		// Unlike the coupon request, the order also carries the
						        		// e-mail and the address detail.
						        		sendWrapper.email=mEmail.getText().toString().trim();
						        		sendWrapper.couponCode=couponCode;
						        		sendWrapper.kitchen=MainActivity.selectedKitchen.kitchenName;
						        		sendWrapper.city=MainActivity.selectedCity;
						        		sendWrapper.latitude=MainActivity.selectedKitchen.latitude;
						        		sendWrapper.longitude=MainActivity.selectedKitchen.longitude;
						        		sendWrapper.extraLocationString=extraLocInfo.getText().toString();
						        		sendWrapper.pointsToUse=pointsFinal;
						        		if(whichPaymentMethod[0]==1)
						        		{
						        			sendWrapper.paymentMethod="CASH-ON-DELIVERY";
						        		}
						        		else if(whichPaymentMethod[1]==1)
						        		{
						        			sendWrapper.paymentMethod="PAYUMoney-ONLINE";
						        		}
						        		else if(whichPaymentMethod[2]==1)
						        		{
						        			sendWrapper.paymentMethod="PAYTM-ONLINE";
						        		}
						        		else if(whichPaymentMethod[3]==1)
						        		{
						        			sendWrapper.paymentMethod="MOBIKWIK-ONLINE";
						        		}
						        		else if(whichPaymentMethod[4]==1)
						        		{
						        			sendWrapper.paymentMethod="CITRUS-ONLINE";
						        		}
						        		else if(whichPaymentMethod[5]==1)
						        		{
						        			sendWrapper.paymentMethod="CITRUS-ONLINE";
						        		}
						        		PlaceOrderTask placeOrderTask=new PlaceOrderTask();
										placeOrderTask.execute(sendWrapper);
										break;
										
					                case DialogInterface.BUTTON_NEGATIVE : 
					                
					                break;
					            }
							  }
					    };
					    
					    
					    NetworkUtility networkUtility=new NetworkUtility(getActivity());
					    
					    // Cash orders and online orders get different confirmation texts. Both run
					    // the same listener.
					    if(whichPaymentMethod[0]==1)
					    {
						    networkUtility.customChooseDialogue("CONFIRMATION",getActivity().getResources().getString(R.string.confirm_place),dialogClickListener);
					    }
					    else
					    {
					    	networkUtility.customChooseDialogue("CONFIRMATION",getActivity().getResources().getString(R.string.confirm_place_online),dialogClickListener);
					    }
					    
					}
				}
			});
		
		return rootView;
	}
	
	/**
	 * Inflates one ordered-item row, fills its three texts and inserts it into lay at position, so
	 * calls with 0, 1, 2 and so on reproduce the cart order.
	 */
	private void inflateEntry(LinearLayout lay,String name,String calculation,String total,int position)
    {
   	
   	View layoutItem = getActivity().getLayoutInflater().inflate(R.layout.one_ordered_item,null);
   	
        TextView itemName=(TextView)layoutItem.findViewById(R.id.itemNameOrdered);
    	TextView itemCalculation=(TextView)layoutItem.findViewById(R.id.itemCalculationOrdered);
        TextView itemTotal=(TextView)layoutItem.findViewById(R.id.itemTotalOrdered);
       
        itemName.setText(name);
        itemCalculation.setText(calculation);
        itemTotal.setText(total);
		
        lay.addView(layoutItem, position);
    }
	
	/**
	 * Handles a coupon reply in one of three ways. Success replaces the totals with the server's
	 * numbers, a reply asking for cancellation offers to cancel the listed orders and retry, and
	 * anything else shows the validation message in a red toast.
	 */
	public void updateCouponUI(final GetWrapperForCoupon getWrapperForCoupon)
	{
		if(getWrapperForCoupon.status!=null && getWrapperForCoupon.status)
		{
			// A coupon replaces redeemed points: the stepper returns to 0, so the discount is the
			// coupon alone. With 100 points chosen and a coupon worth 50, the discount shown
			// becomes 50.
			if((MainActivity.sessionId!=null&&!"".equals(MainActivity.sessionId)))
			{
				pointsFinal=0;
				points.setText(Integer.toString(pointsFinal)+"/"+MainActivity.points);
				discountPoints=0;
			}
			couponCode=getWrapperForCoupon.couponCode;
			// The totals shown come from the server, but the static totalBeforeDiscount keeps the
			// value from onCreateView. Later points steps recompute from that static and the new
			// discount.
			mTBD.setText(Integer.toString(getWrapperForCoupon.totalBeforeDiscount));
			discount=getWrapperForCoupon.discount;
			mDiscount.setText(Integer.toString(getWrapperForCoupon.discount));
			mTAD.setText(Integer.toString(getWrapperForCoupon.totalAfterDiscount));
			double vatDouble=VAT_FACTOR*(getWrapperForCoupon.totalAfterDiscount);
			int VATAmount=(int) vatDouble;
			// Stores the coupon's cash-back in the static field. It is reset only by the next
			// onCreateView or the next accepted coupon.
			cashBack=getWrapperForCoupon.cashBack;
			View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_green,null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getActivity().getResources().getString(R.string.coupon_applied_successfully));
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		else if(getWrapperForCoupon.showPopup!=null && getWrapperForCoupon.showPopup)
		{
			// Confirming passes the kept coupon request and the listed order ids to
			// CancelAndApplyCouponTask. Declining changes nothing.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
		        public void onClick(DialogInterface dialog, int which) 
		        {
		         switch(which)
		         {
		              case DialogInterface.BUTTON_POSITIVE :
		            	  SendWrapperForCancel sendWrapperForCancel=new SendWrapperForCancel();
				    		sendWrapperForCancel.orderIdList=getWrapperForCoupon.orderIdList;
				    		sendWrapperForCancel.finalJson=getWrapperForCoupon.finalJSON;
				    		CancelAndApplyCouponTask cancelAndApplyCouponTask=new CancelAndApplyCouponTask();
							cancelAndApplyCouponTask.execute(sendWrapperForCancel);
							break;
									
		              case DialogInterface.BUTTON_NEGATIVE :
		            	  
		                 break;
		         }
		   }
		 };
		 NetworkUtility networkUtility=new NetworkUtility(getActivity());
		 networkUtility.customChooseDialogue("CONFIRMATION",getActivity().getResources().getString(R.string.confirm_cancel_and_apply),dialogClickListener);
		}
		else
		{
			// A refused coupon with no cancel prompt shows the server's validation text and leaves
			// the totals as they were.
			View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_red,null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getWrapperForCoupon.validationMsg);
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}
	
	/**
	 * On success, stores the order identifiers and amount, plus the date, time and location
	 * exactly as shown, in statics. It then navigates only when the selected flag matches the
	 * payment mode the server returned, so a mismatch leaves the screen as it is. On failure it
	 * toasts the validation message.
	 */
	public void updateUI(GetWrapper getWrapper)
	{
		if(getWrapper.status!=null && getWrapper.status)
		{
			totalAfterDiscount=getWrapper.totalAfterDiscount;
			orderId=getWrapper.orderId;
			mobileNo=getWrapper.mobileNo;
			sixDigitOrderId=getWrapper.sixDigitOrderId;
			finalAmountC=Integer.toString(getWrapper.totalAfterDiscount);
			// The date and time strings are built from the labels on screen, so they match what
			// the user saw rather than the raw epoch values.
			orderDateC=getActivity().getResources().getString(R.string.delivery_date)+" "+mDate.getText().toString();
			orderTimeC=getActivity().getResources().getString(R.string.delivery_time)+" "+mTime.getText().toString();
			finalLocationC=mLocation.getText().toString();
			showVerificationCallMessage=getWrapper.showVerificationCallMessage;
			// Cash goes straight to the final page. Every online mode first sets method, which
			// gotoOnlinePage can then read.
			if(whichPaymentMethod[0]==1 && "CASH-ON-DELIVERY".equals(getWrapper.paymentMode))
			{
				((MainActivity)getActivity()).gotoFinalPage();
			}
			else if(whichPaymentMethod[1]==1 && "PAYUMoney-ONLINE".equals(getWrapper.paymentMode))
			{
				method="PAYU";
				((MainActivity)getActivity()).gotoOnlinePage();
			}
			else if(whichPaymentMethod[2]==1 && "PAYTM-ONLINE".equals(getWrapper.paymentMode))
			{
				method="PAYTM";
				((MainActivity)getActivity()).gotoOnlinePage();
			}
			else if(whichPaymentMethod[3]==1 && "MOBIKWIK-ONLINE".equals(getWrapper.paymentMode))
			{
				method="MOBIKWIK";
				((MainActivity)getActivity()).gotoOnlinePage();
			}
			else if(whichPaymentMethod[4]==1 && "CITRUS-ONLINE".equals(getWrapper.paymentMode))
			{
				// Card and net banking share one payment mode and one provider key, so both flags
				// lead to the same online page.
				method="CITRUS";
				((MainActivity)getActivity()).gotoOnlinePage();
			}
			else if(whichPaymentMethod[5]==1 && "CITRUS-ONLINE".equals(getWrapper.paymentMode))
			{
				method="CITRUS";
				((MainActivity)getActivity()).gotoOnlinePage();
			}
		}
		else
		{
			View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_red,null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getWrapper.validationMsg);
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}	
		
		/**
		 * List model for the time dialog, which must number its rows the same way as timeListener.
		 * With express on for today, row 0 is the express option and row n is timeSlots[n−1];
		 * otherwise row n is timeSlots[n].
		 */
		class TimeAdapter extends BaseAdapter
		{
			TimeAdapter(Context context)
			{
				
			}
			/**
			 * Counts one extra row for the express option, so 5 slots give 6 rows when express
			 * applies. timeListener creates this adapter only when timeSlots is non-empty.
			 */
			public int getCount() 
			{
				if((MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0])))
				{
					return (MainActivity.selectedKitchen.timeSlots.length + 1);
				}
				else
				{
					return (MainActivity.selectedKitchen.timeSlots.length);
				}
			}
	
			/**
			 * Returns the express text for row 0 in express mode and the raw epoch string for
			 * every other row, following the same shift as getCount.
			 */
			public Object getItem(int position) 
			{
				if((MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0])))
				{
					if(position==0)
					{
						String expressDeliveryTimeText="Within "+MainActivity.selectedKitchen.kitchenExpressDeliveryTime+" minutes from now";
						return expressDeliveryTimeText;
					}
					else
					{
						return MainActivity.selectedKitchen.timeSlots[position-1];
					}
				}
				else
				{
					return MainActivity.selectedKitchen.timeSlots[position];
				}
			}
	
			public long getItemId(int position) 
			{
				return position;
			}
			
			class ViewHolder
			{
				TextView timeText;
				ViewHolder(View v)
				{
					timeText=(TextView)v.findViewById(R.id.locText);
				}
			}
			
			/**
			 * Reuses the recycled row through its ViewHolder tag, then formats the row's slot time
			 * and decides its colour against a cutoff taken from the server's clock.
			 */
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View row=convertView;
				ViewHolder holder=null;
				
				if(row==null)
				{
					LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					row=mInflater.inflate(R.layout.location_item, parent, false);
					holder=new ViewHolder(row);
					row.setTag(holder);
				}
				else
				{
					holder=(ViewHolder)row.getTag();
				}
				// MainActivity.serverTime is epoch milliseconds in text form, and the cutoff is
				// one hour after it. For example, with the server at 12:30 the cutoff is 13:30, so
				// a 13:00 slot is grey and a 14:00 slot is black.
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
				Date serverTime=new Date(Long.parseLong(MainActivity.serverTime));
				Calendar c = Calendar.getInstance();
			    c.setTime(serverTime);
			    c.add(Calendar.HOUR_OF_DAY, 1);
			    // Slots earlier than one hour after server time are greyed out
			    Long relevantEpoch = c.getTimeInMillis();
				String timeToShow;
				if((MainActivity.expressOn!=null && MainActivity.expressOn==true && orderDate.equals(MainActivity.dateArray[0])))
				{
					if(position==0)
					{
						String expressDeliveryTimeText="Within "+MainActivity.selectedKitchen.kitchenExpressDeliveryTime+" minutes from now";
						holder.timeText.setText(expressDeliveryTimeText);
						holder.timeText.setTextColor(Color.BLACK);
						holder.timeText.setTypeface(MainActivity.typeface2);
					}
					else
					{
						Date thisTime=new Date(Long.parseLong(MainActivity.selectedKitchen.timeSlots[position-1]));
						timeToShow=sdf.format(thisTime);
						// daysToAdd is the position whose dateArray entry is orderDate itself, or
						// 0 when none matches. The slot is moved forward that many days before the
						// comparison, so a 10:00 slot on the next day lies past a cutoff of 13:30
						// today.
						int daysToAdd=0;
						if(orderDate != null)
						{
							for(int i=0;i<MainActivity.dateArray.length;i++)
							{
								if(MainActivity.dateArray[i]==(orderDate))
								{
									daysToAdd=i;
									break;
								}
							}
						}
						Date timeSlotModified=new Date(Long.parseLong(MainActivity.selectedKitchen.timeSlots[position-1]));
						Calendar c1 = Calendar.getInstance();
					    c1.setTime(timeSlotModified);
					    c1.add(Calendar.DAY_OF_MONTH, daysToAdd);
					    Long timeSlotModifiedEpoch = c1.getTimeInMillis();
						holder.timeText.setText(timeToShow);
						holder.timeText.setTypeface(MainActivity.typeface2);
						if(timeSlotModifiedEpoch<relevantEpoch)
						{
							holder.timeText.setTextColor(Color.parseColor("#BEBEBE"));
						}
						else
						{
							holder.timeText.setTextColor(Color.BLACK);
						}
					}
				}
				else
				{
					Date thisTime=new Date(Long.parseLong(MainActivity.selectedKitchen.timeSlots[position]));
					timeToShow=sdf.format(thisTime);
					// Same day-shift and cutoff logic as the express branch, applied without the
					// one-row offset.
					int daysToAdd=0;
					if(orderDate != null)
					{
						for(int i=0;i<MainActivity.dateArray.length;i++)
						{
							if(MainActivity.dateArray[i]==(orderDate))
							{
								daysToAdd=i;
								break;
							}
						}
					}
					Date timeSlotModified=new Date(Long.parseLong(MainActivity.selectedKitchen.timeSlots[position]));
					Calendar c1 = Calendar.getInstance();
				    c1.setTime(timeSlotModified);
				    c1.add(Calendar.DAY_OF_MONTH, daysToAdd);
				    Long timeSlotModifiedEpoch = c1.getTimeInMillis();
					holder.timeText.setText(timeToShow);
					holder.timeText.setTypeface(MainActivity.typeface2);
					if(timeSlotModifiedEpoch<relevantEpoch)
					{
						holder.timeText.setTextColor(Color.parseColor("#BEBEBE"));
					}
					else
					{
						holder.timeText.setTextColor(Color.BLACK);
					}
				}
				return row;
			}
		}
	
	
	
	/**
	 * List model for the date dialog, with one row per dateArray entry. Holidays get a "(Holiday)"
	 * suffix and grey text. The colour is the only difference, because the dialog handler still
	 * accepts a holiday row and records it in MainActivity.isSelectedDateHoliday.
	 */
	class DateAdapter extends BaseAdapter
	{
		DateAdapter(Context context)
		{
			
		}
		public int getCount() 
		{
			
				return MainActivity.dateArray.length;
		}

		public Object getItem(int position) 
		{
			
				return MainActivity.dateArray[position];
		}

		public long getItemId(int position) 
		{
			return position;
		}
		
		class ViewHolder
		{
			TextView dateText;
			ViewHolder(View v)
			{
				dateText=(TextView)v.findViewById(R.id.locText);
			}
		}
		
		/**
		 * Each row formats its epoch-millisecond entry with DATE_FORMAT. isHolidayArray needs at
		 * least as many entries as dateArray, because it is read at the same position without a
		 * check.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row=convertView;
			ViewHolder holder=null;
			
			if(row==null)
			{
				LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				row=mInflater.inflate(R.layout.location_item, parent, false);
				holder=new ViewHolder(row);
				row.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)row.getTag();
			}
			    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				Date date=new Date(Long.parseLong(MainActivity.dateArray[position]));
				String thisDate=sdf.format(date);
				holder.dateText.setText(thisDate);
				holder.dateText.setTypeface(MainActivity.typeface2);
				if(MainActivity.isHolidayArray[position].equals("true"))
				{
					holder.dateText.setText(thisDate+"(Holiday)");
					holder.dateText.setTextColor(Color.parseColor("#BEBEBE"));
				}
				else
				{
					holder.dateText.setTextColor(Color.BLACK);
				}
			return row;
		}
		}
	
	
    /**************************SEND DATA TO PLACE ORDER*******************************/
    
	public class SendWrapper 
	{
		/**
		 * Snapshot of the checkout inputs handed to PlaceOrderTask. dateEpoch and timeEpoch are
		 * epoch milliseconds, and timeEpoch is 0 for express.
		 */
		public String finalPath;
		public long dateEpoch;
		public long timeEpoch;
		public int totalPrice;
		public String finalPathId;
		/**
		 * The coupon and points discounts combined. The request subtracts it from totalPrice.
		 */
		public int discount;
		public ArrayList<CartItem> globalCartList;
		public String name;
		public String number;
		public String email;
		public String couponCode;
		public String paymentMethod;
		public int pointsToUse;
		public String kitchen;
		public String city;
		/**
		 * Kitchen coordinates. PlaceOrderTask calls toString on both when it saves a new location,
		 * so they must be non-null at that point.
		 */
		public Double latitude;
		public Double longitude;
		/**
		 * The address detail the user typed, sent as customerAddressComplete and stored with a new
		 * location.
		 */
		public String extraLocationString;
	}
	
	/**
	 * Posts the order and, when the server accepts it, records it locally. onPostExecute passes
	 * the result to updateUI unless an error was collected.
	 */
	private class PlaceOrderTask extends AsyncTask<SendWrapper,Integer,GetWrapper>
	{
		String message;
		private TransparentProgressDialog progressDialog;
		@Override
		protected void onPreExecute() 
		{
			// The dialog cannot be cancelled, so the user cannot leave the screen while the order
			// is in flight.
			progressDialog = new TransparentProgressDialog(getActivity(),R.drawable.rotating_progress_bar_spoon);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		/**
		 * Chooses the express or regular order endpoint from isExpress and posts the JSON body,
		 * with MainActivity.sessionId sent as the Cookie header.
		 */
		protected String returnPlaceOrderData(JSONObject mRequest) throws Exception 
		{
			String url;
			if(isExpress!=null && isExpress)
			{
				url="https://mealorders.example/order/take/express/v1/";
			}
			else
			{
				url="https://mealorders.example/order/take/v1/";
			}
			URL object=new URL(url); 
			HttpURLConnection con = null;
			String response=null;
			// count is 1, so the order is posted at most once. The two coupon tasks use the same
			// loop with four attempts.
			int count=1;
			int i;
			for(i = 0; i < count; i++) 
			{
			    try 
			    {
			    	Log.i(TAG, "TRY NO: "+i);
			        con = (HttpURLConnection) object.openConnection();
			        con.setDoOutput(true);
			        con.setDoInput(true);
			        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8" );
			        con.setRequestProperty("Accept", "application/json");
			        con.setRequestProperty("Cookie", MainActivity.sessionId);
			        con.setRequestMethod("POST");
			        // Allows 12 seconds to connect and 15 to read, longer than the coupon calls' 4
			        // seconds each.
			        con.setConnectTimeout(12000);
				    con.setReadTimeout(15000);
				    OutputStreamWriter wr=new OutputStreamWriter(con.getOutputStream());
				    wr.write(mRequest.toString());
				    wr.flush();
				    StringBuilder sb = new StringBuilder();
				    // A 200 reply is read line by line into the response. Any other status records
				    // an exception and still ends the loop with a null response, so onPostExecute
				    // takes the error path.
				    if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				    {
				      Log.i(TAG, "EVERYTHING IS OK");
				      BufferedReader br =new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				      String line;
				      while ((line = br.readLine()) !=null) 
				      {
				         sb.append(line+"\n");
				      }
				      br.close();
				      System.out.println(""+sb.toString());
				      response=sb.toString();
				    } 
				    else 
				    {
				        System.out.println(con.getResponseMessage());
				        Exception e = new Exception("Response code not 200");
				        exceptions.add(e);
				    }
			    } 
			    catch(MalformedURLException e) 
			    {
			        con.disconnect();
			        continue;
			    } 
			    catch(IOException e) 
			    {
			        con.disconnect();
			        continue;
			    }
			    catch(Exception e)
			    {
			    	Log.i(TAG, "",e);
			        con.disconnect();
			        continue;
			    }
			    finally
			    {
			        con.disconnect();
			    }
			    // Reached only when the try block completed without throwing. A thrown exception
			    // skips this line through continue, and after count such failures i equals count.
			    break;
			}
			// With count 1, a single IOException leaves i at 1, so this throws and doInBackground
			// records the failure.
			if(count==i)
			{
			Exception e = new Exception("Failed to download after "+count+" attempt");
		       	exceptions.add(e);
		       	throw e;
			}
			return response;
		}
		
		@Override
		protected GetWrapper doInBackground(SendWrapper... params) 
		{
			// A fresh list for each run, so errors from an earlier task do not fail this one.
			exceptions=new ArrayList<Exception>();
			String finalPath=params[0].finalPath;
			Long dateEpoch=params[0].dateEpoch;
			Long timeEpoch=params[0].timeEpoch;
			int totalPrice=params[0].totalPrice;
			String finalPathId=params[0].finalPathId;
			int discount=params[0].discount;
			ArrayList<CartItem> cartItems=params[0].globalCartList;
			String name=params[0].name;
			String number=params[0].number;
			String mail=params[0].email;
			String paymentMethod=params[0].paymentMethod;
			String couponCodeProvided=params[0].couponCode;
			int pointsToUse=params[0].pointsToUse;
			String kitchen=params[0].kitchen;
		    String city=params[0].city;
		    Double latitude=params[0].latitude;
			Double longitude=params[0].longitude;
			String extraLocInfo=params[0].extraLocationString;
			// Each cart item becomes {id, quantity}, and deliveryLocation is a one-element array
			// holding the path. The after-discount amount is totalPrice minus the combined
			// discount, for example 500 − (50 + 100) = 350.
			JSONObject cart=new JSONObject();
			JSONArray foodArray=new JSONArray();
			for(int i=0;i<cartItems.size();i++)
			{
				try
				{
					JSONObject food=new JSONObject();
					food.put("id", cartItems.get(i).foodId);
					food.put("quantity", cartItems.get(i).quantity);
					foodArray.put(i, food);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			JSONObject customerDetails=new JSONObject();
			try
			{
				customerDetails.put("name", name);
				customerDetails.put("number", number);
				customerDetails.put("email", mail);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			JSONArray finalPathArray=new JSONArray();
			finalPathArray.put(finalPath);
			try
			{
			cart.put("deliveryLocationId",finalPathId);
			cart.put("deliveryLocation", finalPathArray);
			cart.put("deliveryDay", dateEpoch);
			cart.put("deliveryTime", timeEpoch);
			cart.put("foodItems", foodArray);
			// Fields the order does not have yet are sent as empty strings or JSON null.
			cart.put("id", "");
			cart.put("coupon", JSONObject.NULL);
			cart.put("customer", customerDetails);
			cart.put("couponId", JSONObject.NULL);
			cart.put("orderId", "");
			cart.put("deliveryBoy", "");
			cart.put("status", "");
			cart.put("totalAmountBeforeDiscount", totalPrice);
			cart.put("isHomeDelivery", false);
			cart.put("totalAmountAfterDiscount", (totalPrice-discount));
			cart.put("pointsToUse", pointsToUse);
			cart.put("paymentMode", paymentMethod);
			cart.put("kitchen", kitchen);
			cart.put("city", city);
			cart.put("latitude", latitude);
			cart.put("longitude", longitude);
			cart.put("customerAddressComplete", extraLocInfo);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			// The outer envelope holds the cart, the accepted coupon code, the version code and
			// the platform.
			JSONObject finalJSON=new JSONObject();
			try 
			{
				finalJSON.put("cart", cart);
				finalJSON.put("isOptInSelected", true);
				finalJSON.put("couponCode",couponCodeProvided);
				finalJSON.put("versionCode",VERSION_CODE);
				finalJSON.put("platform", PLATFORM);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			// Defaults returned when the request fails or is refused. paymentMode starts as the
			// requested method and is replaced by the server's value on success.
			Boolean status=false;
			String orderId="";
            String sixDigitOrderId="";
			String mobileNo="";
			String validation="";
			String paymentMode=paymentMethod;
			int totalAmountCalculatedByServer=0;
			int finalAmount=0;
			int discountAmt=0;
			Boolean showVerificationCallMessage=false;
			String sessionIdForOnline="";
			try 
			{
				String responseBody=returnPlaceOrderData(finalJSON);
				// The reply is a JSON array. Each element overwrites status, so the last element
				// decides the outcome. An accepted element must contain cart[0] with the order
				// ids, customer mobile and amounts, or a JSONException stops parsing and is
				// recorded.
				JSONArray JsonResponseArray = new JSONArray(responseBody);
				for(int i = 0; i < JsonResponseArray.length(); i++) 
				{
		        	JSONObject orderDetails = JsonResponseArray.getJSONObject(i);
		        	status=orderDetails.getBoolean("status");
		        	if(status==false)
        			{
        				validation=orderDetails.getString("validation");
        			}
		            if(status)
		            {
		                JSONArray ncart=orderDetails.getJSONArray("cart");
		                JSONObject ncartObj=ncart.getJSONObject(0);
		                orderId=ncartObj.getString("orderId");
		                sixDigitOrderId=ncartObj.getString("sixDigitOrderId");
		                JSONObject customer=ncartObj.getJSONObject("customer");
		                mobileNo=customer.getString("mobileNo");
		                totalAmountCalculatedByServer=ncartObj.getInt("totalAmountCalculatedByServer");
		                finalAmount=ncartObj.getInt("finalAmount");
		                discountAmt=ncartObj.getInt("discountAmt");
		                String orderStatusActual=ncartObj.getString("orderStatusActual");
		                // A status equal to this value turns on the verification-call message for
		                // updateUI.
		                if(orderStatusActual!=null && orderStatusActual.equals("VFCN Pending"))
		                {
		                	showVerificationCallMessage=true;
		                }
		                paymentMode=orderDetails.getString("paymentMode");
		            }
		        }
				// Local bookkeeping runs only for an accepted order: one my_orders_all row, one
				// my_order_cart_history row per cart item, and then the delivery location is
				// marked as current.
				if(status)
				{
					mDbHelper=new DataBaseHelper(getActivity());
					
					/**WE NEED TO SAVE STRINGS FIRST IN ARRAY LIST AND THEN PUT THEM IN CORRECT TABLE**/	
					String[] myOrdersAllColumns={"order_id","location_id","date","time"};
					// The date and time saved are the labels shown on screen, not the epoch values
					// that were sent.
					String[] allMyOrdersRow={orderId,finalPathId,mDate.getText().toString(),mTime.getText().toString()};
					ArrayList<String[]> allMyOrdersAllRows=new ArrayList<String[]>();
					allMyOrdersAllRows.add(0,allMyOrdersRow);
					mDbHelper.putRows("my_orders_all", myOrdersAllColumns, allMyOrdersAllRows);
					
					String[] myOrderCartHistoryColumns={"order_id","item_id","purchase_price","quantity","item_name"};
					ArrayList<String[]> allMyOrderCartItemsRows=new ArrayList<String[]>();
					for(int i=0;i<cartItems.size();i++)
					{
						String[] orderCartItems={orderId,Integer.toString(cartItems.get(i).foodId),Integer.toString(cartItems.get(i).price),Integer.toString(cartItems.get(i).quantity),cartItems.get(i).foodName};
						allMyOrderCartItemsRows.add(i, orderCartItems);
					}
					mDbHelper.putRows("my_order_cart_history", myOrderCartHistoryColumns, allMyOrderCartItemsRows);
					// For a known location, refreshes its last-used time and makes it the only
					// current row by clearing is_current everywhere before setting it on this id.
					// For a new location, clears is_current and then inserts it as the current
					// one.
					String[] isThere =mDbHelper.getRawStringArray("select '1' as is_there from my_locations where id = ? ;","is_there",new String[]{finalPathId});
				    if(isThere!=null && "1".equals(isThere[0]))
				    {
				    	mDbHelper.updateRow("my_locations", "last_used_time", Long.toString(System.currentTimeMillis()), "id = ?", new String[]{finalPathId});
				        mDbHelper.updateRow("my_locations", "is_current", "0", null, null);
				        mDbHelper.updateRow("my_locations", "is_current", "1", "id = ?", new String[]{finalPathId});
				    }
				    else
				    {
				        mDbHelper.updateRow("my_locations", "is_current", "0", null, null);
				    	String[] myLocationsColumns={"id","last_used_time","is_current","name","city","latitude","longitude","extraLocInfo"};
				    	String[] myLocationRow={finalPathId,Long.toString(System.currentTimeMillis()),"1",finalPath,city,latitude.toString(),longitude.toString(),extraLocInfo};
				    	ArrayList<String[]> allMyLocationRows=new ArrayList<String[]>();
				    	allMyLocationRows.add(0, myLocationRow);
				    	mDbHelper.putRows("my_locations", myLocationsColumns, allMyLocationRows);
				    }
				    
				    /**Store the customer's name, number and e-mail in the session*/
				    SessionManager session=new SessionManager(getActivity().getApplicationContext());
				    session.createUnknownUser(name, number);
				    session.createEmail(mail);
				}
			}
			
			catch (IOException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
		    	e.printStackTrace();
		    	exceptions.add(e);
		    	if(progressDialog!=null)
		    	{
		    		progressDialog.dismiss();
		    	}
			}
			finally
			{
				// The helper is closed in finally whenever one exists, whether or not saving
				// succeeded.
				if(mDbHelper!=null)
				{
				mDbHelper.close();
				}
			}
			// updateUI reads only totalAfterDiscount of the three amounts. The pre-discount total
			// and discount are passed along unused there.
			GetWrapper getWrapper=new GetWrapper();
			getWrapper.status=status;
			getWrapper.validationMsg=validation;
			getWrapper.totalBeforeDiscount=totalAmountCalculatedByServer;
			getWrapper.discount=discountAmt;
			getWrapper.totalAfterDiscount=finalAmount;
			getWrapper.orderId=orderId;
			getWrapper.mobileNo=mobileNo;
			getWrapper.paymentMode=paymentMode;
			getWrapper.sessionIdForOnline=sessionIdForOnline;
			getWrapper.sixDigitOrderId=sixDigitOrderId;
			getWrapper.showVerificationCallMessage=showVerificationCallMessage;
			return getWrapper;
		}
		
		@Override
		protected void onPostExecute(GetWrapper result)
		{
			// All UI work is skipped if the fragment lost its activity while the task ran.
			if (getActivity() == null)
			{
				return;
			}
			// Any collected exception sends control to NetworkUtility.handleException instead of
			// updateUI.
			if(exceptions.size()!=0)
			{
				NetworkUtility networkUtility=new NetworkUtility(getActivity());
				networkUtility.handleException();
			}
			else
			{
				super.onPostExecute(result);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
				updateUI(result);
			}
		}
	}
	
/**********************DATA RECOVERED FROM PLACE ORDER***************************/	
	
	public class GetWrapper 
	{
		/**
		 * Result of PlaceOrderTask. status is false on any failure, and validationMsg then carries
		 * the server's reason when one was parsed.
		 */
		public Boolean status;
		public String validationMsg;
		public int totalBeforeDiscount;
		public int discount;
		public int totalAfterDiscount;
		public String orderId;
		public String mobileNo;
		public String paymentMode;
		public String sessionIdForOnline;
		public String sixDigitOrderId;
		public Boolean showVerificationCallMessage;
	}
	
/**************************TASK USED FOR APPLYING COUPONS********************************/
	
	private class ApplyCouponTask extends AsyncTask<SendWrapperForCoupon,Integer,GetWrapperForCoupon>
	{
		String message;
		private TransparentProgressDialog progressDialog;
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new TransparentProgressDialog(getActivity(),R.drawable.rotating_progress_bar_spoon);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		/**
		 * Posts to the coupon endpoint with 4-second connect and read timeouts, up to four times.
		 * An attempt that throws is retried, and one that gets any HTTP status ends the loop.
		 */
		protected String returnCouponData(JSONObject mRequest) throws Exception 
		{
			String url;
			url="https://mealorders.example/coupon/apply/";
			URL object=new URL(url); 
			HttpURLConnection con = null;
			String response=null;
			int count=4;
			int i;
			for(i = 0; i < count; i++) 
			{
			    try 
			    {
			    	Log.i(TAG, "TRY NO: "+i);
			        con = (HttpURLConnection) object.openConnection();
			        con.setDoOutput(true);
			        con.setDoInput(true);
			        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8" );
			        con.setRequestProperty("Accept", "application/json");
			        con.setRequestProperty("Cookie", MainActivity.sessionId);
			        con.setRequestMethod("POST");
			        con.setConnectTimeout(4000);
				    con.setReadTimeout(4000);
				    OutputStreamWriter wr=new OutputStreamWriter(con.getOutputStream());
				    wr.write(mRequest.toString());
				    wr.flush();
				    StringBuilder sb = new StringBuilder();
				    if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				    {
				      Log.i(TAG, "EVERYTHING IS OK");
				      BufferedReader br =new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				      String line;
				      while ((line = br.readLine()) !=null) 
				      {
				         sb.append(line+"\n");
				      }
				      br.close();
				      System.out.println(""+sb.toString());
				      response=sb.toString();
				    } 
				    else 
				    {
				        System.out.println(con.getResponseMessage());
				        Exception e = new Exception("Response code not 200");
				        exceptions.add(e);
				    }
			    } 
			    catch(Exception e)
			    {
			        con.disconnect();
			        continue;
			    }
			    finally
			    {
			        con.disconnect();
			    }
			    break;
			}
			// After four failed attempts i is 4, so the failure is recorded and thrown to
			// doInBackground.
			if(count==i)
			{
			Exception e = new Exception("Failed to download after "+count+" attempts");
		       	exceptions.add(e);
		       	throw e;
			}
			return response;
		}
		
		@Override
		protected GetWrapperForCoupon doInBackground(SendWrapperForCoupon... params) 
		{
			// A fresh list for each run, as in PlaceOrderTask.
			exceptions=new ArrayList<Exception>();
			String finalPath=params[0].finalPath;
			Long dateEpoch=params[0].dateEpoch;
			Long timeEpoch=params[0].timeEpoch;
			int totalPrice=params[0].totalPrice;
			String finalPathId=params[0].finalPathId;
			int discount=params[0].discount;
			ArrayList<CartItem> cartItems=params[0].globalCartList;
			String name=params[0].name;
			String number=params[0].number;
			String paymentMethod=params[0].paymentMethod;
			String couponCodeProvided=params[0].couponCode;
			int pointsToUse=params[0].pointsToUse;
			String kitchen=params[0].kitchen;
		    String city=params[0].city;
		    Double latitude=params[0].latitude;
			Double longitude=params[0].longitude;
			JSONObject cart=new JSONObject();
			JSONArray foodArray=new JSONArray();
			for(int i=0;i<cartItems.size();i++)
			{
				try
				{
					JSONObject food=new JSONObject();
					food.put("id", cartItems.get(i).foodId);
					food.put("quantity", cartItems.get(i).quantity);
					foodArray.put(i, food);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			JSONObject customerDetails=new JSONObject();
			try
			{
				customerDetails.put("name", name);
				customerDetails.put("number", number);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			JSONArray finalPathArray=new JSONArray();
			finalPathArray.put(finalPath);
			try
			{
			cart.put("deliveryLocationId",finalPathId);
			cart.put("deliveryLocation", finalPathArray);
			cart.put("deliveryDay", dateEpoch);
			cart.put("deliveryTime", timeEpoch);
			cart.put("foodItems", foodArray);
			cart.put("id", "");
			cart.put("coupon", JSONObject.NULL);
			cart.put("customer", customerDetails);
			cart.put("couponId", JSONObject.NULL);
			cart.put("orderId", "");
			cart.put("deliveryBoy", "");
			cart.put("status", "");
			cart.put("totalAmountBeforeDiscount", totalPrice);
			cart.put("isHomeDelivery", false);
			cart.put("totalAmountAfterDiscount", (totalPrice-discount));
			cart.put("pointsToUse", pointsToUse);
			cart.put("paymentMode", paymentMethod);
			cart.put("kitchen", kitchen);
			cart.put("city", city);
			cart.put("latitude", latitude);
			cart.put("longitude", longitude);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			// Besides the cart, the coupon request repeats the code, location id, mobile number
			// and pre-discount total, and sends isExpress as false when it is unset. The object is
			// kept in the result so that a later cancel-and-apply can reuse it.
			JSONObject finalJSON=new JSONObject();
			try 
			{
				finalJSON.put("cart", cart);
				finalJSON.put("couponCode",couponCodeProvided);
				finalJSON.put("locationID",finalPathId);
				finalJSON.put("mobileNumber",number);
				finalJSON.put("totalBeforeDiscount",totalPrice);
				finalJSON.put("versionCode",VERSION_CODE);
				finalJSON.put("platform", PLATFORM);
				if(isExpress!=null)
				{
					finalJSON.put("isExpress", isExpress);
				}
				else
				{
					finalJSON.put("isExpress",false);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			Boolean status=false;
			String validation="";
			String couponCodeReturned="";
			Boolean showPopup = false;
			JSONArray orderIdList=new JSONArray();
			int totalBeforeDiscount=0;
			int totalAfterDiscount=0;
			int discountAmount=0;
			int cashBack=0;
			try 
			{
				String responseBody=returnCouponData(finalJSON);
				JSONArray JsonResponseArray = new JSONArray(responseBody);
				// For a refused coupon, showCancelPopUp is optional: a missing or unreadable flag
				// counts as false. Only a true flag makes orderIdList required.
				for(int i = 0; i < JsonResponseArray.length(); i++) 
				{
		        	JSONObject orderDetails = JsonResponseArray.getJSONObject(i);
		        	status=orderDetails.getBoolean("status");
		        	if(status==false)
        			{
        				validation=orderDetails.getString("validation");
        				try
		        		{
		        			showPopup=orderDetails.getBoolean("showCancelPopUp");
		        		}
		        		catch(Exception e)
		        		{
		        			showPopup=false;
		        		}
		        		if(showPopup!=null && showPopup)
		        		{
		        			orderIdList=orderDetails.getJSONArray("orderIdList");
		        		}
		        		else
		        		{
		        			showPopup=false;
		        		}
        			}
		            // An accepted reply must carry all five values. A missing one throws a
		            // JSONException, which is recorded and sends onPostExecute to handleException.
		            if(status)
		            {
		                totalBeforeDiscount=orderDetails.getInt("totalBeforeDiscount");
		                totalAfterDiscount=orderDetails.getInt("totalAfterDiscount");
		                discountAmount=orderDetails.getInt("discountAmount");
		                couponCodeReturned=orderDetails.getString("couponCode");
		                cashBack=orderDetails.getInt("cashBackAmount");
		            }
		        }
			}
			
			catch (IOException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
		    	e.printStackTrace();
		    	exceptions.add(e);
		    	if(progressDialog!=null)
		    	{
		    		progressDialog.dismiss();
		    	}
			}
			GetWrapperForCoupon getWrapperForCoupon=new GetWrapperForCoupon();
			getWrapperForCoupon.status=status;
			getWrapperForCoupon.validationMsg=validation;
			getWrapperForCoupon.totalBeforeDiscount=totalBeforeDiscount;
			getWrapperForCoupon.discount=discountAmount;
			getWrapperForCoupon.totalAfterDiscount=totalAfterDiscount;
			getWrapperForCoupon.couponCode=couponCodeReturned;
			getWrapperForCoupon.cashBack=cashBack;
			getWrapperForCoupon.showPopup=showPopup;
			getWrapperForCoupon.orderIdList=orderIdList;
			// The request is returned with the result so the cancel prompt can send the same body
			// again.
			getWrapperForCoupon.finalJSON=finalJSON;
			return getWrapperForCoupon;
		}
		
		@Override
		protected void onPostExecute(GetWrapperForCoupon result)
		{
			if (getActivity() == null)
			{
				return;
			}
			if(exceptions.size()!=0)
			{
				NetworkUtility networkUtility=new NetworkUtility(getActivity());
				networkUtility.handleException();
			}
			else
			{
				super.onPostExecute(result);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
				// Shares updateCouponUI with CancelAndApplyCouponTask, so both replies update the
				// screen the same way.
				updateCouponUI(result);
			}
		}
	}
	
	
	/**
	 * The same inputs as SendWrapper minus e-mail and address detail, neither of which the coupon
	 * request sends.
	 */
	public class SendWrapperForCoupon 
	{
		public String finalPath;
		public long dateEpoch;
		public long timeEpoch;
		public int totalPrice;
		public String finalPathId;
		public int discount;
		public ArrayList<CartItem> globalCartList;
		public String name;
		public String number;
		public String couponCode;
		public String paymentMethod;
		public int pointsToUse;
		public String kitchen;
		public String city;
		public Double latitude;
		public Double longitude;
	}
	
	/**
	 * Coupon result: amounts and code on success, validation text otherwise. showPopup with
	 * orderIdList asks to cancel those orders, and finalJSON keeps the request for that retry.
	 */
	public class GetWrapperForCoupon 
	{
		public Boolean status;
		public String validationMsg;
		public int totalBeforeDiscount;
		public int discount;
		public int totalAfterDiscount;
		public String couponCode;
		public int cashBack;
		public Boolean showPopup;
		public JSONArray orderIdList;
		public JSONObject finalJSON;
	}
	
	
	/**
	 * Cancels the listed earlier orders and retries the coupon. The kept coupon request gains an
	 * orderIdList and is posted to the cancel endpoint, and the reply is parsed like a coupon
	 * reply and shown by updateCouponUI.
	 */
	private class CancelAndApplyCouponTask extends AsyncTask<SendWrapperForCancel,Integer,GetWrapperForCoupon>
	{
		private TransparentProgressDialog progressDialog;
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new TransparentProgressDialog(getActivity(),R.drawable.rotating_progress_bar_spoon);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		protected String returnCancelAndCouponData(JSONObject mRequest) throws Exception 
		{
			String url;
			url="https://mealorders.example/order/cancelOLPOrder/";
			URL object=new URL(url); 
			HttpURLConnection con = null;
			String response=null;
			int count=4;
			int i;
			for(i = 0; i < count; i++) 
			{
			    try 
			    {
			    	Log.i(TAG, "TRY NO: "+i);
			        con = (HttpURLConnection) object.openConnection();
			        con.setDoOutput(true);
			        con.setDoInput(true);
			        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8" );
			        con.setRequestProperty("Accept", "application/json");
			        con.setRequestProperty("Cookie", MainActivity.sessionId);
			        con.setRequestMethod("POST");
			        con.setConnectTimeout(4000);
				    con.setReadTimeout(4000);
				    OutputStreamWriter wr=new OutputStreamWriter(con.getOutputStream());
				    wr.write(mRequest.toString());
				    wr.flush();
				    StringBuilder sb = new StringBuilder();
				    if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				    {
				      Log.i(TAG, "EVERYTHING IS OK");
				      BufferedReader br =new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				      String line;
				      while ((line = br.readLine()) !=null) 
				      {
				         sb.append(line+"\n");
				      }
				      br.close();
				      System.out.println(""+sb.toString());
				      response=sb.toString();
				    } 
				    else 
				    {
				        System.out.println(con.getResponseMessage());
				        Exception e = new Exception("Response code not 200");
				        exceptions.add(e);
				    }
			    } 
			    catch(Exception e)
			    {
			        con.disconnect();
			        continue;
			    }
			    finally
			    {
			        con.disconnect();
			    }
			    break;
			}
			if(count==i)
			{
			Exception e = new Exception("Failed to download after "+count+" attempts");
		    exceptions.add(e);
		    throw e;
			}
			return response;
		}
		
		@Override
		protected GetWrapperForCoupon doInBackground(SendWrapperForCancel... params) 
		{
			// A fresh list for each run, as in the other tasks.
			exceptions=new ArrayList<Exception>();
			JSONArray orderIdList=params[0].orderIdList;
			JSONObject finalJson=params[0].finalJson;
			Boolean status=false;
			String validation="";
			int totalBeforeDiscount=0;
			int totalAfterDiscount=0;
			int discountAmount=0;
			int cashBack=0;
			String couponCodeReturned="";
			try 
			{
				// finalJson is the same object ApplyCouponTask built, so this put adds orderIdList
				// to that object as well.
				finalJson.put("orderIdList", orderIdList);
				String responseBody=returnCancelAndCouponData(finalJson);
				JSONArray JsonResponseArray = new JSONArray(responseBody);
				for(int i = 0; i < JsonResponseArray.length(); i++) 
				{
		        	JSONObject orderDetails = JsonResponseArray.getJSONObject(i);
		        	status=orderDetails.getBoolean("status");
		        	// status is checked for null here, unlike in the other parsers. A true status
		        	// requires the same five fields as a plain coupon reply.
		        	if(status!=null && !status)
        			{
        				validation=orderDetails.getString("validation");
        			}
		        	if(status!=null && status)
		        	{
		        		totalBeforeDiscount=orderDetails.getInt("totalBeforeDiscount");
		                totalAfterDiscount=orderDetails.getInt("totalAfterDiscount");
		                discountAmount=orderDetails.getInt("discountAmount");
		                couponCodeReturned=orderDetails.getString("couponCode");
		                cashBack=orderDetails.getInt("cashBackAmount");
		        	}
		        }
			}
			
			catch (IOException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				exceptions.add(e);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
		    	e.printStackTrace();
		    	exceptions.add(e);
		    	if(progressDialog!=null)
		    	{
		    		progressDialog.dismiss();
		    	}
			}
			// showPopup, orderIdList and finalJSON stay unset, so updateCouponUI never offers a
			// second cancel prompt for this result: a refusal goes straight to the red toast.
			GetWrapperForCoupon getWrapperForCoupon=new GetWrapperForCoupon();
			getWrapperForCoupon.status=status;
			getWrapperForCoupon.validationMsg=validation;
			getWrapperForCoupon.totalBeforeDiscount=totalBeforeDiscount;
			getWrapperForCoupon.discount=discountAmount;
			getWrapperForCoupon.totalAfterDiscount=totalAfterDiscount;
			getWrapperForCoupon.couponCode=couponCodeReturned;
			getWrapperForCoupon.cashBack=cashBack;
			return getWrapperForCoupon;
		}
		
		@Override
		protected void onPostExecute(GetWrapperForCoupon result)
		{
			if (getActivity() == null)
			{
				return;
			}
			if(exceptions.size()!=0)
			{
				NetworkUtility networkUtility=new NetworkUtility(getActivity());
				networkUtility.handleException();
			}
			else
			{
				super.onPostExecute(result);
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
				}
				updateCouponUI(result);
			}
		}
	}
	
	/**
	 * Carries the order ids and the kept coupon request from the cancel prompt to
	 * CancelAndApplyCouponTask.
	 */
	public class SendWrapperForCancel 
	{
		public JSONArray orderIdList;
		public JSONObject finalJson;
	}
	
}
