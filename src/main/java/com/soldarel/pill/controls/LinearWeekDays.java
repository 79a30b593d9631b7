/*
 * Fills a row of seven labels with short weekday names for the session locale, starting at that
 * locale's first day of week, all initially disabled. setSelected takes a comma-separated list of
 * those names and enables only the matching labels, so the enabled state marks the chosen days.
 */
package com.soldarel.pill.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.Session;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class LinearWeekDays extends LinearLayout {
	private final ArrayList<TextView> weekDaysViews = new ArrayList<TextView>();
	private final Context context;
	private LinearLayout containerWeekDays;

	public LinearWeekDays(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public LinearWeekDays(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	@SuppressLint("NewApi")
	public LinearWeekDays(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vi.inflate(R.layout.control_linear_weekdays, this, true);
		containerWeekDays = (LinearLayout) findViewById(R.id.containerWeekDays);
		DateFormatSymbols dfs = new DateFormatSymbols(Session.currentLocale);
		// Indexed by Calendar day constants, 1 for Sunday through 7 for Saturday.
		String[] dayNames = dfs.getShortWeekdays();
		int calendarOffsetWeekDayFirst = Calendar.getInstance(
				Session.currentLocale).getFirstDayOfWeek();
		int controlIndex = 0;
		// Walks seven days from the locale's first day, wrapping past Saturday; e.g. a Monday
		// start (2) gives 2 to 7, then 8 maps to 1, so Sunday is last.
		for (int i = calendarOffsetWeekDayFirst; i < calendarOffsetWeekDayFirst + 7; i++) {
			int weekDayIndex;
			if (i < 8) {
				weekDayIndex = i;
			} else {
				weekDayIndex = i - 7;
			}
			TextView dayView = (TextView) containerWeekDays.getChildAt(controlIndex);
			dayView.setText(StringUtils
					.asUpperCaseFirstChar(dayNames[weekDayIndex]));
			// Disabled means not chosen until setSelected enables the day.
			dayView.setEnabled(false);
			weekDaysViews.add(dayView);
			controlIndex++;
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Compares against the displayed labels, which are first-letter uppercased. An unknown name
	 * returns -1.
	 */
	public int getIndexByWeekdayName(String name) {
		for (int i = 0; i < this.weekDaysViews.size(); i++) {
			if (weekDaysViews.get(i).getText().toString().compareTo(name) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Has no effect while this view is disabled. Trims each entry and skips unknown names;
	 * matching is exact and case-sensitive against the capitalised labels, e.g. "Mon, Wed" enables
	 * two labels in an English locale.
	 */
	public void setSelected(String selected) {
		if (isEnabled()) {
			// An empty string yields one empty entry, which matches nothing, leaving every day
			// disabled.
			String[] days = selected.split(",");
			for (TextView dayView : weekDaysViews)
				dayView.setEnabled(false);
			for (String day : days) {
				int index = getIndexByWeekdayName(day.trim());
				if (index >= 0)
					weekDaysViews.get(index).setEnabled(true);
			}
		}
	}
}
