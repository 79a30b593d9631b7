/*
 * Lets the user choose a span as a count from 1 to 100 and a unit of day, week, month or year,
 * shown on two wheels. The unit labels are rebuilt for the chosen count through
 * StringUtils.getWordsFormatVinPad, both when the layout is built and whenever the count wheel
 * changes. On OK, the listener gets an IRepeat of type In whose interval and unit getters read the
 * wheels at call time. Its count and date are fixed values, and its setters ignore their input.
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
import com.soldarel.pill.model.IRepeat;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogRepeat extends DialogTemplate{
	private OnEditDialogListener l;
    /**
     * The constructor replaces this with the labels 1 to 100.
     */
    private String[] arrayWheel1={"1"};
	private String[] arrayWheel2={"дней","недель","месяцев"};
	private WheelView wheel1;
	private WheelView wheel2;

	public DialogRepeat() {
		arrayWheel1 = numberLabels(100);
	}

	/**
	 * Builds labels counting up from 1: count 3 gives {"1","2","3"}, and count 0 gives an empty
	 * array.
	 */
	private String[] numberLabels(int count) {
        List<String> result = new ArrayList<>();
        for (int i = 1; i <= count; i++) result.add(i+"");
        return result.toArray(new String[result.size()]);
	}

	void rebuildWheel2() {
		// Parses the label at the current position, so position 9 builds units for the count 10.
		arrayWheel2 = buildDimArray(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]));
		wheel2.setViewAdapter(new ArrayWheelAdapter<>(getActivity(),arrayWheel2));
	}

	/**
	 * Returns four labels, day, week, month and year, in that order, so wheel2 positions 0 to 3
	 * match this order when passed to Period.valueOf.
	 */
	String[] buildDimArray(int k) {
		final String[] dayArray = getResources().getStringArray(R.array.sb_array_days);
		final String[] weekArray = getResources().getStringArray(R.array.sb_array_weeks);
		final String[] monthArray = getResources().getStringArray(R.array.sb_array_months);
		final String[] yearArray = getResources().getStringArray(R.array.sb_array_years);
		return new String[]{
                StringUtils.getWordsFormatVinPad(k,dayArray),
                StringUtils.getWordsFormatVinPad(k, weekArray),
                StringUtils.getWordsFormatVinPad(k, monthArray),
                StringUtils.getWordsFormatVinPad(k, yearArray)
        };
	}

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_two_wheel, null);
		TextView textViewEvery = (TextView)v.findViewById(R.id.textViewEvery);
		wheel1 = (WheelView)v.findViewById(R.id.wheel1);
		wheel2 = (WheelView)v.findViewById(R.id.wheel2);
		wheel1.addChangingListener(changedListener);
		wheel1.setViewAdapter(new ArrayWheelAdapter<>(getActivity(),arrayWheel1));
		wheel2.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), arrayWheel2));
		// The arguments are positions: Interval 4 shows "5". Without arguments, both wheels start
		// at position 1.
		wheel1.setCurrentItem(getArguments()!=null ? getArguments().getInt("Interval") : 1);
		wheel2.setCurrentItem(getArguments()!=null ? getArguments().getInt("Period") : 1);
		// Replaces the three-entry initial unit list with four labels built for the preselected
		// count.
		rebuildWheel2();
        // Only an English default language puts the literal word "in" before the wheels; other
        // languages leave the label empty.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            textViewEvery.setText("in");
        } else {
            textViewEvery.setText("");
        }
        setTitle(getString(R.string.ui_dialog_repeat));
		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return v;
	}

	/**
	 * Attached only to wheel1, so only a change of count rebuilds the unit wheel.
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

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}
	
	/**
	 * Unlike DialogRecurrence, this does not call the template's hook before notifying the
	 * listener.
	 */
	public void onDialogResultOk() {
		if (l != null) {
			IRepeat result = new IRepeat() {

                @Override
                public RepeatType getRepeatType() {
                    // The type, count and date are constants: In, 1 and 0. Only the interval and
                    // unit come from the wheels.
                    return RepeatType.In;
                }

                @Override
                public void setRepeatType(RepeatType repeatType) {}

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public void setRepeatCount(int repeatCount) {

                }

                @Override
                public long getRepeatDate() {
                    return 0;
                }

                @Override
                public void setRepeatDate(long repeatDate) {

                }

                @Override
				public int getRepeatDimensionInterval() {
					// This is the label at the count wheel's current position, so position 0 gives
					// 1.
					return Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]);
				}

                @Override
				public void setRepeatDimensionInterval(int repeatInterval) {}

                @Override
                public Period getRepeatDimension() {
                    // The unit wheel position is converted with Period.valueOf.
                    return Period.valueOf(wheel2.getCurrentItem());
                }

                @Override
				public void setRepeatDimension(Period repeatDimension) {}

			};
			l.updateResult("DialogRepeat", result);
		}
	}
}
