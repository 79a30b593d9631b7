/*
 * Lets the user pick a number from 1 to 24 on a wheel for one of three recurrence kinds, DayLight,
 * FullTime or Hourly, chosen by the "Type" argument. The choice goes to an OnEditDialogListener as
 * an IDailyEvents tagged "DialogDailyEvents". onAfterDialogCreate picks the title, layout and
 * label width from the kind, and a wheel listener rewrites the label text for the selected number.
 * The result reads the kind field and the wheel each time its getters are called.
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
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.IDailyEvents;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;
import com.soldarel.pill.utils.StringUtils;

public class DialogDailyEvents extends DialogTemplate {

    /**
     * Wheel index i shows the value i+1, so index 0 is 1 and index 23 is 24.
     */
    private final String[] arrayWheel1 = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" };

    private OnEditDialogListener listener;
    private DayLightTime type;

    private WheelView wheel1;
    private TextView textViewEvery;
    private TextView textViewEveryHour;

    /**
     * Rebuilds the labels on each wheel change; it relies on type having been set in
     * onAfterDialogCreate before the listener is attached.
     */
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
                case R.id.wheel1:
                    switch (type) {
                        case DayLight:
                            // The number and a resource array of word forms go to
                            // StringUtils.getWordsFormat, and the kind's suffix string follows
                            // after a space.
                            textViewEvery.setText(StringUtils.getWordsFormat(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]), getResources().getStringArray(R.array.sb_array_times)) + " " + getString(R.string.sb_day_light));
                            break;
                        case FullTime:
                            textViewEvery.setText(StringUtils.getWordsFormat(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]), getResources().getStringArray(R.array.sb_array_times)) + " " + getString(R.string.sb_full_time));
                            break;
                        case Hourly:
                            // Hourly fills two labels, one from the every forms and one from the
                            // hour forms, with no suffix.
                            textViewEvery.setText(StringUtils.getWordsFormat(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]), getResources().getStringArray(R.array.sb_array_every)));
                            textViewEveryHour.setText(StringUtils.getWordsFormat(Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]), getResources().getStringArray(R.array.sb_array_hours)));
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the kind comes from DayLightTime.valueOf(1).
        type = DayLightTime.valueOf(getArguments() != null ? getArguments().getInt("Type") : 1);
        // Label width in dp for each kind, converted to pixels after the switch.
        int widthtext = 75;

        View v = null;

        switch (type) {
            case DayLight:
                setTitle(getString(R.string.ui_dialog_recurrence_day_light));
                v = inflater.inflate(R.layout.dialog_daily_events_times, null);

                widthtext = 105;
            break;
            case FullTime:
                setTitle(getString(R.string.ui_dialog_recurrence_full_time));
                v = inflater.inflate(R.layout.dialog_daily_events_times, null);

                widthtext = 110;

                break;
            case Hourly:
                setTitle(getString(R.string.ui_dialog_recurrence_hours));
                v = inflater.inflate(R.layout.dialog_daily_events_hours, null);

                textViewEveryHour = (TextView) v.findViewById(R.id.textViewEveryHour);

                widthtext = 65;
                break;
        }

        widthtext = (int) SizeUtils.dpToPx(widthtext, getResources().getDisplayMetrics());

        textViewEvery = (TextView) v.findViewById(R.id.textViewEvery);

        // The fixed width is applied only to DayLight and FullTime; the Hourly label keeps its
        // layout width.
        if (type != DayLightTime.Hourly)
            textViewEvery.getLayoutParams().width = widthtext;

        wheel1 = (WheelView) v.findViewById(R.id.wheel1);
        wheel1.addChangingListener(changedListener);

        wheel1.setViewAdapter(new ArrayWheelAdapter<String>(getActivity().getApplicationContext(), arrayWheel1));

        int defaultCount = 1;

        // The argument is used as a wheel index, not a value: a "Count" of 2 selects "3". With no
        // arguments, index 1 selects "2". Arguments lacking the key give Bundle's default 0, which
        // selects "1".
        wheel1.setCurrentItem(getArguments() != null ? getArguments().getInt("Count") : defaultCount);
        setBtnOkText(getString(R.string.ui_dialog_button_ok));
        setBtnCancelText(getString(R.string.ui_dialog_button_cancel));

        return v;
    }

    public void setOnEditDialogListener(OnEditDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDialogResultOk() {
        if (listener != null) {
            // Setters are ignored; the getters read the current state.
            IDailyEvents result = new IDailyEvents() {
                @Override
                public void setTypeOfdayTime(DayLightTime typeOfdaytime) {

                }

                @Override
                public void setHourlyEventsPeriod(int hourlyEventsPeriod) {

                }

                @Override
                public void setDailyEventsCount(int dailyEventsCount) {

                }

                @Override
                public DayLightTime getTypeOfdayTime() {
                    return type;
                }

                @Override
                public int getHourlyEventsPeriod() {
                    // Period and count both return the selected value, e.g. index 5 gives 6; the
                    // caller chooses which one fits getTypeOfdayTime.
                    return Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]);
                }

                @Override
                public int getDailyEventsCount() {
                    return Integer.parseInt(arrayWheel1[wheel1.getCurrentItem()]);
                }
            };

            listener.updateResult("DialogDailyEvents", result);
        }
    }
}
