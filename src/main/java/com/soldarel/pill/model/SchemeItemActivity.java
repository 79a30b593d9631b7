/*
 * Serializable record of one time span: a begin and an end in milliseconds, plus event and
 * paused-event counters. It offers Calendar views, a date membership test and Parcel write and
 * read.
 */
package com.soldarel.pill.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class SchemeItemActivity implements Serializable{
	/**
	 * serial version
	 */
	private static final long serialVersionUID = -2099317659510424084L;
	
	/**
	 * Millisecond timestamp; isPresentInDate treats an end of 0 as open-ended.
	 */
	private long begin;
	
	private long end;
	
	private long countPausedEvents = 0;
	
	private long countEvents = 0;
		
	public SchemeItemActivity() {}
	
	public SchemeItemActivity(long begin, long end) {
		super();
		this.setBegin(begin);
		this.setEnd(end);
	}

	public long getBegin() {
		return begin;
	}
	
	/**
	 * Builds a new calendar in the default time zone on each call, so changing the calendar leaves
	 * begin untouched.
	 */
	public GregorianCalendar getBeginCalendar() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(begin);
		return cal;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public long getEnd() {
		return end;
	}
	
	public GregorianCalendar getEndCalendar() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(end);
		return cal;
	}
	
	public void setEnd(long end) {
		this.end = end;
	}
	
	/**
	 * True when begin <= date and end is 0 or >= date. With end 0 every date passes, and when end
	 * precedes begin, a date between end and begin also passes. For begin 100 and end 200, a date
	 * of 150 gives true, while 50 or 250 gives false.
	 */
	public boolean isPresentInDate(long date){
		if((getBegin() <= date && (getEnd() == 0 || getEnd() >= date))
				|| (getBegin() <= date && (getEnd() == 0 || getEnd() >= date)) 
				|| (date <= getBegin() && (getEnd() == 0 || date >= getEnd())))
			return true;
		else 
			return false;
	}
	
	public long getCountPausedEvents() {
		return countPausedEvents;
	}

	public void setCountPausedEvents(long countPausedEvents) {
		this.countPausedEvents = countPausedEvents;
	}

	public long getCountEvents() {
		return countEvents;
	}

	public void setCountEvents(long countEvents) {
		this.countEvents = countEvents;
	}

	/**
	 * Matches on begin and end only and ignores both counters; equals is not overridden, so
	 * collections still compare by identity.
	 */
	public boolean compare(SchemeItemActivity compareTo) {
		return (compareTo.getBegin() == this.getBegin() && compareTo.getEnd() == this.getEnd());
	}

	@Override
	public String toString() {
		return "begin:" + getBeginCalendar().getTime() + ", end:" + getEndCalendar().getTime();
	}
	
	public static final Parcelable.Creator<SchemeItemActivity> CREATOR =
		new Parcelable.Creator<SchemeItemActivity>() {
            public SchemeItemActivity createFromParcel(Parcel source) {
                return new SchemeItemActivity(source);
            }

            public SchemeItemActivity[] newArray(int size) {
                return new SchemeItemActivity[size];
            }
		};
		
    public SchemeItemActivity(Parcel source) {
    	this();
		readFromParcel(source);
	}
	
    /**
     * The field order here must match readFromParcel exactly: begin, end, countEvents,
     * countPausedEvents.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(begin);
    	dest.writeLong(end);
    	dest.writeLong(countEvents);
    	dest.writeLong(countPausedEvents);
	}
	public void readFromParcel(Parcel source) {
		begin = source.readLong();
		end = source.readLong();
		countEvents = source.readLong();
    	countPausedEvents = source.readLong();
	}
}
