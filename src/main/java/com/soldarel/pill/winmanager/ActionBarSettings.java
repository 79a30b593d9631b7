/*
 * Holds the button types, click listeners and header text that
 * ActionBar.setParams(ActionBarSettings) copies into the bar. The types and text are final, while
 * the two listeners can be reassigned after construction.
 */
package com.soldarel.pill.winmanager;

import android.view.View;

public class ActionBarSettings
{
	public ActionBarSettings(
			ButtonTypes leftButtonType,
		ButtonTypes rightButtonType, 
		View.OnClickListener leftButtonOnClick, 
		View.OnClickListener rightButtonOnClick, 
		String headerText) {
		this.leftButtonType=leftButtonType;
		this.rightButtonType=rightButtonType;
		this.leftButtonOnClick=leftButtonOnClick;
		this.rightButtonOnClick=rightButtonOnClick;
		this.headerText=headerText;
	}
	public final ButtonTypes leftButtonType ;
	public final ButtonTypes rightButtonType ;
	public View.OnClickListener leftButtonOnClick = null;
	public View.OnClickListener rightButtonOnClick = null;
	public final String headerText;
	
}
