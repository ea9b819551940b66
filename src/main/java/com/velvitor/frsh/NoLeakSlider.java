package com.velvitor.frsh;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.slider.library.SliderLayout;

/**
 * SliderLayout whose auto cycle (a Timer posting to the view's handler) is stopped when the view
 * leaves the window, so the timer no longer holds the detached view and its activity.
 */
public class NoLeakSlider extends SliderLayout {

	public NoLeakSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoCycle();
	}
}
