/*
 * Lets the user type a numeric dose and pick a unit on a wheel, then hands the choice to an
 * OnEditDialogListener as an IDoseEvent tagged "DialogCustomDose", or null on cancel. The unit
 * list comes from a string-array resource. The wheel's starting position is chosen by matching the
 * "markerImage" argument's prefix against medicine-kind strings. The returned event does not copy
 * the input: its getters read the edit text and the wheel each time they are called.
 */
package com.soldarel.pill.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.soldarel.controls.spinner.ArrayWheelAdapter;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.trial.R;

public class DialogCustomDose extends DialogTemplate {

    /**
     * Kept so the focus listener can change the dialog window's keyboard mode.
     */
    Dialog dialog;

    /**
     * onAfterDialogCreate replaces these values with the resource unit list before the wheel
     * adapter is built.
     */
    private String[] arrayWheel1 = { "1/8", "1/4", "1/3", "1/2", "1", "2", "3", "4", "5" };

    private OnEditDialogListener listener;
    private WheelView wheel1;
    private EditText editDose;

    @SuppressWarnings("unused")
    private DurationType type;

    private String []getUnits()
    {
        return getResources().getStringArray(R.array.sb_array_dose_units);
    }

    @Override
    public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialog = getDialog();

        setTitle(getString(R.string.ui_dialog_title_custom_dose));

        View v = inflater.inflate(R.layout.dialog_custom_dose, null);

        editDose = (EditText) v.findViewById(R.id.editTextDose);
        editDose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks the window to show the soft keyboard whenever the dose field gains
                    // focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        wheel1 = (WheelView) v.findViewById(R.id.wheel1);

        arrayWheel1 = getUnits();
        editDose.setText("");

        wheel1.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), arrayWheel1));

        // Stays empty without arguments, and a missing key gives null; both cases select index 1
        // below.
        String res = "";

        if (getArguments() != null)
            res = getArguments().getString("markerImage");

        // Preselect a dose unit that fits the chosen medicine kind
        if (res != null && !res.isEmpty()) {
            // The checks are separate ifs rather than an else chain, so when several prefixes
            // match, the last match wins; a non-empty value matching none leaves the wheel
            // position unchanged.
            if (res.startsWith(getResources().getString(R.string.pills_tablet)))
                wheel1.setCurrentItem(1);
            if (res.startsWith(getResources().getString(R.string.pills_pill)))
                wheel1.setCurrentItem(1);
            if (res.startsWith(getResources().getString(R.string.pills_mixture)))
                wheel1.setCurrentItem(4);
            if (res.startsWith(getResources().getString(R.string.pills_injection)))
                wheel1.setCurrentItem(7);
            if (res.startsWith(getResources().getString(R.string.pills_spray)))
                wheel1.setCurrentItem(0);
            if (res.startsWith(getResources().getString(R.string.pills_procedures))
                    || res.startsWith(getResources().getString(R.string.pills_tube)))
                wheel1.setCurrentItem(1);
            if (res.startsWith(getResources().getString(R.string.pills_drops)))
                wheel1.setCurrentItem(0);
        } else
            wheel1.setCurrentItem(1);

        setBtnOkText(getString(R.string.ui_dialog_button_ok));
        setBtnCancelText(getString(R.string.ui_dialog_button_cancel));

        return v;
    }

    public void setOnEditDialogListener(OnEditDialogListener listener) {
        this.listener = listener;
    }

    @Override
    void onDialogResultCancel() {
        if (listener != null)
            listener.updateResult("DialogCustomDose", null);
    }

    @Override
    public void onDialogResultOk() {
        if (listener != null) {
            // Whole, numerator and denominator are always 0 and every setter is ignored; only the
            // value and the unit carry data.
            IDoseEvent result = new IDoseEvent() {
                @Override
                public int getDoseWhole() {
                    return 0;
                }

                @Override
                public void setDoseWhole(int doseWhole) {

                }

                @Override
                public int getDoseNumerator() {
                    return 0;
                }

                @Override
                public void setDoseNumerator(int doseNumerator) {

                }

                @Override
                public int getDoseDenominator() {
                    return 0;
                }

                @Override
                public void setDoseDenominator(int doseDenominator) {

                }

                @Override
                public float getDosageValue() {
                    // Empty text gives 0, otherwise the text is parsed, e.g. "2.5" gives 2.5; text
                    // that parseFloat rejects makes it throw NumberFormatException.
                    return editDose.getText().length() != 0 ? Float.parseFloat(editDose.getText().toString()) : 0;
                }

                @Override
                public void setDosageValue(float dosageValue) {

                }

                @Override
                public String getDosageUnit() {
                    // The unit is empty when the field is empty or parses to 0 (e.g. "0.0");
                    // otherwise it is the entry at the wheel's current index.
                    return editDose.getText().length() != 0 ? Float.parseFloat(editDose.getText().toString()) == 0 ? "" : arrayWheel1[wheel1.getCurrentItem()] : "";
                }

                @Override
                public void setDosageUnit(String dosageUnit) {

                }
            };

            listener.updateResult("DialogCustomDose", result);
        }
    }

}
