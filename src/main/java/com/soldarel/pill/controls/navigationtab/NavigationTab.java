/*
 * Fragment that builds and wires a horizontal tab strip: a scrolling container of tab views, a
 * touch-driven selector, and a ball that marks the chosen tab. Callers first pass context, data
 * and theme through setParams, then Android calls onCreateView, which inflates the layout, links
 * the container, selector and ball back to this fragment, and fills the strip from the adapter.
 * Each tab view gets its adapter index as its tag, and the container uses that tag to map a
 * touched child back to its item. Selection can change by touch in the selector or ball, or in
 * code through selectByKey.
 */
package com.soldarel.pill.controls.navigationtab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerFragment;

public class NavigationTab extends WinManagerFragment {

	private NavigationTabItemAdapter dataSource;
	private LinearLayout navigationContainerView;
	private NavigationTabContainer navigationTabContainer;
	private NavigationTabSelector navigationTabSelector;
	private NavigationTabSelectorBall navigationTabSelectorBall;
	private SelectorTheme selectorTheme;
	private Context context;

	/**
	 * Links must be set before refreshControl, because refreshing hands the selected item to the
	 * selector, which forwards it to the ball.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View controlContainer = inflater.inflate(R.layout.control_navigation_tab, container, false);
		navigationContainerView = (LinearLayout) controlContainer.findViewById(R.id.navigationContainerView);
		navigationTabContainer = (NavigationTabContainer) controlContainer.findViewById(R.id.navigationTabContainer);
		navigationTabSelector = (NavigationTabSelector) controlContainer.findViewById(R.id.navigationTabSelector);
		navigationTabSelectorBall = (NavigationTabSelectorBall) controlContainer.findViewById(R.id.navigationTabSelectorBall);
		navigationTabContainer.setNavigationTab(this);
		navigationTabSelector.setNavigationTab(this);
		navigationTabSelector.setSelectorBall(navigationTabSelectorBall);
		applySelectorBallTheme(this.selectorTheme);
		refreshControl();
		return controlContainer;
	}

	/**
	 * Only Circle adds anything: a centred pointer image inside the ball, built with the context
	 * from setParams. For None or a null theme the ball stays empty.
	 */
	void applySelectorBallTheme(SelectorTheme theme) {
		if (theme == SelectorTheme.None) {
		}
		if (theme == SelectorTheme.Circle) {
			ImageView pointerImage = new ImageView(this.context);
			pointerImage.setScaleType(ImageView.ScaleType.CENTER);
			pointerImage.setImageResource(R.drawable.color_selector_image);
			pointerImage.setLayoutParams(new ActionBar.LayoutParams(Gravity.CENTER_HORIZONTAL));
			navigationTabSelectorBall.addView(pointerImage);
		}
	}

	 
	/**
	 * Needs both the created view and a data source, so it does nothing before onCreateView or
	 * while the adapter is null. It does not clear the strip; setDataSource clears it first. If
	 * several items are flagged selected, the last one is the one the selector keeps.
	 */
	void refreshControl() {
		if (navigationContainerView != null && dataSource != null) {
			for (int i = 0; i < dataSource.size(); i++) {
				NavigationTabItemInfo item = dataSource.get(i);
				if (item.isSelected()) {
					navigationTabSelector.setSelectedOverItem(item);
				}

				// The index tag is what NavigationTabContainer reads back to find the item in the
				// adapter.
				item.setTag(i);
				// Android refuses to add a view that already has a parent, so a view reused from
				// an earlier fill is detached first.
				if (item.getNavigationTabItemView().getParent() != null) {
					((ViewGroup) item.getNavigationTabItemView().getParent()).removeView(item.getNavigationTabItemView());
				}
				navigationContainerView.addView(item.getNavigationTabItemView());
			}
			navigationTabSelector.moveToSelectedItem();
		}
	}

	/**
	 * Clears every item and its child view, then selects each item whose store holds "key" equal
	 * to the given key. A null key matches only a stored null. Items without a "key" entry are
	 * never selected. Child views are matched by position, so index i must be both the adapter
	 * index and the strip position, which refreshControl sets up.
	 */
	public void selectByKey(String key) {
		for (int i = 0; i < dataSource.size(); i++) {
			NavigationTabItemInfo item = dataSource.get(i);
			item.setSelected(false);
			if (navigationContainerView != null && navigationContainerView.getChildAt(i) != null) {
				navigationContainerView.getChildAt(i).setSelected(false);
			}
			if (item.getStore().containsKey("key")) {
				Object storedKey = item.getStore().get("key");
				if (key == null ? storedKey == null : key.equals(storedKey)) {
					item.setSelected(true);
					if (navigationTabSelector != null) {
						navigationTabSelector.setSelectedByIndex(i);
					}
					if (navigationContainerView != null && navigationContainerView.getChildAt(i) != null) {
						navigationContainerView.getChildAt(i).setSelected(true);
					}
				}
			}
		}

	}

	/**
	 * Stores the values onCreateView needs and returns this, so it can be chained. Call it before
	 * the view is created, because the theme is applied only once, in onCreateView.
	 */
	public NavigationTab setParams(Context context, NavigationTabItemAdapter dataSource, SelectorTheme selectorTheme) {
		this.context = context;
		this.dataSource = dataSource; // Sets the dataSource
		this.selectorTheme = selectorTheme;
		return this;
	}

	/**
	 * Sets the dataSource for Navigation Control and refreshes the control if its view is already created.
	 * 
	 * @param dataSource
	 *            - the {@link NavigationTabItemAdapter}
	 */
	public void setDataSource(NavigationTabItemAdapter dataSource) {
		this.dataSource = dataSource;
		// Without a created view, only the reference changes, and onCreateView fills the strip
		// later.
		if (navigationContainerView != null) {
			navigationContainerView.removeAllViews();
			refreshControl();
		}
	}

	public NavigationTabItemAdapter getDataSource() {
		return dataSource;
	}

	public NavigationTabContainer getNavigationTabContainer() {
		return this.navigationTabContainer;
	}

	public NavigationTabSelector getNavigationTabSelector() {
		return this.navigationTabSelector;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}// EOF
