/*
 * Accessors for the number of events per day, the hourly spacing and the day-window type.
 */
package com.soldarel.pill.model;

public interface IDailyEvents {
	int getDailyEventsCount();
	void setDailyEventsCount(int dailyEventsCount);
	int getHourlyEventsPeriod();
	void setHourlyEventsPeriod(int hourlyEventsPeriod);
	DayLightTime getTypeOfdayTime();
	void setTypeOfdayTime(DayLightTime typeOfdayTime);
}
