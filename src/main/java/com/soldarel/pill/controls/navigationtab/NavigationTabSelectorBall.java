/*
 * Marker view that sits over the chosen tab and can be dragged along the strip. On move and up it
 * hit-tests through the container, scrolls via its selector and follows the finger. On up it glues
 * to the chosen item's left edge, then reports the item to the adapter and WinManager. It depends
 * on the selector set by setNavigationTabSelector and positions itself only through its left
 * margin.
 */
package com.soldarel.pill.controls.navigationtab;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.winmanager.WinManager;

public class NavigationTabSelectorBall extends RelativeLayout implements View.OnTouchListener {

	private NavigationTabSelector parent;

	public NavigationTabSelectorBall(Context context) {
		super(context);
		initNavigationTabSelectorBall();
	}

	public NavigationTabSelectorBall(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNavigationTabSelectorBall();
	}

	@TargetApi(11)
	public NavigationTabSelectorBall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNavigationTabSelectorBall();
	}

	private boolean isAttached;

	private NavigationTabItemInfo selectedOverItem;
	private boolean isDown;

	private void initNavigationTabSelectorBall() {
	}

	public void setNavigationTabSelector(NavigationTabSelector parent) {
		this.parent = parent;
	}

	public NavigationTabSelector getNavigationTabSelector() {
		return parent;
	}

	private float pointerX;

	/**
	 * Returns true for down and move so the drag continues, and false for up. Screen params are
	 * refreshed first because parent.setScrollPositionByTabItem relies on them.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isRunMotion = false;
		parent.getScreenParams();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d(this.getClass().getName(), "MotionEvent.ACTION_UP");
			isDown = false;
			int posInContainer = (int) (event.getRawX() + parent.getScrollPosX());
			NavigationTabItemInfo touchedItem = parent.getNavigationTab().getNavigationTabContainer()
					.selectTabItemByCoors(posInContainer, false);
			int halfWidth = getWidth() / 2;
			if (touchedItem != null) {
				selectedOverItem = touchedItem;
				setSize(selectedOverItem.getNavigationTabItemView().getWidth(), selectedOverItem.getNavigationTabItemView().getHeight());
				parent.setScrollPositionByTabItem(selectedOverItem);
				// Centres the ball under the finger: raw X 300 with width 80 gives margin 260.
				// applyGlue then overrides this when a tab is chosen.
				setLeftPos(event.getRawX() - halfWidth);

			}
			// The lifted ball settles on the tab now selected.
			applyGlue();
			parent.getNavigationTab().getNavigationTabContainer().navigationSleep();
			// The chosen item is reported after gluing. If the finger never crossed a tab,
			// selectedOverItem may still be null here.
			parent.getNavigationTab().getDataSource().onSelect(selectedOverItem);
			WinManager.fireOutSideTouch(NavigationTab.class);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(this.getClass().getName(), "MotionEvent.ACTION_DOWN");
			parent.getNavigationTab().getNavigationTabContainer().navigationWork();
			isDown = true;
			isRunMotion = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			isRunMotion = true;
			int posInContainer = (int) (event.getRawX() + parent.getScrollPosX());
			NavigationTabItemInfo touchedItem = parent.getNavigationTab().getNavigationTabContainer()
					.selectTabItemByCoors(posInContainer, false);
			int halfWidth = getWidth() / 2;
			if (touchedItem != null) {
				selectedOverItem = touchedItem;
				setSize(selectedOverItem.getNavigationTabItemView().getWidth(), selectedOverItem.getNavigationTabItemView().getHeight());
				parent.setScrollPositionByTabItem(selectedOverItem);
				setLeftPos(event.getRawX() - halfWidth);
			}
		}
		return isRunMotion;
	}

	/**
	 * Gluing right away keeps the ball in place when the selector changes the item in code.
	 */
	public void setSelectedOverItem(NavigationTabItemInfo selectedOverItem) {
		this.selectedOverItem = selectedOverItem;
		this.applyGlue();
	}

	/**
	 * Positions the ball at the item's left edge in view coordinates: item left 400 with scroll
	 * 150 gives margin 250. Before the window attach or before a selector is set, nothing moves.
	 */
	public void applyGlue() {
		if (isAttached && parent != null) {
			if (selectedOverItem != null) {
				int leftPos = selectedOverItem.getNavigationTabItemView().getLeft() - parent.getScrollPosX();
				setLeftPos(leftPos);
			}
		}
	}

	/**
	 * Copies the current params, sets only the left margin and reassigns them, which triggers a
	 * new layout. The float is kept as pointerX and getPointerX truncates it.
	 */
	public void setLeftPos(float f) {
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.getLayoutParams());
		marginParams.setMargins((int) (f), 0, 0, 0);
		this.pointerX = f;
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
		this.setLayoutParams(layoutParams);
	}

	public void setSize(int w, int h) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
	}

	public boolean isDown() {
		return isDown;
	}

	public int getPointerX() {
		return (int) pointerX;
	}

}// EOF
