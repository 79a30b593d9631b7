/*
 * Data for one tab: its names, the small button view placed in the strip, an optional hint view, a
 * selected flag, and a key/value store. NavigationTab adds the small view to the strip and tags
 * both views with the item's adapter index. selectByKey reads the store's "key" entry to match
 * tabs.
 */
package com.soldarel.pill.controls.navigationtab;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

public class NavigationTabItemInfo implements INavigationTabInfo {

	private String name = "";
	private String hintName = "";

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getHintName() {
		return this.hintName;
	}

	public View getButtonView() {
		return this.smallImageView;
	}

	public View getHintView() {
		return this.hintImageView;
	}


	private View smallImageView;
	private View hintImageView;
	private boolean isSelected;
	private HashMap<String, Object> store;
	/**
	 * isAttached is public and never read or written in this class.
	 */
	public boolean isAttached;

	public NavigationTabItemInfo(Context context, String name, String hintName, View smallImageView, View hintImageView, boolean selected,
			HashMap<String, Object> store) {
		this.name = name;
		this.hintName = hintName;
		this.smallImageView = smallImageView;
		this.hintImageView = hintImageView;
		this.isSelected = selected;
		this.store = store;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHintName(String name) {
		this.hintName = name;
	}

	public void setSmallImageView(View smallImageView) {
		this.smallImageView = smallImageView;
	}

	public void setHintImageView(View hintImageView) {
		this.hintImageView = hintImageView;
	}


	public boolean isSelected() {
		return this.isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

	public HashMap<String, Object> getStore() {
		return this.store;
	}

	public void setStore(HashMap<String, Object> store) {
		this.store = store;
	}

	/**
	 * Both views get the same index so either one can be mapped back to this item. A null view is
	 * skipped.
	 */
	public void setTag(int tag) {
		if (this.smallImageView != null) {
			this.smallImageView.setTag(tag);
		}
		if (this.hintImageView != null) {
			this.hintImageView.setTag(tag);
		}
	}

	/**
	 * The small image view doubles as the strip view, so swapping it with setSmallImageView
	 * changes what the next refresh adds.
	 */
	@Override
	public View getNavigationTabItemView() {
		return this.smallImageView;
	}


	public View getNavigationTabHintItemView() {
		return this.hintImageView;
	}

	/**
	 * Size is read from the laid-out view, so it is 0 before the first layout pass.
	 */
	public int getWidthChild() {
		return this.smallImageView.getWidth();
	}

	public int getHeightChild() {
		return this.smallImageView.getHeight();
	}

}// EOF
