/*
 * Accessors for a repeat rule: its type, a date as a long, a count, and a Period unit with an
 * interval.
 */
package com.soldarel.pill.model;

public interface IRepeat {
	RepeatType getRepeatType();
	void setRepeatType(RepeatType repeatType);
	long getRepeatDate();
	void setRepeatDate(long repeatDate);
	int getRepeatCount();
	void setRepeatCount(int repeatCount);
	Period getRepeatDimension();
	void setRepeatDimension(Period repeatDimension);
	int getRepeatDimensionInterval();
	void setRepeatDimensionInterval(int repeatDimensionInterval);
}
