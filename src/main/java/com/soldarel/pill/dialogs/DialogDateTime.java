package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldarel.controls.spinner.ArrayWheelAdapter;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.trial.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Picks a time of day on an hours wheel and a minutes wheel. OK reports the given calendar with
 * the chosen hour and minute; Cancel reports nothing.
 */
public class DialogDateTime extends DialogTemplate {
	public enum DialogType { Time }

	private final DialogType dialogType;
	private final GregorianCalendar value;
	private OnEditDialogListener l;
	private WheelView wheelHours;
	private WheelView wheelMinutes;

	public DialogDateTime(DialogType dialogType, GregorianCalendar value) {
		this.dialogType = dialogType;
		// Copied, so the caller's calendar is never changed; OK sends this copy.
		this.value = (GregorianCalendar) value.clone();
	}

	/**
	 * "00", "01", ... up to count - 1, for time wheels.
	 */
	private static String[] twoDigits(int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
			result[i] = String.format("%02d", i);
		return result;
	}

	/**
	 * Fills an hours wheel and a minutes wheel and turns them to the time of day of the value.
	 */
	static void showTime(WheelView hours, WheelView minutes, Calendar value) {
		// A wheel index equals the number shown, so HOUR_OF_DAY 0-23 and MINUTE 0-59 are used as
		// indexes directly.
		hours.setViewAdapter(new ArrayWheelAdapter<>(hours.getContext(), twoDigits(24)));
		minutes.setViewAdapter(new ArrayWheelAdapter<>(minutes.getContext(), twoDigits(60)));
		hours.setCurrentItem(value.get(Calendar.HOUR_OF_DAY));
		minutes.setCurrentItem(value.get(Calendar.MINUTE));
	}

	/**
	 * Sets the value to the whole minute the wheels show.
	 */
	static void takeTime(WheelView hours, WheelView minutes, Calendar value) {
		// The date fields of the value are kept; only the time of day changes.
		value.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
		value.set(Calendar.MINUTE, minutes.getCurrentItem());
		value.set(Calendar.SECOND, 0);
		value.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_date_time, null);
		// The date wheel of the layout is left out: a time of day only.
		v.findViewById(R.id.wheel1).setVisibility(View.GONE);
		wheelHours = (WheelView) v.findViewById(R.id.wheel2);
		wheelMinutes = (WheelView) v.findViewById(R.id.wheel3);
		showTime(wheelHours, wheelMinutes, value);
		setTitle(getString(R.string.ui_dialog_title_time));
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
			// Without a listener the wheels are not read and nothing is reported.
			takeTime(wheelHours, wheelMinutes, value);
			// The tag is "Dialog" plus the type name, so "DialogTime"; listeners tell dialogs
			// apart by this string.
			l.updateResult("Dialog" + dialogType, value);
		}
	}
}
