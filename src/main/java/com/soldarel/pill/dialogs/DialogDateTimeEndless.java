/*
 * Turns a start time in milliseconds into a chosen date, hour and minute. onAfterDialogCreate must
 * run before OK, since it creates the date adapter and finds the wheels that onDialogResultOk
 * reads. It fills the adapter with dates around the start value and selects that date. It sets the
 * hours and minutes through DialogDateTime's shared helpers. On OK, the date at the date wheel's
 * position is combined with the wheels' time, cut to the whole minute.
 */
package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldarel.controls.spinner.EndlessWheelAdapter;
import com.soldarel.controls.spinner.OnWheelScrollListener;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.trial.R;

import java.util.GregorianCalendar;

/**
 * Picks a date and time: a date wheel that grows by a month whenever it is scrolled near one of
 * its ends, then hours and minutes. OK reports the chosen moment as a GregorianCalendar.
 */
public class DialogDateTimeEndless extends DialogTemplate {
	/**
	 * How many dates are added at the end that was reached.
	 */
	private static final int GROW_DAYS = 30;
	/**
	 * A scroll that stops within this many items of either end makes the list grow.
	 */
	private static final int NEAR_END = 7;

	private final GregorianCalendar value = new GregorianCalendar();
	private OnEditDialogListener l;
	private EndlessWheelAdapter dates;
	private WheelView wheelDate;
	private WheelView wheelHours;
	private WheelView wheelMinutes;

	public DialogDateTimeEndless(long date) {
		value.setTimeInMillis(date);
	}

	private final OnWheelScrollListener growDates = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			int current = wheel.getCurrentItem();
			// Adding dates before the current ones moves every old date GROW_DAYS places up.
			// Shifting the position by the same amount keeps the same date shown: a stop at item 3
			// becomes item 33.
			if (current < NEAR_END) {
				dates.addItemsBefore(GROW_DAYS);
				wheel.setViewAdapter(dates);
				wheel.setCurrentItem(current + GROW_DAYS);
			} else if (current >= dates.getItemsCount() - NEAR_END) {
				dates.addItemsAfter(GROW_DAYS);
				wheel.setViewAdapter(dates);
			}
		}
	};

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_date_time, null);
		wheelDate = (WheelView) v.findViewById(R.id.wheel1);
		wheelHours = (WheelView) v.findViewById(R.id.wheel2);
		wheelMinutes = (WheelView) v.findViewById(R.id.wheel3);

		dates = new EndlessWheelAdapter(getActivity());
		dates.fillItemsAround(value);
		wheelDate.setViewAdapter(dates);
		// Starts the date wheel on the adapter's index for the start value.
		wheelDate.setCurrentItem(dates.getIndex(value));
		wheelDate.addScrollingListener(growDates);
		DialogDateTime.showTime(wheelHours, wheelMinutes, value);

		setTitle(getString(R.string.ui_dialog_title_start_date));
		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return v;
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	@Override
	public void onDialogResultOk() {
		if (l != null) {
			// The copy is changed by takeTime, so the calendar returned by getDate is left as it
			// was.
			GregorianCalendar result = (GregorianCalendar) dates.getDate(wheelDate.getCurrentItem()).clone();
			DialogDateTime.takeTime(wheelHours, wheelMinutes, result);
			l.updateResult("DialogDateTimeEndless", result);
		}
	}
}
