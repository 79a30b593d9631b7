/*
 * Lets the user pick a recurrence as a number and a unit on two wheels. The unit labels are
 * rebuilt from resource arrays for whichever number is chosen. onAfterDialogCreate fills the
 * wheels, preselects positions from the "Interval" and "Period" arguments and builds the unit
 * labels, and the shared listener rebuilds them whenever the number wheel changes. On OK, the
 * listener gets an IRecurrence whose getters read the wheels at call time and whose setters do
 * nothing.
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
import com.soldarel.pill.model.IRecurrence;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

import java.util.EnumSet;
import java.util.Locale;

@SuppressWarnings("unused")
public class DialogRecurrence extends DialogTemplate{
	final String LOG_TAG = "DialogRecurrence";

	TextView everyText;
	private OnEditDialogListener l;
	/**
	 * These are the number labels 1 to 23. The wheel position is the index, so position 0 shows
	 * "1".
	 */
	private final String[] arrayWheel1={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23"};
	/**
	 * Initial unit labels, which rebuildWheel2 replaces before the dialog is shown.
	 */
	private String[] arrayWheel2={"дней","недель","месяцев"};
	private WheelView wheel1;
	private WheelView wheel2;


	/**
	 * For count k this returns one label each for day, week and month, in that order. A wheel2
	 * position indexes this array and is also passed to Period.valueOf.
	 */
	String[] buildDimArray(int k) {
		final String[] dayArray = getResources().getStringArray(R.array.sb_array_days);
		final String[] weekArray = getResources().getStringArray(R.array.sb_array_weeks);
		final String[] monthArray = getResources().getStringArray(R.array.sb_array_months);
		return new String[]{StringUtils.getWordsFormat(k,dayArray),StringUtils.getWordsFormat(k, weekArray),StringUtils.getWordsFormat(k, monthArray)};
	}

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_two_wheel, null);
		everyText = (TextView)v.findViewById(R.id.textViewEvery);
		everyText.setText(getString(R.string.ui_dialog_text_every));
		wheel1 = (WheelView)v.findViewById(R.id.wheel1);
		wheel1.setVisibleItems(3);
		wheel1.addChangingListener(changedListener);
		wheel1.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),arrayWheel1));
		wheel2 = (WheelView)v.findViewById(R.id.wheel2);
		wheel2.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), arrayWheel2));
		// The arguments hold wheel positions, not numbers: Interval 1 selects "2". With no
		// arguments, both wheels start at position 1. A missing key reads as 0.
		wheel1.setCurrentItem(getArguments()!=null ? getArguments().getInt("Interval") : 1);
		wheel2.setCurrentItem(getArguments()!=null ? getArguments().getInt("Period") : 1);
		// Builds the unit labels for the preselected number, replacing the initial Russian-word
		// adapter.
		rebuildWheel2();

		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		setTitle(getString(R.string.ui_dialog_title_other));

		return v;
	}

	/**
	 * Only wheel1 has this listener attached; a change of number rebuilds the unit labels to match
	 * it.
	 */
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			switch ( wheel.getId() ) {
				case R.id.wheel1:
					rebuildWheel2();
					break;
			}
		}
	};

	void rebuildWheel2() {
		// Position 4 gives "5", so the unit labels are built for the count 5.
		arrayWheel2 = buildDimArray(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]));
		wheel2.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),arrayWheel2));
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	public void onDialogResultOk() {
		super.onDialogResultOk();
		if (l != null) {
			// The getters read wheel1 and wheel2 each time they are called, so the values follow
			// the wheels at call time instead of being fixed at OK.
			IRecurrence result = new IRecurrence() {
				@Override
				public RecurrenceType getRecurrenceType() {
					// Everyday is returned only when the default language is English, the unit is
					// Day and the number is 1. Every other combination gives Through.
					return Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) && getRecurrenceDimension() == Period.Day && Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]) == 1 ?
							RecurrenceType.Everyday : RecurrenceType.Through;
				}

				@Override
				public void setRecurrenceType(RecurrenceType recurrenceType) {

				}

				@Override
				public int getRecurrenceInterval() {
					// With English, Day and the number 2, this returns 1. Otherwise it returns the
					// shown number, so "3" with weeks gives 3.
					return Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) && getRecurrenceDimension() == Period.Day && Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]) == 2 ?
							1 :
							Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]);
				}

				@Override
				public void setRecurrenceInterval(int recurrenceInterval) {

				}

				@Override
				public Period getRecurrenceDimension() {
					return Period.valueOf(wheel2.getCurrentItem());
				}

				@Override
				public void setRecurrenceDimension(Period recurrenceDimension) {

				}

				@Override
				public EnumSet<WeekDays> getRecurrenceWeekDays() {
					// Weekdays are not chosen in this dialog, so this returns null.
					return null;
				}

				@Override
				public void setRecurrenceWeekDays(EnumSet<WeekDays> recurrenceWeekDays) {

				}
			};
			l.updateResult("DialogRecurrence", result);
		}
	}

	/**
	 * Cancel only runs the template's empty hook; the listener is not told.
	 */
	public void onDialogResultCancel() {
		super.onDialogResultCancel();
	}

}
