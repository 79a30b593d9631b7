/*
 * Holds one calendar day: its timestamp, title, colour, selection flag and pill events, and
 * parcels them in a fixed order. readFromParcel reads back exactly what writeToParcel writes:
 * date, title, colour, selection as an int, then a count followed by each PillEventItem.
 */
package com.soldarel.pill.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;

import java.util.ArrayList;

public class DayItem implements Parcelable {
	public long date;
	public String title = "";
	public int dayColor;
	public boolean selected = false;
	public ArrayList<PillEventItem> dayPills;

	public DayItem() {

	}

	public DayItem(long date, int dayColor,
			ArrayList<PillEventItem> dayPills, boolean selected) {
		this.date = date;
		this.dayColor = dayColor;
		this.selected = selected;
		this.dayPills = dayPills;
	}

	public DayItem(Parcel source) {
		this();
		readFromParcel(source);
	}

	/**
	 * Returns true as soon as one event is Active or Delayed; dayPills must be non-null.
	 */
	public boolean hasActivePills() {
		boolean result = false;

		for (PillEventItem event : dayPills) {
			if (event.pillStatus == PillStatus.Active
					|| event.pillStatus == PillStatus.Delayed) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Like hasActivePills() but counts only events whose newEventDate is strictly before toDate;
	 * an event at exactly toDate does not count.
	 */
	public boolean hasActivePills(long toDate) {
		boolean result = false;

		for (PillEventItem event : dayPills) {
			if ((event.pillStatus == PillStatus.Active || event.pillStatus == PillStatus.Delayed)
					&& (event.newEventDate < toDate)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel source) {

		this.date = source.readLong();
		this.title = source.readString();
		this.dayColor = source.readInt();
		// The flag travels as an int: 1 means selected, any other value not.
		this.selected = source.readInt() == 1;
		int size = source.readInt();
		// Always builds a list, so an item written with null dayPills reads back with an empty
		// list.
		this.dayPills = new ArrayList<PillEventItem>();
		for (int i = 0; i < size; i++) {
			this.dayPills.add(new PillEventItem(source));
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date);
		dest.writeString(title);
		dest.writeInt(dayColor);
		dest.writeInt(selected ? 1 : 0);

		if (dayPills != null) {
			int size = dayPills.size();
			dest.writeInt(dayPills.size());
			for (int i = 0; i < size; i++) {
				dayPills.get(i).writeToParcel(dest, flags);
			}
		} else {
			// readFromParcel always expects the pill count
			dest.writeInt(0);
		}
	}

	/** Static field used to regenerate object, individually or as arrays */
	public static final Parcelable.Creator<DayItem> CREATOR = new Parcelable.Creator<DayItem>() {
		public DayItem createFromParcel(Parcel pc) {
			return new DayItem(pc);
		}

		public DayItem[] newArray(int size) {
			return new DayItem[size];
		}
	};

}
