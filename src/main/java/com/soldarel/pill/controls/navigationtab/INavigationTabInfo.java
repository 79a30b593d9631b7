/*
 * Read-only contract for one tab: its names, button and hint views, and selection state.
 */
package com.soldarel.pill.controls.navigationtab;

import android.view.View;

public interface INavigationTabInfo {

	String getHintName();

	View getHintView();

	View getButtonView();

	String getName();

	View getNavigationTabItemView();

	boolean isSelected();
}
