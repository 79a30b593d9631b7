/*
 * Shows a whole count on one wheel and a fraction on a second wheel. It starts from the fragment
 * arguments "whole", "numerator" and "denominator". On OK, the two wheel positions are copied into
 * a fixed, read-only IDoseEvent. The dialog views must exist before OK or Cancel, since both work
 * through the wheels and the listener. The result carries only the count: the dosage value is 0
 * and the unit is empty.
 */
package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldarel.controls.spinner.ArrayWheelAdapter;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.trial.R;

/**
 * Picks how many pieces one dose is: a whole count and a fraction (1/8, 1/4, 1/3, 1/2). OK
 * reports an IDoseEvent under the tag "DialogDoseCount"; Cancel reports null.
 */
public class DialogDoseCount extends DialogTemplate {
	/**
	 * The whole wheel holds MAX_WHOLE + 1 items, 0 through 20, so an item's index is also its
	 * count.
	 */
	private static final int MAX_WHOLE = 20;
	/**
	 * FRACTIONS and DENOMINATORS go by the same index. Index 0 means no fraction and has
	 * denominator 1; index 2 is "1/4" with denominator 4.
	 */
	private static final String[] FRACTIONS = { "", "1/8", "1/4", "1/3", "1/2" };
	private static final int[] DENOMINATORS = { 1, 8, 4, 3, 2 };

	private OnEditDialogListener l;
	private WheelView wheelWhole;
	private WheelView wheelFraction;

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_two_wheel, null);
		((TextView) v.findViewById(R.id.textViewEvery)).setText("");
		wheelWhole = (WheelView) v.findViewById(R.id.wheel1);
		wheelFraction = (WheelView) v.findViewById(R.id.wheel2);
		String[] wholes = new String[MAX_WHOLE + 1];
		for (int i = 0; i <= MAX_WHOLE; i++)
			wholes[i] = Integer.toString(i);
		wheelWhole.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), wholes));
		wheelFraction.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), FRACTIONS));

		// A whole count beyond the wheel ("no value yet") starts at one piece.
		int whole = getArguments() != null ? getArguments().getInt("whole", 1) : 1;
		// For example, a stored whole of 25 is shown as 1.
		wheelWhole.setCurrentItem(whole > MAX_WHOLE ? 1 : whole);
		int denominator = getArguments() != null ? getArguments().getInt("denominator", 1) : 1;
		int numerator = getArguments() != null ? getArguments().getInt("numerator", 0) : 0;
		// The loop starts at 1, so only numerator 1 with a listed denominator moves the wheel. For
		// example, numerator 1 with denominator 3 selects "1/3", while numerator 2 or denominator
		// 1 leaves the fraction wheel where it starts.
		for (int i = 1; i < DENOMINATORS.length; i++)
			if (numerator == 1 && DENOMINATORS[i] == denominator)
				wheelFraction.setCurrentItem(i);

		setTitle(getString(R.string.ui_dialog_title_dose_count));
		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return v;
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	@Override
	void onDialogResultCancel() {
		// Cancel reports null under the same tag as OK, so the listener tells the two apart by the
		// value.
		if (l != null)
			l.updateResult("DialogDoseCount", null);
	}

	@Override
	public void onDialogResultOk() {
		if (l == null)
			return;
		// The positions are read once here, so the result keeps what was shown when OK was
		// pressed.
		final int whole = wheelWhole.getCurrentItem();
		final int fraction = wheelFraction.getCurrentItem();
		// Every setter does nothing, so the reported dose cannot be changed afterwards.
		l.updateResult("DialogDoseCount", new IDoseEvent() {
			@Override
			public int getDoseDenominator() {
				return DENOMINATORS[fraction];
			}

			@Override
			public void setDoseDenominator(int doseDenominator) {
			}

			@Override
			public int getDoseNumerator() {
				// Any chosen fraction has numerator 1. For example, whole 2 with fraction index 4
				// gives 2 and 1/2.
				return fraction == 0 ? 0 : 1;
			}

			@Override
			public void setDoseNumerator(int doseNumerator) {
			}

			@Override
			public int getDoseWhole() {
				return whole;
			}

			@Override
			public void setDoseWhole(int doseWhole) {
			}

			@Override
			public float getDosageValue() {
				return 0;
			}

			@Override
			public void setDosageValue(float dosageValue) {
			}

			@Override
			public String getDosageUnit() {
				return "";
			}

			@Override
			public void setDosageUnit(String dosageUnit) {
			}
		});
	}
}
