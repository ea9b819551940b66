/*
 * Builds the account screen from MainActivity's static user fields, with the drawer locked closed
 * and the action bar hidden while it shows. The fields are read only in onCreateView, so changes
 * made while the screen is visible appear only after the view is created again. Each button calls
 * back into a MainActivity method that switches screens, so every handler casts the host activity
 * to MainActivity.
 */
package com.velvitor.frsh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The account hub: shows the user's name, mobile, category and points from MainActivity and opens
 * the notifications centre, change password and logout. A guest (no session id) gets a Login
 * button instead of change password and logout.
 */
public class MyAccountFragment extends Fragment{
	
	TextView fixedText;
	TextView nameLabel, mobileLabel, categoryLabel, pointsLabel;
	TextView mName, mMobile, mCategory, mPoints;
	Button mNotificationsBtn, mChangePassBtn, mLogoutBtn, mLoginBtn;
	
	public MyAccountFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
		// Relies on MainActivity's static mDrawerLayout already being set before this view is
		// created; swiping cannot open the drawer while this screen shows.
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The cast only holds when MainActivity hosts this fragment; getSupportActionBar must
		// return a bar for hide() to work.
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		actionBar.hide();
		
		fixedText = (TextView)rootView.findViewById(R.id.myAccountFixedText);
		nameLabel = (TextView)rootView.findViewById(R.id.myAccountNameLabel);
		mobileLabel = (TextView)rootView.findViewById(R.id.myAccountMobileLabel);
		categoryLabel = (TextView)rootView.findViewById(R.id.myAccountCategoryLabel);
		pointsLabel = (TextView)rootView.findViewById(R.id.myAccountPointsLabel);
		mName = (TextView)rootView.findViewById(R.id.myAccountName);
		mMobile = (TextView)rootView.findViewById(R.id.myAccountMobile);
		mCategory = (TextView)rootView.findViewById(R.id.myAccountCategory);
		mPoints = (TextView)rootView.findViewById(R.id.myAccountPoints);
		mNotificationsBtn = (Button)rootView.findViewById(R.id.myAccountNotificationsBtn);
		mChangePassBtn = (Button)rootView.findViewById(R.id.myAccountChangePassBtn);
		mLogoutBtn = (Button)rootView.findViewById(R.id.myAccountLogoutBtn);
		mLoginBtn = (Button)rootView.findViewById(R.id.myAccountLoginBtn);
		
		fixedText.setTypeface(MainActivity.typeface2);
		nameLabel.setTypeface(MainActivity.typeface2);
		mobileLabel.setTypeface(MainActivity.typeface2);
		categoryLabel.setTypeface(MainActivity.typeface2);
		pointsLabel.setTypeface(MainActivity.typeface2);
		mName.setTypeface(MainActivity.typeface2);
		mMobile.setTypeface(MainActivity.typeface2);
		mCategory.setTypeface(MainActivity.typeface2);
		mPoints.setTypeface(MainActivity.typeface2);
		mNotificationsBtn.setTypeface(MainActivity.typeface2);
		mChangePassBtn.setTypeface(MainActivity.typeface2);
		mLogoutBtn.setTypeface(MainActivity.typeface2);
		mLoginBtn.setTypeface(MainActivity.typeface2);
		
		// Each field falls back to an empty string when MainActivity has not set it, as for a
		// guest with no stored name or points.
		mName.setText(MainActivity.userNameToDisplay != null ? MainActivity.userNameToDisplay : "");
		mMobile.setText(MainActivity.mobile != null ? MainActivity.mobile : "");
		mCategory.setText(MainActivity.FRSHCategory != null ? MainActivity.FRSHCategory : "");
		mPoints.setText(MainActivity.points != null ? MainActivity.points : "");
		
		// A guest has no session: no password to change and nothing to log out of.
		if (MainActivity.sessionId == null || "".equals(MainActivity.sessionId)) {
			mChangePassBtn.setVisibility(View.GONE);
			mLogoutBtn.setVisibility(View.GONE);
			mLoginBtn.setVisibility(View.VISIBLE);
		}
		else {
			// Both branches set all three buttons, so the outcome never depends on the visibility
			// given in the layout.
			mChangePassBtn.setVisibility(View.VISIBLE);
			mLogoutBtn.setVisibility(View.VISIBLE);
			mLoginBtn.setVisibility(View.GONE);
		}
		
		// This button is never hidden, so guests and logged-in users can both reach the
		// notifications centre.
		mNotificationsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).gotoNcPage();
			}
		});
		
		mChangePassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).gotoChangePage();
			}
		});
		
		// Reachable only for guests, because the session check above shows this button only when
		// there is no session id.
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).gotoLogin();
			}
		});
		
		// logoutNow clears the session and posts the logout in the background; this screen would
		// still show the old user, so go home the way the drawer does.
		mLogoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity)getActivity();
				mainActivity.logoutNow();
				// logoutNow runs first, so the screen opened by SelectItem(1) is built after the
				// session has been cleared.
				mainActivity.SelectItem(1);
			}
		});
		
		return rootView;
	}
	
}
