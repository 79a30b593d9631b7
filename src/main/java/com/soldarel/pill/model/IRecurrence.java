/*
 * Accessors for recurrence: a type, an interval with its Period unit, and the set of week days
 * used by weekday-based schedules.
 */
package com.soldarel.pill.model;

import java.util.EnumSet;

public interface IRecurrence {
	RecurrenceType getRecurrenceType();
	void setRecurrenceType(RecurrenceType recurrenceType);
	int getRecurrenceInterval();
	void setRecurrenceInterval(int recurrenceInterval);
	Period getRecurrenceDimension();
	void setRecurrenceDimension(Period recurrenceDimension);
	EnumSet<WeekDays> getRecurrenceWeekDays();
	void setRecurrenceWeekDays(EnumSet<WeekDays> recurrenceWeekDays);
}
