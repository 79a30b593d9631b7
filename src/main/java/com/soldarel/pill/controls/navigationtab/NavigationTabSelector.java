/*
 * Touch layer over the tab strip that tracks which item the finger is over and scrolls the
 * container to keep it in view. On touch down it hit-tests the strip, records the item, scrolls
 * and moves the ball. On touch up it animates the scroll, then glues the ball, reports the item to
 * the adapter, and fires an outside-touch event to WinManager. The container reference is taken
 * only in onAttachedToWindow, so selection calls made before attach do nothing. Scroll targets
 * come from getScreenParams, which is rerun before each use because the display width changes with
 * configuration.
 */
package com.soldarel.pill.controls.navigationtab;

import android.content.Context;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.soldarel.pill.utils.SizeUtils;
import com.soldarel.pill.winmanager.WinManager;

public class NavigationTabSelector extends RelativeLayout implements View.OnTouchListener {

	private NavigationTab parent;
	private int maxWidthOnScreen = 0;

	public NavigationTabSelector(Context context) {
		super(context);
		initNavigationTabSelector(context);
	}

	public NavigationTabSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNavigationTabSelector(context);
	}

	public NavigationTabSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNavigationTabSelector(context);
	}

	private NavigationTabContainer tabContainer;
	private boolean isAttached;
	/**
	 * Item under the finger or chosen in code. The ball keeps its own copy, which
	 * setSelectedOverItem and the touch path keep in sync.
	 */
	private NavigationTabItemInfo selectedOverItem = null;
	private NavigationTabSelectorBall selectorControl;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		if (getNavigationTab() != null) {
			tabContainer = getNavigationTab().getNavigationTabContainer();
			maxWidthOnScreen = tabContainer.getWidth();
			getScreenParams();
			moveToSelectedItem();
		}
	}

	private void initNavigationTabSelector(Context context) {
		setOnTouchListener(this);
	}

	public void setSelectorBall(NavigationTabSelectorBall view) {
		selectorControl = view;
		selectorControl.setNavigationTabSelector(this);
	}

	private int maxWidthControl;
	private float alphaScroll;
	private float alphaScrollPosition;

	/**
	 * Returning true for ACTION_DOWN makes Android deliver the rest of the gesture to this
	 * listener. The up branch dereferences selectedOverItem, so a down over a tab has to come
	 * first.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retValue = false;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			getScreenParams();
			{
				// Example: strip 1000, screen 500 gives alphaScrollPosition 1.794. An item at left
				// 600 then targets scroll 334. The distance is the absolute gap to the current
				// scroll, and the timer runs that many milliseconds.
				final int targetScrollX = (int) (selectedOverItem.getNavigationTabItemView().getLeft() / alphaScrollPosition);
				final int distance = (targetScrollX - tabContainer.getScrollX()) * ((targetScrollX - tabContainer.getScrollX()) > 0 ? 1 : -1);
				final int startPos = tabContainer.getScrollX();
				final boolean moveLeft = (targetScrollX - tabContainer.getScrollX()) > 0;
				// Animates the scroll one pixel per millisecond towards the selected item
				new CountDownTimer(distance, 1) {
					public void onTick(long millisUntilFinished) {
						// millisUntilFinished counts down, so x grows from 0 to about distance. It
						// is negated when the target lies to the left.
						int x = (int) (distance - millisUntilFinished);
						if (!moveLeft) {
							x = -x;
						}
						tabContainer.scrollTo(startPos + x, tabContainer.getScrollY());
					}

					public void onFinish() {
						// The ball is glued only when the scroll ends, so it lines up with the
						// item at its final on-screen position.
						selectorControl.applyGlue();
					}
				}.start();
			}
			getNavigationTab().getDataSource().onSelect(selectedOverItem);
			getNavigationTab().getNavigationTabContainer().navigationSleep();
			WinManager.fireOutSideTouch(NavigationTab.class);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			getNavigationTab().getNavigationTabContainer().navigationWork();
			// Adding the scroll turns the screen X into a strip position, which
			// selectTabItemByCoors compares with child bounds.
			int posInContainer = (int) (event.getRawX() + getScrollPosX());
			NavigationTabItemInfo touchedItem = tabContainer.selectTabItemByCoors(posInContainer, false);
			int halfWidth = selectorControl.getWidth() / 2;
			if (touchedItem != null) {
				selectedOverItem = touchedItem;
				selectorControl.setSize(selectedOverItem.getNavigationTabItemView().getWidth(), selectedOverItem.getNavigationTabItemView().getHeight());
				setScrollPositionByTabItem(selectedOverItem);
				selectorControl.setSelectedOverItem(selectedOverItem);
			}
			retValue = true;
		}
		return retValue;
	}

	public void setSelectedByIndex(int index) {
		if (tabContainer != null) {
			NavigationTabItemInfo item = tabContainer.getTabItemByIndex(index);
			if (item != null) {
				setSelectedByTabItem(item);
			}
		}
	}

	void setSelectedByTabItem(NavigationTabItemInfo item) {
		if (item != null) {
			this.setScrollPositionByTabItem(item);
			selectorControl.setSelectedOverItem(item);
			selectorControl.setSize(item.getWidthChild(), item.getHeightChild());
			selectorControl.applyGlue();
		}
	}
	
	/**
	 * Uses the display width and the container's first child, the strip. alphaScrollPosition maps
	 * an item's left edge to a scroll offset. Example: strip 1000, screen 500 gives (1000-103)/500
	 * = 1.794. If strip and screen widths are equal, the float division yields infinity and
	 * targets become 0. alphaScroll is kept at 1 or more.
	 */
	public void getScreenParams()
	{
		maxWidthOnScreen = SizeUtils.getDisplayWidth();
		maxWidthControl = tabContainer.getChildAt(0).getWidth();
		alphaScroll = (float) maxWidthControl / (float) maxWidthOnScreen;
		alphaScrollPosition = ((float) maxWidthControl - 103) / ((float) maxWidthControl - (float) maxWidthOnScreen);
		if (alphaScroll < 1) {
			alphaScroll = 1;
		}
	}
	
	public void setScreenWidth(float widthScreen){
		getScreenParams();
	}	
	
	/**
	 * Jumps without animation, unlike the touch-up path, and recomputes the ratios first.
	 */
	public void setScrollPositionByTabItem(NavigationTabItemInfo item)
	{
		getScreenParams();
		final int targetScrollX = (int) (item.getNavigationTabItemView().getLeft() / alphaScrollPosition);
		tabContainer.scrollTo(targetScrollX, tabContainer.getScrollY());
	}

	int getScrollPosX() {
		return tabContainer.getScrollX();
	}

	public void setNavigationTab(NavigationTab parent) {
		this.parent = parent;
	}

	public NavigationTab getNavigationTab() {
		return parent;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getScreenParams();
		moveToSelectedItem();
	}

	public NavigationTabItemInfo getSelectedOverItem() {
		return selectedOverItem;
	}

	public void setSelectedOverItem(NavigationTabItemInfo selectedOverItem) {
		this.selectedOverItem = selectedOverItem;
		selectorControl.setSelectedOverItem(selectedOverItem);
	}

	public void moveToSelectedItem() {
		// Gluing needs the window attach, a chosen item, the ball and the container. Until all
		// exist it silently waits, and onAttachedToWindow or onLayout retries.
		if (isAttached) {
			if (selectedOverItem != null) {
				if (selectorControl != null && tabContainer != null) {
					selectorControl.applyGlue();
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Item positions change after a real layout change, so the ball is re-glued then.
		if (changed) {
			moveToSelectedItem();
		}
	}

}// EOF
