/*
 * Shows one wheel in one of two modes, chosen by the "Type" argument. Mode 0 picks an interval
 * among 10, 15, 20 and 30, mapped to and from wheel positions. Any other mode picks a repeat count
 * whose value is the wheel position itself. onAfterDialogCreate stores the mode and builds the
 * wheel. On OK, onDialogResultOk uses the same mode to pick the result tag and value for the
 * listener.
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
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

public class DialogSettings extends DialogTemplate {
    private OnEditDialogListener l;
    private WheelView wheel1;
    /**
     * Attached to wheel1 but ignores changes; the selection is read only when OK is pressed.
     */
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {}
    };

    /**
     * Set while the view is built and read again on OK, so the same mode decides both the labels
     * and the reported value.
     */
    private int dlgType;

    @Override
    public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_daily_events_times, null);
        TextView textViewEvery = (TextView)v.findViewById(R.id.textViewEvery);
        textViewEvery.setText("");
        // Collapses the label to zero width so the wheel alone fills the row.
        textViewEvery.getLayoutParams().width = 0;
        wheel1 = (WheelView)v.findViewById(R.id.wheel1);
        wheel1.addChangingListener(changedListener);

        // Without arguments the dialog opens in mode 0.
        dlgType = getArguments() != null ? getArguments().getInt("Type") : 0;
        if (dlgType == 0) { //time intervals
            setTitle(getString(R.string.ui_dialog_time_interval));
            final String[] arrayWheel = getResources().getStringArray(R.array.array_time_interval);
            wheel1.setViewAdapter(new ArrayWheelAdapter<>(getActivity(),arrayWheel));
            wheel1.getLayoutParams().width = (int)SizeUtils.dpToPx(130, getResources().getDisplayMetrics());
            // Maps a stored interval to its position, so 20 selects position 2. Any value other
            // than 10, 15, 20 or 30 falls back to the position for 15. With arguments present but
            // no "Interval" key, getInt gives 0, which also falls back.
            int interval = (getArguments() != null ? getArguments().getInt("Interval") : 15);
            switch (interval) {
                case 10: wheel1.setCurrentItem(0); break;
                case 15: wheel1.setCurrentItem(1); break;
                case 20: wheel1.setCurrentItem(2); break;
                case 30: wheel1.setCurrentItem(3); break;
                default:
                    wheel1.setCurrentItem(1); break;
            }
        } else { //repeat
            setTitle(getString(R.string.ui_dialog_repeat_count));
            wheel1.getLayoutParams().width = (int)SizeUtils.dpToPx(110, getResources().getDisplayMetrics());
            final String[] arrayWheel = getResources().getStringArray(R.array.array_repeat_count);
            // The repeat count is used directly as the wheel position, so it must lie within
            // array_repeat_count.
            int repeatCount = (getArguments() != null ? getArguments().getInt("RepeatCount") : 0);
            wheel1.setViewAdapter(new ArrayWheelAdapter<>(getActivity(),arrayWheel));
            wheel1.setCurrentItem(repeatCount);

        }
        // Adds 16 dp of left padding and none on the other sides.
        v.setPadding((int)SizeUtils.dpToPx(16, getResources().getDisplayMetrics()),0,(int)SizeUtils.dpToPx(0, getResources().getDisplayMetrics()),0);
        setBtnOkText(getString(R.string.ui_dialog_button_ok));
        setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
        return v;
    }


    public void setOnEditDialogListener(OnEditDialogListener l) {
        this.l = l;
    }

    public void onDialogResultOk() {
        if (l != null) {
            if (dlgType == 0) {
                int result = 15;
                // This is the inverse of the mapping used when opening: position 3 reports 30, and
                // any unexpected position reports 15.
                switch (wheel1.getCurrentItem()) {
                    case 0: result = 10; break;
                    case 1: result = 15; break;
                    case 2: result = 20; break;
                    case 3: result = 30; break;
                    default:
                        result = 15; break;
                }
                l.updateResult("DialogSettingsInterval", result);
            } else {
                // Reports the position itself, the same convention used to read the "RepeatCount"
                // argument.
                l.updateResult("DialogSettingsRepeatCount", wheel1.getCurrentItem());
            }
        }
    }
}
