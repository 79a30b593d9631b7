/*
 * Builds in code a vertical list of seven check boxes, one per weekday, starting from the locale's
 * first day of the week. Each box is tagged with its WeekDays value and checked if that day is in
 * the "Weekdays" argument bit set. On OK the tags of the checked boxes are gathered into a set and
 * reported as a recurrence every 1 day on those days. The boxes array links the two steps, so OK
 * relies on the view having been built.
 */
package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.soldarel.pill.model.IRecurrence;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * Chooses the weekdays of a scheme, one box a day in the locale's week order. OK reports the
 * recurrence "by weekdays" under the tag "DialogRecurrence", which the recurrence screen takes;
 * with no day chosen nothing is reported.
 */
public class DialogWeekdays extends DialogTemplate {
	private OnEditDialogListener l;
	/**
	 * Filled in display order, so an index here is a place in the list, not a day number.
	 */
	private final CheckBox[] boxes = new CheckBox[7];

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) SizeUtils.dpToPx(16, getResources().getDisplayMetrics());
		list.setPadding(padding, 0, padding, 0);

		// Without arguments the value 0 is decoded.
		EnumSet<WeekDays> chosen = WeekDays.decode(getArguments() != null ? getArguments().getInt("Weekdays") : 0);
		// getWeekdays is indexed by Calendar's day numbers 1 to 7 with entry 0 empty, and
		// getDayNumber is used as that index.
		String[] names = new DateFormatSymbols().getWeekdays();
		int first = Calendar.getInstance().getFirstDayOfWeek();
		for (int i = 0; i < 7; i++) {
			// Rotates from the first day: with first = 2, i = 0 gives 2 and i = 6 gives 7 % 7 + 1
			// = 1, so the list runs from Calendar's day 2 around to day 1.
			WeekDays day = WeekDays.searchByNo((first - 1 + i) % 7 + 1);
			CheckBox box = new CheckBox(getActivity());
			box.setText(names[day.getDayNumber()]);
			box.setTextColor(getResources().getColor(R.color.color_main_text));
			box.setChecked(chosen.contains(day));
			box.setTag(day);
			boxes[i] = box;
			list.addView(box);
		}

		setTitle(getString(R.string.ui_dialog_title_weekdays));
		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return list;
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	@Override
	public void onDialogResultOk() {
		// Cloning gives a fresh set, so the adds below leave the shared EMPTY constant unchanged.
		final EnumSet<WeekDays> days = WeekDays.EMPTY.clone();
		for (CheckBox box : boxes)
			if (box.isChecked())
				days.add((WeekDays) box.getTag());
		// With no box checked nothing is reported, so the listener keeps its earlier recurrence.
		if (l == null || days.isEmpty())
			return;
		l.updateResult("DialogRecurrence", new IRecurrence() {
			@Override
			public RecurrenceType getRecurrenceType() {
				return RecurrenceType.ByWeekDays;
			}

			@Override
			public void setRecurrenceType(RecurrenceType recurrenceType) {
			}

			@Override
			public int getRecurrenceInterval() {
				return 1;
			}

			@Override
			public void setRecurrenceInterval(int recurrenceInterval) {
			}

			@Override
			public Period getRecurrenceDimension() {
				return Period.Day;
			}

			@Override
			public void setRecurrenceDimension(Period recurrenceDimension) {
			}

			@Override
			public EnumSet<WeekDays> getRecurrenceWeekDays() {
				return days;
			}

			@Override
			public void setRecurrenceWeekDays(EnumSet<WeekDays> recurrenceWeekDays) {
			}
		});
	}
}
