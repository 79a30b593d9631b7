package com.soldarel.pill.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that, when expanded, is as tall as all its rows, so it can sit inside a scrolling panel.
 */
public class ExpandableHeightGridView extends GridView {
	private boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!expanded) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Integer.MAX_VALUE >> 2 leaves the top two bits free for the spec's mode, so the grid
		// measures every row, not one screen.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		// The measured height becomes the layout height, so the scrolling parent sees the whole
		// grid.
		getLayoutParams().height = getMeasuredHeight();
	}
}
