/*
 * Shows two wheels: the first lists the counts 1 to 100, and the second lists words that agree
 * with the chosen count. Each turn of the first wheel rebuilds the second wheel's adapter so its
 * words follow the number. The "Type" argument picks the period or dose mode, and "Interval" picks
 * the starting position. On OK the current wheel positions are read into final locals and wrapped
 * in a read-only IDuration, which goes to the listener set by setOnEditDialogListener.
 */
package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldarel.controls.spinner.ArrayWheelAdapter;
import com.soldarel.controls.spinner.OnWheelChangedListener;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IDuration;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

/**
 * Picks a custom course length: a number from 1 to 100 and, for a period, its unit (day, week,
 * month, year), or, for a count of doses, the doses. OK reports an IDuration under the tag
 * "DialogDuration"; Cancel reports nothing.
 */
public class DialogDuration extends DialogTemplate {
	private OnEditDialogListener l;
	private String[] arrayWheel1;
	private WheelView wheel1;
	private WheelView wheel2;
	/**
	 * Period mode until a "Type" argument replaces it in onAfterDialogCreate.
	 */
	private DurationType type = DurationType.Period;

	public DialogDuration() {
		// Position i holds the text of i + 1, so position 0 shows "1" and position 99 shows "100".
		arrayWheel1 = new String[100];
		for (int i = 0; i < arrayWheel1.length; i++)
			arrayWheel1[i] = Integer.toString(i + 1);
	}

	/**
	 * Turns a wheel position into a count, so position 4 gives 5; wheel1 exists only after
	 * onAfterDialogCreate.
	 */
	private int getCount() {
		return wheel1.getCurrentItem() + 1;
	}

	/**
	 * In dose mode the second wheel gets one row worded for count k. In period mode it gets four
	 * rows in the order days, weeks, months, years, and OK turns the chosen position into a Period
	 * with Period.valueOf, so that order and Period's numbering have to agree.
	 */
	void rebuildWheel2() {
		int k = getCount();
		String[] units;
		if (type == DurationType.EventsCount) {
			units = new String[] { new StringUtils(getActivity()).stringEventsBuilder(k, "", StringUtils.Padej.Default) };
		} else {
			units = new String[] {
					StringUtils.getWordsFormatVinPad(k, getResources().getStringArray(R.array.sb_array_days)),
					StringUtils.getWordsFormatVinPad(k, getResources().getStringArray(R.array.sb_array_weeks)),
					StringUtils.getWordsFormatVinPad(k, getResources().getStringArray(R.array.sb_array_months)),
					StringUtils.getWordsFormatVinPad(k, getResources().getStringArray(R.array.sb_array_years)) };
		}
		wheel2.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), units));
	}

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_two_wheel, null);
		((TextView) v.findViewById(R.id.textViewEvery)).setText("");
		wheel1 = (WheelView) v.findViewById(R.id.wheel1);
		wheel2 = (WheelView) v.findViewById(R.id.wheel2);
		// The type travels as an int id; without the key it falls back to Period's id.
		if (getArguments() != null)
			type = DurationType.valueOf(getArguments().getInt("Type", DurationType.Period.getId()));
		wheel1.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), arrayWheel1));
		// "Interval" is a position, not a count: 6 selects the row showing "7". With arguments but
		// no key, getInt gives 0, which is count 1.
		wheel1.setCurrentItem(getArguments() != null ? getArguments().getInt("Interval") : 0);
		// Built once before the listener exists, so the second wheel has words before the first
		// turn.
		rebuildWheel2();
		wheel1.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				rebuildWheel2();
			}
		});
		setTitle(getString(R.string.tool_tip_duration));
		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return v;
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	@Override
	public void onDialogResultOk() {
		if (l == null)
			return;
		// The values are captured now, so the reported result does not follow later moves of the
		// wheels.
		final DurationType durationType = type;
		// In dose mode the single row of the second wheel is no unit, so Day is reported in its
		// place.
		final Period dimension = type == DurationType.EventsCount ? Period.Day : Period.valueOf(wheel2.getCurrentItem());
		final int count = getCount();
		// Every setter is empty, so the listener cannot change the result.
		l.updateResult("DialogDuration", new IDuration() {
			@Override
			public DurationType getDurationType() {
				return durationType;
			}

			@Override
			public void setDurationType(DurationType durationType) {
			}

			@Override
			public long getDurationEndDate() {
				// Each call returns the current time; this result keeps no end date of its own.
				return System.currentTimeMillis();
			}

			@Override
			public void setDurationEndDate(long durationEndDate) {
			}

			@Override
			public Period getDurationDimension() {
				return dimension;
			}

			@Override
			public void setDurationDimension(Period durationDimension) {
			}

			@Override
			public int getDurationCount() {
				return count;
			}

			@Override
			public void setDurationCount(int durationCount) {
			}
		});
	}
}
