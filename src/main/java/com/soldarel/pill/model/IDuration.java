/*
 * Accessors for how long a schedule lasts: a type, an end date as a long, and a Period unit with a
 * count.
 */
package com.soldarel.pill.model;

public interface IDuration {
	DurationType getDurationType();
	void setDurationType(DurationType durationType);
	long getDurationEndDate();
	void setDurationEndDate(long durationEndDate);
	Period getDurationDimension();
	void setDurationDimension(Period durationDimension);
	int getDurationCount();
	void setDurationCount(int durationCount);
}
