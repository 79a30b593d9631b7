/*
 * Ordered list of tab items whose onSelect the selector, ball and container call with the tab just
 * chosen.
 */
package com.soldarel.pill.controls.navigationtab;

import android.content.Context;

import java.util.ArrayList;

public class NavigationTabItemAdapter extends ArrayList<NavigationTabItemInfo> {

	private static final long serialVersionUID = 1L;

	public NavigationTabItemAdapter(Context context) {
	}

	public void onSelect(NavigationTabItemInfo item) {
	}

}
