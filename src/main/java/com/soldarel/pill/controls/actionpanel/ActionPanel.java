/*
 * Draws a bar of action buttons and slides it open or shut by animating its height. setTheme
 * inflates the dark or light layout into the panel and finds the container that holds the buttons.
 * addButtons stores a list of button models, and forceCreateButtons turns each model into an
 * ActionPanelButtonView with an equal share of the width. A tap on such a view calls back into the
 * panel for the listener set by setOnClickListener. setTheme has to run before forceCreateButtons,
 * and addButtons before any method that reads the button list.
 */
package com.soldarel.pill.controls.actionpanel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

import java.util.ArrayList;

public class ActionPanel extends LinearLayout {

	private ActionPanelTheme theme = ActionPanelTheme.dark;
	private ArrayList<ActionPanelButton> allBtns;
	private Context context;
	private LinearLayout actionBarContainer;
	private ActionPanelButtonClick onClick;
	/**
	 * Each button view reads this directly and passes it to WinManager.fireOutSideTouch on every
	 * tap.
	 */
	Class<?> senderClass = ActionPanel.class;
	/**
	 * This is the state from the last setVisibleNavigation or hidePanel call. It is set at once,
	 * so during an animation it can run ahead of the view's real visibility.
	 */
	private int visible;
	/**
	 * Open height in pixels, truncated by the int cast. The first three constructors leave it at
	 * 0, so showing such a panel sets a height of 0, which setHeight treats as hidden.
	 */
	private int initialHeight;

	public ActionPanel(Context context) {
		super(context);
		init(context);
	}

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public ActionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Only the four-argument constructor sets this; setTheme adds the panel to it and
	 * removeControl takes the panel out of it.
	 */
	private ViewGroup parent;

	public ActionPanel(Context context, ViewGroup parent,
			ActionPanelTheme theme, int initialHeightDp) {
		super(context);

		initialHeight = (int) SizeUtils.dpToPx(initialHeightDp, context
				.getResources().getDisplayMetrics());

		this.parent = parent;
		init(context);
		setTheme(theme);
	}

	public ActionPanel(Context context, ActionPanelTheme theme, int initialHeightDp) {
		super(context);
		initialHeight = (int) SizeUtils.dpToPx(initialHeightDp, context
				.getResources().getDisplayMetrics());

		init(context);
		setTheme(theme);
	}

	public void removeControl() {
		if (parent != null)
			parent.removeView(this);
	}

	public void setSenderClass(Class<?> sender) {
		this.senderClass = sender;
	}

	private void init(Context context) {
		// setTheme uses this field to inflate, and forceCreateButtons uses it to build the button
		// views.
		this.context = this.getContext();
	}

	public void setTheme(ActionPanelTheme theme) {
		this.theme = theme;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = null;
		if (this.theme == ActionPanelTheme.dark) {
			// With attachToRoot true, the layout's children are added to the panel and v is the
			// panel itself.
			v = inflater.inflate(R.layout.control_action_panel_dark, this, true);
		} else {
			v = inflater.inflate(R.layout.control_action_panel_light, this, true);
		}

		actionBarContainer = (LinearLayout) v
				.findViewById(R.id.actionBarContainer);

		visible = View.INVISIBLE;
		if (parent != null) {
			parent.addView(this);
		}
	}

	public ActionPanel addButtons(ActionPanelButtonCollection btns) {
		this.allBtns = btns;
		return this;
	}

	public ActionPanelButtonCollection getButtons() {
		// The cast holds because addButtons accepts only this type; the result is null before
		// addButtons.
		return (ActionPanelButtonCollection) this.allBtns;
	}
	
	public ActionPanelButton getActionButton(ButtonType button){
        // Linear search that returns the first model of that type, or null when none matches.
        for(ActionPanelButton btn : allBtns){
            if(button.compareTo(btn.type) == 0)
                return btn;
        }
        return null;
    }
	
	public ActionPanel setActionButton(ActionPanelButton button){
        for(int i =0; i < allBtns.size(); i++){ 
            // Every entry of the same type is replaced, and nothing is added when none matches.
            // The views change only on the next forceCreateButtons.
            if(button.type.compareTo(allBtns.get(i).type) == 0){
            	allBtns.set(i, button);
            }
        }
        return this;
    }

	public void forceCreateButtons() {
		actionBarContainer.removeAllViews();
		for (ActionPanelButton button : this.allBtns) {
			ActionPanelButtonView btn = new ActionPanelButtonView(this.context);
			// setTheme goes first because it finds the icon and title views that the later setters
			// use.
			btn.setTheme(this.theme);
			btn.setButtonType(button.type);
			btn.setSelected(button.selected);
			btn.setVisible(button.visible);
			btn.setTitleVisible(button.showTitle);
			btn.setParent(this);
			addButton(btn);
		}
	}

	private void addButton(ActionPanelButtonView btn) {
		btn.setParent(this);

		// Zero width with weight 1 splits the container evenly, so four buttons each get a
		// quarter; buttons set to GONE take no share.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		btn.setLayoutParams(params);
		actionBarContainer.addView(btn);
	}

	public ActionPanel clearSelected() {
		for (int i = 0; i < allBtns.size(); i++) {
			allBtns.get(i).selected = false;
		}
		return this;
	}

	public ActionPanel setOnClickListener(ActionPanelButtonClick onClick) {
		this.onClick = onClick;
		return this;
	}

	protected ActionPanelButtonClick getClickListener() {
		return this.onClick;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Raises the panel above its siblings so it draws over them.
		ActionPanel.this.bringToFront();
	}

	public void setHeight(int value) {
		if (this.getLayoutParams() != null)
			this.getLayoutParams().height = value;
		
		// The height animator calls this on each frame, so the panel hides at height 0 and shows
		// at any other height.
		if(value == 0)
			this.setVisibility(View.INVISIBLE);
		else
			this.setVisibility(View.VISIBLE);
		
		requestLayout();
	}

	/** The show and hide animations' length in ms. */
	private static final int ANIMATION_DURATION = 180;

	/**
	 * Takes the panel out of its parent once the hide animation has run, for a panel that is not
	 * shown again.
	 */
	public void removeWhenHidden() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Removes the panel from whatever parent holds it at that moment, not just the
				// constructor's parent.
				if (getParent() != null)
					((ViewGroup) getParent()).removeView(ActionPanel.this);
			}
		}, ANIMATION_DURATION);
	}

	public void hidePanel() {
		this.setVisibility(View.INVISIBLE);
		visible = View.INVISIBLE;
	}

	public ActionPanel setVisibleNavigation(int visibility, boolean withAnimation) {
		if (visibility == View.VISIBLE) {
			
			if (withAnimation) {
                // ObjectAnimator sets the "height" property through setHeight(int), stepping it
                // from 0 to initialHeight over 180 ms.
                final ObjectAnimator animator = ObjectAnimator.ofInt(ActionPanel.this, "height", 0, initialHeight);
                animator.setDuration(ANIMATION_DURATION).start();
            } else {
            	this.setVisibility(View.VISIBLE);
            	setHeight(initialHeight);
            }
			
			visible = View.VISIBLE;
		}

		if (visibility == View.INVISIBLE) {
			
			if (withAnimation) {
                final ObjectAnimator animator = ObjectAnimator.ofInt(ActionPanel.this, "height", initialHeight, 0);
                animator.setDuration(ANIMATION_DURATION).start();
            } else {
            	this.setVisibility(View.INVISIBLE);
            	setHeight(0);
            }
			
			visible = View.INVISIBLE;
		}
		
		if (visibility == View.GONE) {
			this.setVisibility(View.GONE);
			// Only the constructor's parent is used here; without one, the panel stays attached
			// but GONE.
			removeControl();
			visible = View.GONE;
		}
		return this;
	}

	/**
	 * Returns the tracked state, not getVisibility(). Right after an animated hide it reads
	 * INVISIBLE while the view is still shown.
	 */
	public int getVisible() {
		return visible;
	}
}
