/*
 * Callback reporting the current period as an index together with a max.
 */
package com.soldarel.pill.calendar;

public interface OnCalendarListener
{
	void onCurrentPeriodChanged(int index, int max);
}
