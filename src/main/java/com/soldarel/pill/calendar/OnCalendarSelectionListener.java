/*
 * Callback receiving the calendar day item that became selected.
 */
package com.soldarel.pill.calendar;

public interface OnCalendarSelectionListener
{
	void onCalendarSelectionChanged(DayItem selectionItem);
}
