package com.soldarel.pill.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.soldarel.pill.trial.R;

/**
 * The window manager's pager of swipe screens. The calendar's header and day grid move the
 * period on a horizontal drag, so the pager leaves drags over them alone.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// checkV is false for the pager itself, so only a header or day grid inside it claims the
		// drag; any other view falls back to the pager's own test.
		return checkV && (v.getId() == R.id.header || v.getId() == R.id.gridViewCalendar)
				|| super.canScroll(v, checkV, dx, x, y);
	}
}
