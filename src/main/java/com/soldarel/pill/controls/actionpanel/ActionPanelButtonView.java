/*
 * Shows one panel button as an icon with a title, in a dark or light style, and forwards taps to
 * its panel. setTheme inflates the item layout into the view and finds the container, icon and
 * title views. setButtonType then fills the icon from the WinManager bitmap memory cache and the
 * title from a string resource, and registers the view as its own click listener. onClick reports
 * an outside touch for the panel's sender class, then calls the panel's listener with the button
 * type. setTheme must run before setButtonType, setSelected or setTitleVisible, and setParent must
 * run before the first tap.
 */
package com.soldarel.pill.controls.actionpanel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManager;

public class ActionPanelButtonView extends LinearLayout implements
		android.view.View.OnClickListener {

	private ButtonType buttonType;
	private Context context;
	private LinearLayout actionPanelItemContainer;
	private ImageView imageViewButton;
	private TextView imageViewButtonText;
	/**
	 * These fields back the overridden isSelected and isEnabled; the inherited View state is not
	 * updated by the setters below.
	 */
	private boolean isSelected;
	private boolean isEnabled;
	private ActionPanel parent;

	public ActionPanelButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionPanelButtonView(Context context) {
		super(context, null);
		init(context);
	}

	public ActionPanelButtonView(Context context, ActionPanelTheme theme) {
		super(context, null);
		init(context);
		setTheme(theme);
	}

	private void init(Context context) {
		// setTheme gets its inflater from this context.
		this.context = context;
	}

	public void setParent(ActionPanel parent) {
		this.parent = parent;
	}

	public void setTheme(ActionPanelTheme theme) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;
		if (theme == ActionPanelTheme.dark) {
			// With attachToRoot true, the item layout's children are added to this view and v is
			// this view.
			v = inflater.inflate(R.layout.control_action_panel_dark_item, this, true);
		} else {
			v = inflater.inflate(R.layout.control_action_panel_light_item, this, true);
		}

		actionPanelItemContainer = (LinearLayout) v
				.findViewById(R.id.actionPanelItemContainer);
		imageViewButton = (ImageView) v.findViewById(R.id.imageViewButton);
		imageViewButtonText = (TextView) v
				.findViewById(R.id.imageViewButtonText);
	}

	public void setTitleVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden title takes no room.
		imageViewButtonText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setButtonType(ButtonType btn) {
		// The type is stored even when the switch below changes nothing.
		buttonType = btn;

		// A null type throws here. Every current constant has its own case, so no current constant
		// reaches default.
		switch (btn) {
		case None:
			imageViewButton.setImageBitmap(null);
			imageViewButtonText.setText("");
			// With no listener set, taps on an empty slot reach no panel listener.
			this.setOnClickListener(null);
			break;
		case Today:
			// Icons are read from the bitmap memory cache by key, and several types share a key.
			// Accept, AcceptAll and Complete all show the accept icon, so only the title tells
			// them apart.
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_today"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationToday);
			this.setOnClickListener(this);
			break;
		case Calendar:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_calendar"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCalendar);
			this.setOnClickListener(this);
			break;
		case Settings:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_settings"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationSettings);
			this.setOnClickListener(this);
			break;
		case MySchemes:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_shemes"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationSchemes);
			this.setOnClickListener(this);
			break;
		case Accept:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_accept"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationAccept);
			this.setOnClickListener(this);
			break;
		case AcceptAll:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_accept"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationAcceptAll);
			this.setOnClickListener(this);
			break;
		case Hold:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_hold"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationHold);
			this.setOnClickListener(this);
			break;
		case Move:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_hold"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationMove);
			this.setOnClickListener(this);
			break;
		case HoldAll:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_hold"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationHoldAll);
			this.setOnClickListener(this);
			break;
		case Pause:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_pause"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationPause);
			this.setOnClickListener(this);
			break;
		case Start:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_play"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationStart);
			this.setOnClickListener(this);
			break;
		case ReStart:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_replay"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationReStart);
			this.setOnClickListener(this);
			break;
		case Complete:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_accept"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationComplete);
			this.setOnClickListener(this);
			break;
		case Cancel:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_cancel"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCancel);
			this.setOnClickListener(this);
			break;
		case CancelAll:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_cancel"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCancelAll);
			this.setOnClickListener(this);
			break;
		case Edit:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_edit"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationEdit);
			this.setOnClickListener(this);
			break;
		case Delete:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_actionpanel_delete"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationDelete);
			this.setOnClickListener(this);
			break;
		case GoBack:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_context_allcourses"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationGoBack);
			this.setOnClickListener(this);
			break;
		case CalendarOneDay:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_calendar_1"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCalendarOneDay);
			this.setOnClickListener(this);
			break;
		case CalendarToday:
			// No icon is set in this case, so the icon view keeps whatever it already shows; the
			// title instead takes a color parsed from a hex string.
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCalendarToday);
			imageViewButtonText.setTextColor(Color.parseColor("#fcd360"));
			this.setOnClickListener(this);
			break;
		case CalendarWeek:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_calendar_7"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCalendarWeek);
			this.setOnClickListener(this);
			break;
		case CalendarMounth:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_calendar_31"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationCalendarMonth);
			this.setOnClickListener(this);
			break;
			
		case SendScheme:
			imageViewButton.setImageBitmap(MainActivity.winManager
					.getBitmapFromMemCache("ic_action_content_new_email"));
			imageViewButtonText
					.setText(R.string.ActionBarNavigationSendScheme);
			this.setOnClickListener(this);
			break;

		default:
			break;
		}

	}

	public ButtonType getButtonType() {
		return buttonType;
	}

	@Override
	public void onClick(View v) {
		// The outside touch fires before the listener check, so it happens even when no listener
		// is set. parent must be set, or this line throws.
		WinManager.fireOutSideTouch(parent.senderClass);
		if (parent.getClickListener() != null) {
			// v is this view, because the view registers itself as its own listener.
			parent.getClickListener().onClick(parent, v, buttonType);
		}
	}

	@Override
	public boolean isSelected() {
		// Returns the field set by setSelected, not the inherited View selected state.
		return isSelected;
	}

	@Override
	public boolean isEnabled() {
		// setEnabled stores only this flag, so the inherited enabled state and click handling stay
		// as they were.
		return isEnabled;
	}
	
	/**
	 * Reports the visibility set by setVisible.
	 * @return
	 */
	public boolean isVisible() {
		// INVISIBLE and GONE both count as not visible.
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		// Marks the inflated container as selected so its state-dependent drawables can change;
		// this view itself is not marked.
		actionPanelItemContainer.setSelected(isSelected);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public void setVisible(boolean isVisible) {
		if(!isVisible) {
			// GONE frees this button's width share, so the remaining buttons split the panel
			// between them.
			this.setVisibility(View.GONE);
		}
		else {
			this.setVisibility(View.VISIBLE);
		}
	}
	
	

}
