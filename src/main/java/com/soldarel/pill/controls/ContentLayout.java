package com.soldarel.pill.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.soldarel.pill.winmanager.WinManager;

/**
 * Root of a screen's layout. A touch on it is reported as an outside touch from the owning
 * fragment's class, so open popups and the navigation strip close; the touch itself goes on to
 * the children.
 */
public class ContentLayout extends LinearLayout {
	private Class<?> parent = ContentLayout.class;

	public ContentLayout(Context context) {
		super(context);
	}

	public ContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParent(Class<?> parent) {
		this.parent = parent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only the first touch of a gesture reports, not every move or lift.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			WinManager.fireOutSideTouch(parent);
		// Never intercepts: the gesture always goes on to the children, and this hook only watches
		// it.
		return false;
	}
}
