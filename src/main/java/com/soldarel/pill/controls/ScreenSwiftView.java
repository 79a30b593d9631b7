/*
 * LinearLayout registered as a touch listener and a page-change listener that leaves behaviour
 * unchanged: onTouch never consumes an event, and the page callbacks only log their names.
 */
package com.soldarel.pill.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.soldarel.pill.log.Log;

public class ScreenSwiftView extends LinearLayout implements View.OnTouchListener,  ViewPager.OnPageChangeListener{

	public ScreenSwiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ScreenSwiftView(Context context) {
		super(context);
		init(context);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ScreenSwiftView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}


	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false lets the touched view and its parents handle the event.
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		Log.d(this.getClass().getName(),"onPageScrollStateChanged");
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		Log.d(this.getClass().getName(),"onPageScrolled");
		
	}

	@Override
	public void onPageSelected(int arg0) {
		Log.d(this.getClass().getName(),"onPageSelected");
		
	}
}
