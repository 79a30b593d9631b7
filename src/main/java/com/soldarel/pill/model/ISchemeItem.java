/*
 * Full schedule item contract. It merges the daily-event, dose, duration, recurrence, dependency
 * and repeat accessors, then adds a start date, status transitions, database add and update calls
 * with an event flag, and Parcel write and read.
 */
package com.soldarel.pill.model;

import android.os.Parcel;

public interface ISchemeItem extends IDailyEvents, IDoseEvent, IDuration, IRecurrence, IDependency,IRepeat {
	public abstract String getImageResource();
	public long getStartdate();
	public void setStartdate(long startdate);
	public void turnActiveMode();
	public void turnPauseMode();
	public void turnCompletedMode();
	public void reActivateScheme();
	public void turnDeletedMode();
	public boolean isSchemeIsFinished(boolean allowUpdateStatus);
	public void UpdateInToDB(boolean fireEvent);
	public void AddInToDB(boolean fireEvent);
	public String toString();
	public abstract void writeToParcel(Parcel dest, int flags);
	public abstract void readFromParcel(Parcel source);
}
