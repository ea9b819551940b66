/*
 * Shows the blog page full screen in a WebView. The fragment locks MainActivity's navigation
 * drawer closed and hides its action bar before loading the page, so the host must be a
 * MainActivity whose static mDrawerLayout is already set.
 */
package com.velvitor.frsh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class BlogFragment extends Fragment {

	
	WebView browser;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_blog,
				container, false);
		
		MainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		

		 ActionBar actionBar = ((MainActivity)getActivity()). getSupportActionBar();
	     actionBar.hide();
		
		browser = (WebView) rootView.findViewById(R.id.blogWebView);
		// The page loads each time the view is created, because nothing restores the WebView's
		// earlier state.
		browser.loadUrl("http://shop.example/health/blog/");
		
		return rootView;
	}
	
}
