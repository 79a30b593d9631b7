/*
 * Panel whose top container slides right over a bottom container, either by dragging or through
 * openSlider and closeSlider; open means shifted by half the panel width. Dragging moves the top
 * container's left margin with the finger, paired with a negative right margin so it shifts rather
 * than shrinks. On release it snaps open past a quarter of the width, otherwise closed.
 * sliderOpened records the state, and wasOpened asks the next size change to animate the panel
 * shut. The top row shows either plain text or a weekday row.
 */
package com.soldarel.pill.controls;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;

public class SwipePanel extends FrameLayout {

	private LinearLayout containerTop;
	private LinearLayout containerBottom;
	private TextView mainText;

	private LinearWeekDays linearWeekDays;
	private TextView mainToolTipText;
	private final View parent;

	public boolean sliderOpened = false;
	public boolean wasOpened = false;

	public SwipePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vi.inflate(R.layout.control_swipe_panel, this, true);
		// Root of the inflated layout; later lookups and width checks go through it.
		parent = getChildAt(0);
		containerTop = (LinearLayout) parent.findViewById(R.id.container_top);
		containerBottom = (LinearLayout) parent
				.findViewById(R.id.container_bottom);
		// Only touches on the top container drive the swipe.
		containerTop.setOnTouchListener(touchListener);
		mainText = (TextView) parent.findViewById(R.id.textViewTopText);
		mainToolTipText = (TextView) parent.findViewById(R.id.textViewToolTip);
		linearWeekDays = (LinearWeekDays) parent
				.findViewById(R.id.linearWeekDays);
	}

	public void setMainText(String text) {

		mainText.setVisibility(View.VISIBLE);
		linearWeekDays.setVisibility(View.GONE);
		mainText.setText(text);
	}

	/**
	 * The text is handed to LinearWeekDays.setSelected as a comma-separated day list.
	 */
	public void setWeekDaysText(String text) {
		mainText.setVisibility(View.GONE);
		linearWeekDays.setVisibility(View.VISIBLE);
		linearWeekDays.setSelected(text);
	}

	public void setToolTipText(String text) {
		mainToolTipText.setText(text);
	}

	// target of the "leftMargin" property animations below
	public void setLeftMargin(int value) {
		((FrameLayout.LayoutParams) containerTop.getLayoutParams()).leftMargin = value;
		((FrameLayout.LayoutParams) containerTop.getLayoutParams()).rightMargin = -value;
		containerTop.requestLayout();
	}

	/**
	 * Animates from closed to half the current width, e.g. 0 to 240 on a 480-pixel panel, over 200
	 * ms; has no effect when already open.
	 */
	public void openSlider() {
		if (!sliderOpened) {
			sliderOpened = true;
			ObjectAnimator.ofInt(this, "leftMargin", 0, getWidth() / 2)
					.setDuration(200).start();
		}
	}

	public void closeSlider() {
		if (sliderOpened) {
			Log.i(this.getClass().toString(), "closeSlider");
			sliderOpened = false;
			// Also sets wasOpened so the next onSizeChanged replays the close animation at the new
			// width.
			wasOpened = true;
			ObjectAnimator.ofInt(this, "leftMargin", getWidth() / 2, 0)
					.setDuration(200).start();
		}
	}

	/**
	 * Only sets the flag; the panel animates shut on the next size change.
	 */
	public void needToClose() {
		wasOpened = true;
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		if (sliderOpened) {
			ObjectAnimator.ofInt(this, "leftMargin", 0, getWidth() / 2)
					.setDuration(200).start();
		} else {
			if (wasOpened) {
				wasOpened = false;
				ObjectAnimator.ofInt(this, "leftMargin", getWidth() / 2, 0)
						.setDuration(200).start();
			}
		}
	}

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, used to tell a tap from a drag and
	 * horizontal from vertical motion.
	 */
	private float mDownX, mDownY;

	OnTouchListener touchListener = new OnTouchListener() {
		// Finger x minus the margin at touch-down, so the container keeps its offset under the
		// finger; e.g. down at 300 with margin 100 gives 200, and a move to 350 sets margin 150.
		private int _xDelta = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int X = (int) event.getRawX();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				LayoutParams lParams = (LayoutParams) containerTop
						.getLayoutParams();
				// The selected state gives pressed feedback until up or cancel.
				containerTop.setSelected(true);
				_xDelta = X - lParams.leftMargin;
				// Consuming ACTION_DOWN makes the container receive the following move and up
				// events.
				return true;
			}

			case MotionEvent.ACTION_CANCEL: {
				containerTop.setSelected(false);
				break;
			}
			case MotionEvent.ACTION_UP: {
				containerTop.setSelected(false);
				// More than 10 pixels of horizontal travel counts as a swipe; less is treated as a
				// tap and forwarded as a click on this panel, the root's parent.
				if (Math.abs(X - mDownX) > 10) {
					LayoutParams layoutParams = (LayoutParams) containerTop
							.getLayoutParams();

					// Past a quarter of the width opens to half, otherwise closes; e.g. on 480
					// pixels a margin of 130 snaps to 240 and 110 snaps to 0.
					if (layoutParams.leftMargin > parent.getWidth() / 4) {
						layoutParams.leftMargin = parent.getWidth() / 2;
						layoutParams.rightMargin = -parent.getWidth() / 2;
						sliderOpened = true;
					} else {
						sliderOpened = false;
						layoutParams.leftMargin = 0;
						layoutParams.rightMargin = 0;
					}

					containerTop.setLayoutParams(layoutParams);
					parent.invalidate();

					return true;
				}
				((FrameLayout) parent.getParent()).performClick();
				break;
			}

			case MotionEvent.ACTION_MOVE:
				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;
				LayoutParams layoutParams = (LayoutParams) containerTop
						.getLayoutParams();
				// Drags only mostly horizontal motion, with vertical travel under half the
				// horizontal; parents are then told not to intercept the gesture.
				if (Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					containerTop.getParent().requestDisallowInterceptTouchEvent(
							true);
					// Clamps so the top container never moves left of its closed position.
					if ((X - _xDelta) > 0) {
						layoutParams.leftMargin = X - _xDelta;
						layoutParams.rightMargin = -(X - _xDelta);

					} else {
						layoutParams.leftMargin = 0;
						layoutParams.rightMargin = 0;
					}
					containerTop.setLayoutParams(layoutParams);
					parent.invalidate();
				}

				break;
			}
			return false;
		}
	};

}
