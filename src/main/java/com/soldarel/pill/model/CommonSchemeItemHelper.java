/*
 * Static date and time helpers for schedule items. They clamp a calendar to the start or end of
 * its day or minute, and snap minutes or plain ints to a step, either to the nearest step or
 * upward. They also spread a day's events across a time window. The clamp methods that return
 * GregorianCalendar work on a clone, while roundTime and roundTimeOnlyPlus change and return the
 * calendar passed in. getDefaultTimesInDay relies on roundNumber for its minute rounding.
 */
package com.soldarel.pill.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class CommonSchemeItemHelper {
	
	
    static final long msPerDay = 24 * 60 * 60 * 1000;
    static final long msPerWeek = msPerDay * 7;
    static double msPerGregorianYear = 365.25 * msPerDay;
    
    /**
     * Read once when the class loads, from the default zone's raw offset without daylight saving,
     * so later changes to the default time zone are not reflected.
     */
    public static long currentZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
	
	
	public static GregorianCalendar clearTimeFields(GregorianCalendar date) {
		GregorianCalendar res = (GregorianCalendar)date.clone();
		res.set(Calendar.SECOND, 0);
		res.set(Calendar.MILLISECOND, 0);
		res.set(Calendar.MINUTE, 0);
		res.set(Calendar.HOUR_OF_DAY, 0);
		return res;
	}
	
	public static GregorianCalendar clearTimeSeconds(GregorianCalendar date) {
		GregorianCalendar res = (GregorianCalendar)date.clone();
		res.set(Calendar.SECOND, 0);
		res.set(Calendar.MILLISECOND, 0);
		return res;
	}
	
	/**
	 * Uses a calendar in the default time zone, so the returned midnight is local midnight for
	 * that zone.
	 */
	public static long clearTimeFields(long date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(date);
		return clearTimeFields(cal).getTimeInMillis();
	}
	
	public static long setEndOfTheDay(long date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(date);
		return setEndOfTheDay(cal).getTimeInMillis();
	}
	
	public static GregorianCalendar setEndOfTheDay(GregorianCalendar date) {
		GregorianCalendar res = (GregorianCalendar)date.clone();
		res.set(Calendar.SECOND, 59);
		res.set(Calendar.MILLISECOND, 999);
		res.set(Calendar.MINUTE, 59);
		res.set(Calendar.HOUR_OF_DAY, 23);
		return res;
	}
	
	public static GregorianCalendar millsToCalendar(long mills) {
		GregorianCalendar ret = new GregorianCalendar();
		ret.setTimeInMillis(mills);
		return ret;
	}
	
	/**
	 * Snaps minutes to the nearest multiple of delta, with ties going down, and zeroes seconds and
	 * millis. With delta 15 the midpoint is 7.5, so 10:37 (remainder 7) becomes 10:30 and 10:53
	 * (remainder 8) becomes 11:00, with add carrying the hour. A delta of 0 throws
	 * ArithmeticException.
	 */
	public static Calendar roundTime(Calendar time, int delta) {
		int delta_max = delta; 
		float delta_mid = delta/2;
		if(delta_mid%2 != 0)
			delta_mid=delta_mid+0.5f;
		int tmp_mins = time.get(Calendar.MINUTE);
		int offset_mins = 0;
		if (tmp_mins%delta_max != 0){
			if (tmp_mins%delta_max > delta_mid)
				offset_mins = delta_max - tmp_mins%delta_max;
			else 
				offset_mins = tmp_mins%delta_max*-1;
		}
		time.add(Calendar.MINUTE, offset_mins);
		time.set(Calendar.SECOND,0);
		time.set(Calendar.MILLISECOND,0);
		return time;
	}
	
	/**
	 * Moves the minute up to the next multiple of delta, or keeps it if it is already one; 10:31
	 * with delta 15 becomes 10:45.
	 */
	public static Calendar roundTimeOnlyPlus(Calendar time, int delta) {
		int tmp_mins = time.get(Calendar.MINUTE);
		int offset_mins = 0;
		if (tmp_mins%delta != 0){
			offset_mins = delta - tmp_mins%delta;
		}
		time.add(Calendar.MINUTE, offset_mins);
		time.set(Calendar.SECOND,0);
		time.set(Calendar.MILLISECOND,0);
		return time;
	}
	
	/**
	 * Same nearest-step rule as roundTime, applied to a plain int; 38 with delta 15 gives 45, and
	 * 37 gives 30.
	 */
	public static int roundNumber(int number, int delta) {
		int delta_max = delta; 
		float delta_mid = delta/2;
		if(delta_mid%2 != 0)
			delta_mid=delta_mid+0.5f;
		int offset_mins = 0;
		if (number%delta_max != 0){
			if (number%delta_max > delta_mid)
				offset_mins = delta_max - number%delta_max;
			else 
				offset_mins = number%delta_max*-1;
		}
		number = number + offset_mins;
		return number;
	}
	
	public static int roundNumberOnlyPlus(int number, int delta) {
		int delta_max = delta; 
		int offset_mins = 0;
		if (number%delta_max != 0){
			offset_mins = delta_max - number%delta_max;
		}
		number = number + offset_mins;
		return number;
	}
	
	/**
	 * Returns event times as milliseconds after midnight. The window bounds are given in minutes
	 * and converted to seconds. Events are spaced with integer division, their minutes are
	 * rounded, and for more than one event the unrounded window end is appended last. For a window
	 * of 8:00 to 22:00 with 3 events, the gap is 50400/2 = 25200 s, giving 8:00, 15:00 and 22:00.
	 * A count of 0 returns an empty list, except with FullTime, which throws ArithmeticException.
	 */
	public static ArrayList<Integer> getDefaultTimesInDay(DayLightTime typeOfdaytime, int dailyEventsCount) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		
		int startTime = SchemeItem.FullDayStartInMinutes;
		int endTime = SchemeItem.FullDayEndInMinutes;
		if(typeOfdaytime == DayLightTime.DayLight) {
			startTime = SchemeItem.DayLightStartInMinutes;
			endTime = SchemeItem.DayLightEndInMinutes;
		}
		
		startTime = startTime*60;
		endTime = endTime*60;
		//if schemeProperties.typeOfdaytime is FullDay dont take last event for midnight
		if(typeOfdaytime == DayLightTime.FullTime) {
			endTime = endTime - (endTime-startTime)/dailyEventsCount;
		} else if (startTime>endTime) {
			// A window ending after midnight is extended by a day (in seconds, as the times here),
			// so the length stays positive.
			endTime = endTime + 24*60*60;
		}
		int timeLength = endTime - startTime;
		
		// With one event the loop runs once, at the window start; with n > 1 events it runs n-1
		// times and the end is added after the loop.
		for(int indexTime = 0; indexTime<dailyEventsCount-(dailyEventsCount>1?1:0); indexTime++){
			int timeToGetPillInSecondsOfDay = timeLength/(dailyEventsCount-(dailyEventsCount>1?1:0))*indexTime;
			int nextPillToGetHour = (startTime+timeToGetPillInSecondsOfDay)/60/60;
			int nextPillToGetMin = (startTime+timeToGetPillInSecondsOfDay-nextPillToGetHour*60*60)/60;
			//round to the RoundTimeEventsInMinutes step
			nextPillToGetMin = roundNumber(nextPillToGetMin, SchemeItem.RoundTimeEventsInMinutes);
			res.add(nextPillToGetHour*60*60*1000+nextPillToGetMin*60*1000+0);
		}
		if(dailyEventsCount>1)
			res.add(endTime*1000);
		
		// FullTime values are shifted by the daylight start and wrapped back below 24 hours; other
		// types are never wrapped, so a window crossing midnight can produce values of a day or
		// more.
		if(typeOfdaytime == DayLightTime.FullTime){
			int offset_cal = SchemeItemProperties.DayLightStartInMinutes*60*1000;
			for(int i=0; i<res.size(); i++){
				int tmp_cal = res.get(i) + offset_cal; 
				if(tmp_cal >=  24*60*60*1000)
					tmp_cal = tmp_cal - 24*60*60*1000;
				res.set(i, tmp_cal);
			}
		}
		
		return res;
	}
	
}
