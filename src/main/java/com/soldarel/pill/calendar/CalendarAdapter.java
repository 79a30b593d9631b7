/*
 * Supplies day cells for a calendar grid from a list of DayItem values and tracks which item is
 * selected through a per-item flag. Each cell shows the day-of-month number, a pill marker whose
 * drawable reflects the day's pill events and selection, and emphasis when the day is today.
 * Callers replace the list through addCalendarDays and change selection by position or by date.
 * Both selection setters clear every flag before marking one, so getSelected and
 * getSelectedItemPos then report that item, or null and -1.
 */
package com.soldarel.pill.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarel.pill.trial.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

class CalendarAdapter extends BaseAdapter {
	private final Context _context;

	/**
	 * Formats a millisecond date as the bare day of month, e.g. the 5th gives "5" with no padding.
	 */
	final DateFormat df = new SimpleDateFormat("d");
	ArrayList<DayItem> list;

	public CalendarAdapter(Context context) {
		_context = context;
		list = new ArrayList<DayItem>();
	}

	/**
	 * Replaces the contents rather than appending; no change notification is sent here.
	 */
	public void addCalendarDays(List<DayItem> items) {
		if (list == null) {
			list = new ArrayList<DayItem>();
		} else {
			list.clear();
		}
		list.addAll(items);
	}

	/**
	 * Clears all flags first so only the item at position stays selected.
	 */
	public void setSelected(int position) {
		clearSelection();

		getItem(position).selected = true;

	}

	public DayItem getSelected() {
		for (DayItem item : list) {
			if (item.selected)
				return item;
		}
		return null;
	}

	/**
	 * Linear scan returning the first selected index, or -1 when none is marked.
	 */
	public int getSelectedItemPos() {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			DayItem item = list.get(i);
			if (item.selected)
				return i;
		}
		return -1;
	}

	/**
	 * Matches on year, month and day-of-year in the default time zone, so the item's time of day
	 * is ignored; returns the matched index, or -1 with every flag left cleared when no day
	 * matches.
	 */
	public int setSelected(GregorianCalendar date) {
		clearSelection();
		// Reused for each item to read calendar fields from its millisecond date.
		GregorianCalendar aDate = new GregorianCalendar();
		int count = list.size();
		for (int i = 0; i < count; i++) {
			aDate.setTimeInMillis(list.get(i).date);
			if (aDate.get(GregorianCalendar.DAY_OF_YEAR) == date
					.get(GregorianCalendar.DAY_OF_YEAR)
					&& aDate.get(GregorianCalendar.MONTH) == date
							.get(GregorianCalendar.MONTH)
					&& aDate.get(GregorianCalendar.YEAR) == date
							.get(GregorianCalendar.YEAR)) {
				list.get(i).selected = true;
				return i;
			}
		}
		return -1;
	}

	void clearSelection() {
		for (DayItem item : list) {
			item.selected = false;
		}
	}

	@Override
	public DayItem getItem(int position) {
		// Returns null rather than throwing for positions outside the list.
		return (position >= 0 && list.size() > position) ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the day's timestamp as the row id.
		return getItem(position).date;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell and its cached holder when the grid supplies one; otherwise
		// inflates a new cell and stores its child views in the tag.
		View v = convertView;
		CalendarHolder h;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_calendar, parent, false);

			h = new CalendarHolder();
			h.gridcell = (TextView) v.findViewById(R.id.day_of_month);
			h.viewCalendarPill = v.findViewById(R.id.imageViewCalendarPill);

			v.setTag(h);
		} else {
			h = (CalendarHolder) v.getTag();

		}
		DayItem itemDay = list.get(position);

		h.gridcell.setText(df.format(itemDay.date));

		// Today gets bold 20-size text in the selected colour; other days use their own dayColor
		// at size 18.
		if (DateUtils.isToday(itemDay.date)) {
			h.gridcell.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			h.gridcell.setTextSize(20);
			h.gridcell.setTextColor(_context.getResources().getColor(
					R.color.color_item_selected));
		} else {
			h.gridcell.setTextColor(itemDay.dayColor);
			h.gridcell.setTextSize(18);
			h.gridcell.setTypeface(Typeface.SANS_SERIF);
		}

		// A null dayPills hides the marker but keeps its space (INVISIBLE); an empty list still
		// shows a gray marker.
		if (itemDay.dayPills != null) {
			h.viewCalendarPill.setVisibility(View.VISIBLE);
			if (itemDay.selected) {
				h.viewCalendarPill
						.setBackgroundResource(R.drawable.circle_gray_selected);
			} else {
				h.viewCalendarPill.setBackgroundResource(R.drawable.circle_gray);
			}

			// Red replaces the gray drawable when any Active or Delayed pill is scheduled before
			// now.
			if (itemDay.hasActivePills(System.currentTimeMillis()))
				h.viewCalendarPill.setBackgroundResource(R.drawable.circle_red);
		} else {
			h.viewCalendarPill.setVisibility(View.INVISIBLE);
		}

		// Runs last, so selection overrides the text colour and typeface set above, while an
		// unselected today stays bold.
		if (itemDay.selected) {
			v.setBackgroundResource(R.drawable.group_selector_shape);
			h.gridcell.setTextColor(_context.getResources().getColor(
					R.color.color_main_text));
			h.gridcell.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		} else {
			v.setBackgroundResource(R.color.color_calendar_background);
			h.gridcell.setTypeface(Typeface.SANS_SERIF, DateUtils.isToday(itemDay.date) ? Typeface.BOLD : Typeface.NORMAL);
		}

		return v;
	}

	/**
	 * Caches a cell's child views in its tag so they are looked up only when the cell is inflated.
	 */
	static final class CalendarHolder {
		TextView gridcell;
		View viewCalendarPill;
	}
}
