package com.soldarel.pill.dialogs;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soldarel.controls.spinner.ArrayWheelAdapter;
import com.soldarel.controls.spinner.OnWheelChangedListener;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

/**
 * Picks the minutes to postpone a dose by (Delay, from its time) or to be reminded in (Repeat,
 * from now). 0 puts a dose back to its time. OK reports an Integer of minutes under the tag
 * "DialogDelay", or, with the box ticked, under "DialogDelayWeekday": then the dose's time moves
 * in the scheme for that weekday. Cancel reports null.
 */
public class DialogDelay extends DialogTemplate {
	public enum DialogDelayType { Delay, Repeat }

	/**
	 * The wheel shows only these values; the index into this array is what the wheel holds.
	 */
	private static final int[] MINUTES = { 0, 5, 10, 15, 20, 30, 45, 60, 90, 120 };

	private final PillEventItem event;
	private final DialogDelayType delayType;
	private boolean checkBoxVisible = false;
	private OnEditDialogListener l;
	private WheelView wheel;
	private CheckBox checkBox;
	private TextView newTime;

	public DialogDelay(PillEventItem event, DialogDelayType delayType) {
		this.event = event;
		this.delayType = delayType;
	}

	public void setCheckBoxVisible(boolean visible) {
		checkBoxVisible = visible;
	}

	@Override
	public View onAfterDialogCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_delay, null);
		newTime = (TextView) v.findViewById(R.id.textViewEvery);
		wheel = (WheelView) v.findViewById(R.id.wheel1);
		checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);

		String[] minuteWords = getResources().getStringArray(R.array.sb_array_minutes);
		String[] labels = new String[MINUTES.length];
		// A delay not in MINUTES, such as 25, leaves the wheel at 0 minutes.
		int current = 0;
		// Without arguments or a "Delay" key, 15 minutes is preselected.
		int delay = getArguments() != null ? getArguments().getInt("Delay", 15) : 15;
		for (int i = 0; i < MINUTES.length; i++) {
			// The word form of "minutes" is chosen by the count, as in "5 minutes".
			labels[i] = MINUTES[i] + " " + StringUtils.getWordsFormat(MINUTES[i], minuteWords);
			if (MINUTES[i] == delay)
				current = i;
		}
		wheel.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), labels));
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				showNewTime();
			}
		});
		wheel.setCurrentItem(current);
		// Shown directly as well, so the label is set even if turning the wheel reports no change.
		showNewTime();

		setBtnOkText(getString(R.string.ui_dialog_button_ok));
		setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
		return v;
	}

	/**
	 * The time the dose will have: from its own time for a delay, from now for a reminder.
	 */
	private void showNewTime() {
		// 45 minutes is 2,700,000 ms.
		long delay = MINUTES[wheel.getCurrentItem()] * 60000L;
		long time = System.currentTimeMillis() + delay;
		if (delayType == DialogDelayType.Delay && event != null)
			time = delay == 0 ? event.eventDate : event.newEventDate + delay;
		newTime.setText(DateFormat.getTimeFormat(getActivity()).format(time));
	}

	public void setOnEditDialogListener(OnEditDialogListener l) {
		this.l = l;
	}

	@Override
	public void onDialogResultOk() {
		if (l != null)
			l.updateResult(checkBox.isChecked() ? "DialogDelayWeekday" : "DialogDelay", MINUTES[wheel.getCurrentItem()]);
	}

	@Override
	public void onDialogResultCancel() {
		// Cancel uses the same tag as OK with null, so a listener tells it from a 0-minute delay
		// by the null.
		if (l != null)
			l.updateResult("DialogDelay", null);
	}
}
