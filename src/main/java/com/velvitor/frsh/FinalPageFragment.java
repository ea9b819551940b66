/*
 * Shows the order confirmation after checkout. It locks the drawer and hides the action bar. It
 * then fills its text views from static fields that CheckoutFragment holds: order id, date, time,
 * amount, location and cash back. Those fields must already be set when this view is created,
 * because nothing here loads them. The one button restarts the flow at SplashActivity.
 */
package com.velvitor.frsh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FinalPageFragment extends Fragment
{
    TextView fixedText, mOrderId,mOrderDate,mOrderTime;
    /**
     * svcmtv is the line shown only when CheckoutFragment.showVerificationCallMessage is TRUE; a
     * null flag hides it, the same as false.
     */
    TextView mOrderPrice, mOrderLocation, mOrderCashBack, svcmtv;

    Button mPlaceAnother;
    public FinalPageFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_final_page, container, false);
        //Locks drawer
        MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //Hides ACTION BAR
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.hide();

        //GETTING THE VIEWS OF THE COMPONENTS
        fixedText = (TextView)rootView.findViewById(R.id.orderPlaceText);
        mOrderId = (TextView)rootView.findViewById(R.id.actualOrderId);
        mPlaceAnother = (Button)rootView.findViewById(R.id.placeAnotherBtn);
        mOrderDate = (TextView)rootView.findViewById(R.id.actualDate);
        mOrderTime = (TextView)rootView.findViewById(R.id.actualTime);
        mOrderPrice = (TextView)rootView.findViewById(R.id.actualPrice);
        mOrderLocation = (TextView)rootView.findViewById(R.id.actualLocation);
        mOrderCashBack = (TextView)rootView.findViewById(R.id.actualCashBack);
        svcmtv = (TextView)rootView.findViewById(R.id.svcmtv);

        fixedText.setTypeface(MainActivity.typeface2);
        mOrderId.setTypeface(MainActivity.typeface2);
        mPlaceAnother.setTypeface(MainActivity.typeface2);
        mOrderDate.setTypeface(MainActivity.typeface2);
        mOrderTime.setTypeface(MainActivity.typeface2);
        mOrderPrice.setTypeface(MainActivity.typeface2);
        mOrderLocation.setTypeface(MainActivity.typeface2);
        mOrderCashBack.setTypeface(MainActivity.typeface2);

        //Set the order id, order date, order time, order price, order location
        if (CheckoutFragment.showVerificationCallMessage!=null && CheckoutFragment.showVerificationCallMessage)
            svcmtv.setVisibility(View.VISIBLE);
        else
            svcmtv.setVisibility(View.GONE);

        mOrderId.setText(getActivity().getResources().getString(R.string.order_id)+ " "+ CheckoutFragment.orderId);
        mOrderDate.setText(CheckoutFragment.orderDateC);
        mOrderTime.setText(CheckoutFragment.orderTimeC);
        // The amount follows the order_price string, a space and the rupee sign, so finalAmountC
        // 250 gives the label, then " ₹250".
        mOrderPrice.setText(getActivity().getResources().getString(R.string.order_price)+" \u20B9" + CheckoutFragment.finalAmountC);
        // Both extraLocInfo and its text are null-checked before use; when both exist, the extra
        // text is appended in parentheses, e.g. location "Sector 5" with extra "near gate" shows
        // "Sector 5 (near gate)".
        if (CheckoutFragment.extraLocInfo!=null && CheckoutFragment.extraLocInfo.getText()!=null)
            mOrderLocation.setText(CheckoutFragment.finalLocationC+" ("+CheckoutFragment.extraLocInfo.getText().toString()+")");
        else
            mOrderLocation.setText(CheckoutFragment.finalLocationC);

        //Show cash back only if its value is different than 0
        if (CheckoutFragment.cashBack == 0)
            mOrderCashBack.setVisibility(View.GONE);
        else
        {
            // Reached only for a non-zero cashBack; a value of 20 shows "Cash back: ₹20".
            mOrderCashBack.setText("Cash back: \u20B9"+Integer.toString(CheckoutFragment.cashBack));
            mOrderCashBack.setVisibility(View.VISIBLE);
        }

        mPlaceAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts SplashActivity and finishes this activity, so the back key cannot return
                // to the confirmation of an order already placed.
                Intent mainIntent = new Intent(getActivity(), SplashActivity.class);
                getActivity().startActivity(mainIntent);
                getActivity().finish();
            }
        });

        return rootView;
    }
}
