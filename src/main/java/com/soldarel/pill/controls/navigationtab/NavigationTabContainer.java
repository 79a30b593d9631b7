/*
 * Horizontally scrolling holder of the tab strip that answers hit tests and lookups for the
 * selector and ball. Every lookup finds the inner LinearLayout, reads a child's Integer tag (the
 * adapter index written by NavigationTab.refreshControl) and returns that item from the parent
 * fragment's data source. So setNavigationTab and a filled strip are needed first: a child without
 * a tag fails on unboxing. Positions used here are in strip coordinates, the raw touch X plus the
 * current scroll.
 */
package com.soldarel.pill.controls.navigationtab;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.soldarel.pill.trial.R;

public class NavigationTabContainer extends HorizontalScrollView {

	private NavigationTab parent;

	public NavigationTabContainer(Context context) {
		super(context);
		initNavigationTabContainer();
	}

	public NavigationTabContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNavigationTabContainer();
	}

	@TargetApi(11)
	public NavigationTabContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNavigationTabContainer();
	}

	private void initNavigationTabContainer() {
		setSmoothScrollingEnabled(true);
	}

	/**
	 * Index is the child's position in the strip. The result is null when there is no such child.
	 */
	public NavigationTabItemInfo getTabItemByIndex(int index) {
		NavigationTabItemInfo info;
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		View tmpControl = lin.getChildAt(index);
		if (tmpControl != null) {
			int dcKey = (Integer) tmpControl.getTag();
			info = parent.getDataSource().get(dcKey);
		} else {
			info = null;
		}
		return info;
	}

	/**
	 * Tests each child against a window moved 25 pixels to the left of its bounds. For a child
	 * with left 100 and width 80, X from 75 to 155 matches. It returns the first match, or null.
	 */
	public NavigationTabItemInfo getTabItemByCoors(float coorX) {
		NavigationTabItemInfo info;
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		int count = lin.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmpControl = lin.getChildAt(i);
			if ((tmpControl.getLeft() - 25) <= coorX && (tmpControl.getLeft() + tmpControl.getWidth() - 25) >= coorX) {
				int dcKey = (Integer) tmpControl.getTag();
				info = parent.getDataSource().get(dcKey);
				return info;
			}
		}
		return null;
	}

	/**
	 * Marks the matching child view selected and all others unselected. With allowSelect set, it
	 * also passes the item to the adapter's onSelect. If bounds touch at a shared edge, the later
	 * child wins. Both callers pass false, so touch moves only update the visual state.
	 */
	public NavigationTabItemInfo selectTabItemByCoors(float coorX, boolean allowSelect) {
		NavigationTabItemInfo retControl = null;

		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		int count = lin.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmpControl = lin.getChildAt(i);
			if (tmpControl.getLeft() <= coorX && (tmpControl.getLeft() + tmpControl.getWidth()) >= coorX) {
				tmpControl.setSelected(true);
				int dcKey = (Integer) tmpControl.getTag();
				retControl = parent.getDataSource().get(dcKey);
				if (allowSelect)
					getNavigationTab().getDataSource().onSelect(retControl);
			} else {
				tmpControl.setSelected(false);
			}
		}
		return retControl;
	}

	/**
	 * Returns the name of the first item in strip order whose data flag is selected, or null if
	 * none is.
	 */
	public String getSelected() {
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		int count = lin.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmpControl = lin.getChildAt(i);
			int dcKey = (Integer) tmpControl.getTag();
			NavigationTabItemInfo retControl = parent.getDataSource().get(dcKey);
			if (retControl.isSelected()) {
				return retControl.getName();
			}
		}
		return null;
	}

	/**
	 * Pushes each selected item's strip position to the selector so the ball re-aligns with it.
	 */
	public void reCheckSelectedItem() {
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		int count = lin.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmpControl = lin.getChildAt(i);
			int dcKey = (Integer) tmpControl.getTag();
			NavigationTabItemInfo retControl = parent.getDataSource().get(dcKey);
			if (retControl.isSelected()) {
				getNavigationTab().getNavigationTabSelector().setSelectedByIndex(i);
			}
		}
	}

	public void setNavigationTab(NavigationTab parent) {
		this.parent = parent;
	}

	public NavigationTab getNavigationTab() {
		return parent;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Parent is null until NavigationTab wires it, so an early attach skips the call.
		if (getNavigationTab() != null) {
			getNavigationTab().getNavigationTabContainer().navigationSleep();
		}
	}

	/**
	 * The right edge of the furthest child gives the strip's content width. An empty strip gives
	 * 0.
	 */
	public int getNavigationItemsWidth() {
		int maxRightEdge = 0;
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.navigationContainerView);
		int count = lin.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmpControl = lin.getChildAt(i);
			int dcKey = (Integer) tmpControl.getTag();
			NavigationTabItemInfo retControl = parent.getDataSource().get(dcKey);
			if (tmpControl.getLeft() + tmpControl.getWidth() > maxRightEdge) {
				maxRightEdge = tmpControl.getLeft() + tmpControl.getWidth();
			}
		}
		return maxRightEdge;
	}

	/**
	 * Hooks called when a touch begins (navigationWork) and after a selection or attach
	 * (navigationSleep).
	 */
	public void navigationWork() {
	}

	public void navigationSleep() {
	}

}// EOF
