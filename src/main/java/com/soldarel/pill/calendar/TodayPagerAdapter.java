/*
 * Feeds one FragmentTodayList page per DayItem to a ViewPager, optionally padded with a
 * placeholder day at both ends. Reporting POSITION_NONE for every page makes the pager rebuild all
 * fragments after each setPagerItems call.
 */
package com.soldarel.pill.calendar;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.today.FragmentTodayList;

import java.util.ArrayList;
import java.util.List;

class TodayPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<DayItem> items;

	Context context;

	public TodayPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.items = new ArrayList<DayItem>();
		this.context = context;
	}

	public void setPagerItems(List<DayItem> items, boolean addOffset) {
		this.items.clear();

		// A pill-less placeholder for the current moment, added as the same instance at both ends;
		// e.g. three days with addOffset give five pages.
		DayItem dItem = new DayItem(System.currentTimeMillis(), 0,
				new ArrayList<PillEventItem>(), false);
		if (addOffset)
			this.items.add(dItem); // fake dummy item.

		this.items.addAll(items);

		if (addOffset)
			this.items.add(dItem); // fake dummy item.

		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public FragmentTodayList getItem(int position) {

		// The index passed to the fragment counts any leading placeholder, so with addOffset the
		// first real day is page 1.
		return FragmentTodayList.newInstance(position, items.get(position));
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
