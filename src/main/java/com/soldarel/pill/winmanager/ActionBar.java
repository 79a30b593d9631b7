/*
 * A custom LinearLayout that inflates the action bar layout, puts an ActionBarImageButton in each
 * of its left and right placeholders, and owns an ActionPanel menu that starts hidden. Callers
 * configure it through either setParams overload, which stores the button types, listeners and
 * header text and then applies them through forceCreateButtons. Paged screens append one header
 * TextView per page; moveTitleLeft slides and fades those headers as pages scroll.
 * onAttachedToWindow derives the header area width from the display width cached in SizeUtils, so
 * SizeUtils.getScreenSize must already have run. Clicks and touches are reported to WinManager and
 * MainActivity.winManager.
 */
package com.soldarel.pill.winmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.MoveAnimations;
import com.soldarel.pill.utils.SizeUtils;

import java.util.ArrayList;

public class ActionBar extends LinearLayout {
	/**
	 * Empty classes used only as sender identifiers: one is passed to the ActionPanel, and the
	 * button classes are passed to WinManager.fireEventOutSideTouch.
	 */
	public class ActionBarActionPanel {
	}

	public class ActionBarRightButton {
	}

	private class ActionBarLeftButton {
		
	}

	private int headerHeight = 62;

	private ActionPanel actionPanel = null;
	private Context context;
	private ActionBarImageButton leftbtn;
	private ActionBarImageButton rightbtn;
	private LinearLayout layoutL;
	private LinearLayout layoutR;
	private LinearLayout actionBar;
	private TextView pageHeaderText;
	private LinearLayout pageHeaderContainer;
	private ButtonTypes leftButtonType;
	private ButtonTypes rightButtonType;
	private OnClickListener leftButtonOnClick = null;
	private OnClickListener rightButtonOnClick = null;
	private String headerText;

	/**
	 * One header per swipe page, in the order appended; a list index is the page position used by
	 * moveTitleLeft and setHeaderText(int).
	 */
	private final ArrayList<TextView> swipeHeaders = new ArrayList<TextView>();

	/**
	 * Set in onAttachedToWindow; until then headerAreaWidth is 0, so header widths are assigned
	 * later.
	 */
	private boolean isAttached = false;

	/**
	 * Width of the centre header area in px, e.g. a 720 px display at density 2 gives 720 - 2*120
	 * = 480.
	 */
	private int headerAreaWidth;



	public ActionBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	@SuppressLint("NewApi")
	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private LinearLayout movedHeaderLayer;
	private LinearLayout movedHeaderSwiper;

	/**
	 * Runs from every constructor, so all view fields exist before any other method is called. The
	 * buttons are added to the placeholder layouts, and those placeholders later receive the click
	 * listeners.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_action_bar, this, true);

		actionBar = (LinearLayout) findViewById(R.id.actionBarContainer);
		pageHeaderContainer = (LinearLayout) findViewById(R.id.pageHeader);

		this.movedHeaderLayer = (LinearLayout) findViewById(R.id.movedHeaderLayer);
		this.movedHeaderSwiper = (LinearLayout) findViewById(R.id.movedHeaderSwiper);

		this.pageHeaderText = (TextView) findViewById(R.id.pageHeaderText);
		this.leftbtn = new ActionBarImageButton(context);
		leftbtn.setTag("LeftButton");
		
		layoutL = (LinearLayout) actionBar
				.findViewById(R.id.leftButtonPlace);
		
		layoutL.addView(this.leftbtn);
		this.rightbtn = new ActionBarImageButton(context);
		layoutR = (LinearLayout) actionBar
				.findViewById(R.id.rightButtonPlace);
		layoutR.addView(this.rightbtn);

		this.rightbtn.setTag("RightButton");
			// Touches on the bar are reported as outside touches from ActionBar; returning false
			// leaves the event unconsumed so normal touch handling still runs.
			actionBar.setOnTouchListener( new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WinManager.fireEventOutSideTouch(ActionBar.class);
				return false;
			}
		});
		actionPanel = new ActionPanel(context, this.actionBar, ActionPanelTheme.dark, 46);
		actionPanel.setSenderClass(ActionBarActionPanel.class);
		actionPanel.setVisibleNavigation(View.INVISIBLE, false);
		Log.d("MyFragmentPagerAdapter", "init");

	}

	/**
	 * Applies the stored button types, click handlers, swipe row width and header text. It runs
	 * from setParams and again from onAttachedToWindow, so settings given before attachment are
	 * applied again once the header width is known.
	 */
	public void forceCreateButtons() {
		if (actionBar != null) {

			setLeftButton(this.leftButtonType);
			layoutL
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click on a button of type None does nothing; otherwise WinManager
							// is notified first, then the caller's listener runs, then an
							// outside-touch event is sent from ActionBarLeftButton.
							if (leftbtn.getButtonType() != ButtonTypes.None) {
								MainActivity.winManager.notifyAction(WinManagerActions.ActionBarLeftButtonClick);
								if (getLeftButtonOnClick() != null) {
									getLeftButtonOnClick().onClick(v);
								}
								WinManager.fireEventOutSideTouch(ActionBarLeftButton.class);
							}
						}
					});
			setRightButton(this.rightButtonType);
			layoutR
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The right button follows the same order as the left one: ignore
							// None, notify WinManager, call the listener, then send an outside
							// touch from ActionBarRightButton.
							if (rightbtn.getButtonType() != ButtonTypes.None) {
								MainActivity.winManager.notifyAction(WinManagerActions.ActionBarRightButtonClick);
								if (getRightButtonOnClick() != null) {
									getRightButtonOnClick().onClick(v);
								}
								WinManager.fireEventOutSideTouch(ActionBarRightButton.class);
							}
						}
					});

			
			// The swipe row is as wide as all headers side by side, e.g. 3 headers of 480 px give
			// 1440 px; before attachment the width is 0.
			this.movedHeaderSwiper.setLayoutParams(new LayoutParams(headerAreaWidth * swipeHeaders.size(), LayoutParams.MATCH_PARENT));

			setHeaderText(headerText);

			
		}
	}

	/**
	 * Also replaces the stored context and returns this so calls can be chained.
	 */
	public ActionBar setParams(Context context, ButtonTypes leftButtonType,
			ButtonTypes rightButtonType, OnClickListener leftButtonOnClick,
			OnClickListener rightButtonOnClick, String headerText) {
		this.context = context;
		this.leftButtonType = leftButtonType;
		this.rightButtonType = rightButtonType;

		this.leftButtonOnClick = leftButtonOnClick;
		this.rightButtonOnClick = rightButtonOnClick;

		this.headerText = headerText;

		forceCreateButtons();

		return this;
	}
	
	/**
	 * Copies an ActionBarSettings bundle field by field; unlike the other overload it keeps the
	 * existing context.
	 */
	public void setParams(ActionBarSettings source)
	{
				
		this.leftButtonType=source.leftButtonType;
		this.rightButtonType=source.rightButtonType;
		this.leftButtonOnClick=source.leftButtonOnClick;
		this.rightButtonOnClick=source.rightButtonOnClick;
		this.headerText=source.headerText;
		
		forceCreateButtons();
	}
			
	/**
	 * Animates and resets only when the type changes, so setting the same type again keeps the
	 * current image.
	 */
	public void setRightButton(ButtonTypes buttonType) {
		if (this.rightbtn.getButtonType() != buttonType) {
			Animation anim = MoveAnimations
					.inFromRightAnimation(100);
			this.rightbtn.setAnimation(anim);
			anim.start();
			this.rightbtn.setButtonType(buttonType);
			
		}
	}
	
	
	public ActionBarImageButton getRightButton()
	{
		return rightbtn;
	}
	
	public void setLeftButton(ButtonTypes buttonType) {

		// MissedPills is rebuilt even when unchanged, because ActionBarImageButton reloads the
		// missed count from the data accessor on each setButtonType call.
		if (this.leftbtn.getButtonType() != buttonType || buttonType == ButtonTypes.MissedPills) {
			Animation anim = MoveAnimations
					.inFromLeftAnimation(100);
			this.leftbtn.setAnimation(anim);
			anim.start();
			this.leftbtn.setButtonType(buttonType);
			
		}
	}

	
	public ActionBarImageButton getLeftButton()
	{
		return leftbtn;
	}
	
	
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
		pageHeaderText.setText(this.headerText);
		pageHeaderText.setTag("pageHeader");
	}
	/**
	 * Moves the swipe row so header pos is in view by shifting its left edge by pos widths, e.g.
	 * pos 2 at 480 px sets left to -960; pos must be a valid index into swipeHeaders.
	 */
	public void setHeaderText(int pos) {
		this.movedHeaderSwiper.setLeft(headerAreaWidth * -1 * pos);
		this.swipeHeaders.get(pos).setAlpha(1f);
	}

	public OnClickListener getLeftButtonOnClick() {
		return this.leftButtonOnClick;
	}

	public OnClickListener getRightButtonOnClick() {
		return this.rightButtonOnClick;
	}

	public void setLeftButtonOnClick(OnClickListener leftButtonOnClick) {
		this.leftButtonOnClick = leftButtonOnClick;
	}

	public void setRightButtonOnClick(OnClickListener rightButtonOnClick) {
		this.rightButtonOnClick = rightButtonOnClick;
	}

	/**
	 * Управляет видинностью меню на панели действий
	 */
	public void ToogleActionPanel() {
		// setVisibleNavigation returns the panel, and the field is reassigned from that result on
		// every toggle.
		if (actionPanel.getVisible() != View.VISIBLE) {
			actionPanel = actionPanel.setVisibleNavigation(View.VISIBLE, true);
		} else {
			actionPanel = actionPanel.setVisibleNavigation(View.INVISIBLE, false);
		}
	}

	/**
	 * Возвращает меню
	 */
	public ActionPanel getActionPanel() {
		return actionPanel;
	}

	/**
	 * Скрывает меню, если оно показано
	 */
	public void CloseMainMenu() {
		if (actionPanel != null && actionPanel.getVisible() == View.VISIBLE) {
			actionPanel = actionPanel.setVisibleNavigation(View.INVISIBLE, false);
		}
	}

	/**
	 * Показывает меню, если оно скрыто
	 */
	public void OpenMainMenu() {
		if (actionPanel != null && actionPanel.getVisible() != View.VISIBLE) {
			actionPanel = actionPanel.setVisibleNavigation(View.VISIBLE, true);
		}
	}

	/**
	 * Возвращает видимость меню
	 */
	public boolean isAppNavigationVisible() {
		return actionPanel != null && actionPanel.getVisibility() == View.VISIBLE;
	}

	
	/**
	 * Сдвигает заголовки при пролистывании страниц
	 */
	public void moveTitleLeft(int pos, float xOffset) {
	
		// Shifts the header container left by the scrolled distance: pos full widths plus the
		// fraction xOffset. E.g. width 480, pos 1, xOffset 0.25 gives padding -600; header 1 fades
		// to 0.75 and its neighbours rise to 0.25.
		float xOffsetPosHeader = -1f * (headerAreaWidth  * pos + headerAreaWidth * xOffset); 
		pageHeaderContainer.setPadding((int)xOffsetPosHeader, 0, 0, 0);
		this.swipeHeaders.get(pos).setAlpha(1f - xOffset);
        // The bounds checks let the first and last page skip the neighbour that does not exist.
        if (pos > 0) {
        	this.swipeHeaders.get(pos - 1).setAlpha(xOffset);
        }
        if (pos < this.swipeHeaders.size() - 1) {
        	this.swipeHeaders.get(pos + 1).setAlpha(xOffset);
        }
		
	}

	/**
	 * Inflates the header without attaching it to this view, then adds it to the swipe row and
	 * records it. Its width is set here only after attachment; otherwise onAttachedToWindow sizes
	 * it.
	 */
	public void appendSwipeScreenHeader(String header) {

    	TextView headerView =  (TextView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_action_bar_header , this, false);
    	this.movedHeaderSwiper.addView(headerView);
    	
    	headerView.setText(header);
    	headerView.setVisibility(View.VISIBLE);
    	if (isAttached)
    		headerView.setLayoutParams(new LayoutParams(headerAreaWidth, LayoutParams.MATCH_PARENT));
    	
    	this.swipeHeaders.add(headerView);
    	this.movedHeaderSwiper.setVisibility(View.VISIBLE);		
	}

	private int swipeVisibleIndex = -1;
	
	/**
	 * Stores the visible page so onAttachedToWindow can restore it. When already attached, it
	 * swaps the single header for the swipe row, resizes every header and makes it fully opaque,
	 * then scrolls to visibleIndex; a negative index skips the scroll.
	 */
	public void prepareSwipeHeaders(int visibleIndex) {
		this.swipeVisibleIndex = visibleIndex;
		
		if (this.isAttached) {
			this.movedHeaderLayer.setVisibility(View.GONE);
	    	this.movedHeaderSwiper.setVisibility(View.VISIBLE);
			for (int i=0; i < this.swipeHeaders.size(); i++) {
				this.swipeHeaders.get(i).setLayoutParams(new LayoutParams(headerAreaWidth, LayoutParams.MATCH_PARENT));
				this.swipeHeaders.get(i).setAlpha(1f);
			}
			
			if (visibleIndex >= 0) {
				moveTitleLeft(visibleIndex, 0f);
			}
		}
	}
	
	/**
	 * Returns to the single-header layer and clears any padding offset left by moveTitleLeft.
	 */
	public void prepareOneHeaders() {
		this.movedHeaderSwiper.setVisibility(View.GONE);
		this.movedHeaderLayer.setVisibility(View.VISIBLE);
		this.pageHeaderContainer.setPadding(0, 0, 0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		isAttached = true;

		// Two 60 dp side areas are kept for the buttons; the rest of the cached display width
		// becomes the header area.
		float leftAndRightAreasWidth = SizeUtils.dpToPx(60, context.getResources().getDisplayMetrics()) * 2f;
		this.headerAreaWidth = SizeUtils.getDisplayWidth() - (int) leftAndRightAreasWidth;

		forceCreateButtons();

		// Headers appended before attachment get their width here, now that headerAreaWidth is
		// known.
		for (int i=0; i < this.swipeHeaders.size(); i++) {
			this.swipeHeaders.get(i).setLayoutParams(new LayoutParams(headerAreaWidth, LayoutParams.MATCH_PARENT));
		}
		
		// Restores the remembered page by moving the swipe row left by that header's left
		// position; swipeVisibleIndex must be a valid index whenever headers exist.
		if (this.swipeVisibleIndex >= 0 && this.swipeHeaders.size() > 0) {
			this.movedHeaderSwiper.setLeft(this.swipeHeaders.get(this.swipeVisibleIndex).getLeft() * -1);
		}
		
	}

	/**
	 * Repeats the attach sizing, so SizeUtils must already hold the new width, for example after
	 * SizeUtils.changeOrientation.
	 */
	public void onChangeOrientation(int currentOrientation) {
		onAttachedToWindow();
	}
}
