package com.soldarel.pill.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.soldarel.pill.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * List of activity periods of one SchemeItem; add() rejects an activity that compares equal to one
 * already held, so duplicates are never stored.
 */
public class SchemeItemActivityCollection extends ArrayList<SchemeItemActivity> {
	private static final long serialVersionUID = -6235949643644666133L;
	private SchemeItem schemeItem;
	private int offsetDailyEventsCount;
	
	public void setSchemeItem(SchemeItem schemeItem) {
		this.schemeItem = schemeItem;
	}

	public SchemeItemActivityCollection(SchemeItem schemeItem) {
		this.schemeItem = schemeItem;
		// The begin calendar is cloned because createSchemeActivity moves and clears fields of the
		// calendar it is given.
		createSchemeActivity((GregorianCalendar) schemeItem.getCurrentActivityBegin().clone(), true);
	}

	/**
	 * Returns the stored period containing date; for repeating schemes it keeps generating periods
	 * until one ends after date. Returns null for a non-repeating scheme when no stored period
	 * matches.
	 */
	public SchemeItemActivity getSchemePeriod(long date) {
		int index = getIndexSchemePeriod(date);
		SchemeItemActivity activity = null;
		if (index == -1) {
			if (schemeItem.getRepeatType() == RepeatType.Never) {
				activity = null;
			} else {
				int schemeActivityNo;
				// Starts from the first period's end and keeps the latest end that is still before
				// date, so generation resumes after the last period that precedes date.
				long tmpActivityEnd = get(0).getEnd();
				for (int i = 0, count = this.size(); i < count; i++) {
					if (tmpActivityEnd < this.get(i).getEnd() && this.get(i).getEnd() < date) {
						tmpActivityEnd = this.get(i).getEnd();
					}
				}
				// Each pass begins the day after the previous end, jumped by one repeat interval;
				// the loop stops once date falls before the end of the newly created period.
				do {
					// skip to next repeat
					GregorianCalendar tmpActivityBegin = jumpToNextRepeat(CommonSchemeItemHelper.millsToCalendar(
							CommonSchemeItemHelper.clearTimeFields(tmpActivityEnd) + DateUtils.DAY_IN_MILLIS));
					schemeActivityNo = createSchemeActivity(tmpActivityBegin, false);
					// createSchemeActivity may return the index of an existing equal period, so
					// the end is read back by index.
					tmpActivityEnd = get(schemeActivityNo).getEnd();
				} while (date >= tmpActivityEnd);
				activity = get(schemeActivityNo);
			}
		} else {
			activity = get(index);
		}
		return activity;
	}

	public int getIndexSchemePeriod(long date) {
		for (int i = 0, count = this.size(); i < count; i++) {
			if (this.get(i).isPresentInDate(date)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Like getSchemePeriod, but if date lies between periods, returns the stored period with the
	 * smallest begin after date; may still return null. Throws if the collection is empty.
	 */
	public SchemeItemActivity getSchemePeriodOrNext(long date) {
		// if wrong date do fix
		if (date < this.get(0).getBegin()) {
			// Dates before the first period are clamped to its begin.
			date = this.get(0).getBegin();
		}
		SchemeItemActivity ret = getSchemePeriod(date);
		if (ret == null) {
			for (int i = 0, count = this.size(); i < count; i++) {
				if (this.get(i).getBegin() > date && ret == null) {
					ret = this.get(i);
				}
				// ret is non-null here whenever the first condition held in this or an earlier
				// pass, so ret.getBegin() is only reached after a match.
				if (this.get(i).getBegin() > date && ret.getBegin() > this.get(i).getBegin()) {
					ret = this.get(i);
				}
			}
		}
		return ret;
	}

	// jump to the next period for iteration
	private GregorianCalendar jumpToNextRepeat(GregorianCalendar date) {
		int rollType = Calendar.DATE;
		switch (schemeItem.getRepeatDimension()) {
		case Day:
			rollType = Calendar.DATE;
			break;
		case Week:
			rollType = Calendar.WEEK_OF_YEAR;
			break;
		case Month:
			rollType = Calendar.MONTH;
			break;
		case Year:
			rollType = Calendar.YEAR;
			break;
		}
		date = CommonSchemeItemHelper.clearTimeFields(date);
		date.add(rollType, schemeItem.getRepeatDimensionInterval());
		if (schemeItem.getRepeatDimension() != Period.Day) {
			date.add(Calendar.DATE, -1);
		}

		if (schemeItem.recurrenceWeekDays != null && schemeItem.recurrenceWeekDays.size() > 0
				&& !schemeItem.recurrenceWeekDays.contains(WeekDays.searchByNo(date.get(Calendar.DAY_OF_WEEK)))) {
			date = rollToNextDayOFWeek(date);
		}
		return date;
	}

	private long countPillsInActivity;
	private long lognUnActivityInMillis;
	private long lognActivityFDInMillis;
	private long longActivityInMilllis;
	private long lognUnActivityFDInMillis;
	private int _appendSkippedPillsField;
	private int _appendSkippedPillsDelta;

	// with calculate correct begin index and end index
	// return index of created elements;
	public int createSchemeActivity(GregorianCalendar startScheme, boolean calcOffset) {
		int indexSchemeMap = this.size();

		// skip event times of the start day that have already passed
		offsetDailyEventsCount = getSkipedTimes(startScheme);
		// When every event of the start day has passed (count a multiple of daily events), the
		// start moves to the first event time of the next day and schemestartdatecalc is updated.
		if ((schemeItem.typeOfdaytime != DayLightTime.Hourly) && (offsetDailyEventsCount > 0)) {
			if ((offsetDailyEventsCount % schemeItem.getDailyEventsCount()) == 0) {
				// if that's the last pill, move to the next day
				startScheme.set(Calendar.DATE, startScheme.get(Calendar.DATE) + 1);
				startScheme = CommonSchemeItemHelper.clearTimeFields(startScheme);
				schemeItem.schemestartdatecalc = startScheme.getTimeInMillis();
				// reset offsetDailyEventsCount;
				offsetDailyEventsCount = 0;
				startScheme = schemeItem.weekTimesSettings.getTimeInDay(startScheme, 0);
			} else {
				// starting time is the next index from latest skipped
				startScheme = schemeItem.weekTimesSettings.getTimeInDay(startScheme, offsetDailyEventsCount - 1);
			}
		}
		if (schemeItem.typeOfdaytime != DayLightTime.Hourly) {
			if (offsetDailyEventsCount == 0) {
				startScheme = schemeItem.weekTimesSettings.getTimeInDay(startScheme, 0);
			}
		}

		// add start date to skip if beginning is skipped to WeekDays settings
		if ((schemeItem.recurrenceWeekDays != null) && (schemeItem.recurrenceWeekDays.size() > 0)
				&& (!schemeItem.recurrenceWeekDays.contains(WeekDays.searchByNo(startScheme.get(Calendar.DAY_OF_WEEK))))) {
			// A start on an excluded week day rolls to the next allowed day, whose events are all
			// still ahead, so the offset is reset.
			startScheme = rollToNextDayOFWeek(startScheme);
			offsetDailyEventsCount = 0;
		}

		int restCountPills = 0;
		long millisOffsetDate = startScheme.getTimeInMillis();

		if (calcOffset) {
			try {
				// A RemoteException leaves restCountPills at 0, so the end is computed as if
				// nothing had been taken yet.
				millisOffsetDate = schemeItem.getTheOrigin().getTimeInMillis();
				// calculate rest to next time if calcOffset true
				restCountPills = (int) SchemeItem.dataStorageAccessor.getCountPillsByDate(schemeItem.id,
						startScheme.getTimeInMillis(), millisOffsetDate);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			millisOffsetDate = schemeItem.getTheOrigin().getTimeInMillis();
		}
		// An end of 0 means the scheme has no end; the appending of skipped pills is done only for
		// a non-zero end.
		long calEndTimeInMillis = calculateEndOfActivty(startScheme.getTimeInMillis(), restCountPills, millisOffsetDate);
		boolean isAdded = this.add(new SchemeItemActivity(startScheme.getTimeInMillis(), calEndTimeInMillis));
		if (!isAdded) {
			indexSchemeMap = this.getIndexSchemePeriod(calEndTimeInMillis);
		} else {
			// if is regular scheme than push end date of arrange
			if (calEndTimeInMillis != 0) {
				// calc pill appending
				this.get(indexSchemeMap).setEnd(
						AppendSkippedPills(this.get(indexSchemeMap).getBeginCalendar(),
								this.get(indexSchemeMap).getEndCalendar()).getTimeInMillis());
				// Stores the full pill count of the period, before stored pills were subtracted.
				this.get(indexSchemeMap).setCountEvents(_calculateEndOfActivtyCountPills);
				//set lesson counter for collection
				countPillsInActivity = _calculateEndOfActivtyCountPills;
			}
		}

		return indexSchemeMap;
	}

	/**
	 * Pushes the end date forward by enough repeat intervals to cover offsetDailyEventsCount
	 * skipped events, then sets the time to the matching event of that day. When the append field
	 * and delta are both -1, date is returned unchanged.
	 */
	public GregorianCalendar AppendSkippedPills(GregorianCalendar startDate, GregorianCalendar date) {
		int localOffsetDailyEventsCount = offsetDailyEventsCount;
		long newPausedPills = 0;
		if ((_appendSkippedPillsDelta != -1) || (_appendSkippedPillsField != -1)) {
			GregorianCalendar resDate = (GregorianCalendar) date.clone();
			int offsets = (int) (localOffsetDailyEventsCount + newPausedPills);
			if (offsets > 0) {
				int fullCycles = offsets / schemeItem.getDailyEventsCount();
				// if need to add some pill to fix cycle showing
				int additional_day = offsets % schemeItem.getDailyEventsCount() > 0 ? 1 : 0;

				// offsets need append to correct
				resDate.add(_appendSkippedPillsField, (fullCycles + additional_day) * _appendSkippedPillsDelta);
				if (schemeItem.typeOfdaytime == DayLightTime.Hourly) {
					CommonSchemeItemHelper.setEndOfTheDay(resDate);
				} else {
					// time in day
					if (offsets % schemeItem.getDailyEventsCount() > 0) {
						resDate = schemeItem.weekTimesSettings.getTimeInDay(resDate, (offsets % schemeItem.getDailyEventsCount() - 1));
					} else {
						// equal 0 and has full cycles
						resDate = schemeItem.weekTimesSettings.getTimeInDay(resDate, schemeItem.getDailyEventsCount() - 1);
					}
				}
			} else {
				// if first pill and not have skiped pills
				// in this case, end of the count border equal eventsPerDay
				if (schemeItem.typeOfdaytime == DayLightTime.Hourly) {
					CommonSchemeItemHelper.setEndOfTheDay(resDate);
				} else {
					// time in day
					resDate = schemeItem.weekTimesSettings.getTimeInDay(resDate, schemeItem.getDailyEventsCount() - 1);
				}
			}
			return resDate;
		} else {
			return date;
		}
	}

	private long _calculateEndOfActivtyCountPills;

	// startActivity - begin of activity in milliseconds, countRest - count of stored pills
	// for this range
	public long calculateEndOfActivty(long startActivity, long countRest, long currentDate) {
		// non-zero when the end of activity has to be calculated, then holds the result
		long resultOfWork = 0;
		// Helper pointer to output
		GregorianCalendar res = new GregorianCalendar();
		// set start date
		res.setTimeInMillis(startActivity);
		// count to gather result
		long countPills = 0;
		long endmillis = 0;
		long countdays = 0;
		long startmillis;
		switch (schemeItem.getDurationType()) {
		case Always:
			// No matter what dates no end of scheme
			resultOfWork = 0;
			break;
		case EventsCount:
			// need to tell what Recurrence Dimension Use be use with it
			resultOfWork = 1;
			break;
		case ToDate:
			// end date is not used for the calculation
			schemeItem.getDurationEndDate();
			break;
		case Period:
			// need get SchemeDimension Occurrences by entered DurationType
			res = CommonSchemeItemHelper.clearTimeFields(res);
			countdays = 1;
			startmillis = res.getTimeInMillis();
			int deltaPeriod = schemeItem.getRecurrenceInterval();
			if (endmillis == 0) {
				// calculate time only once
				// format end date from period
				switch (schemeItem.getDurationDimension()) {
				case Day:
					res.add(Calendar.DATE, schemeItem.getDurationCount());
					_appendSkippedPillsField = Calendar.DATE;
					break;
				case Week:
					res.add(Calendar.DATE, schemeItem.getDurationCount() * 7);
					_appendSkippedPillsField = Calendar.DATE;
					break;
				case Month:
					/*
					 * store date to know current position, because some months have different days at high limit
					 */
					int dayOfMonth = res.get(Calendar.DATE);
					// Moving to day 1 before adding months keeps a 31st from rolling into the
					// following month; the day is then clamped to the month's limit.
					res.set(Calendar.DATE, 1);
					res.add(Calendar.MONTH, schemeItem.getDurationCount());
					if (res.getActualMaximum(Calendar.DATE) < dayOfMonth) {
						res.set(Calendar.DATE, res.getActualMaximum(Calendar.DATE));
					} else {
						res.set(Calendar.DATE, dayOfMonth);
					}
					_appendSkippedPillsField = Calendar.MONTH;
					break;
				case Year:
					res.add(Calendar.YEAR, schemeItem.getDurationCount());
					_appendSkippedPillsField = Calendar.YEAR;
					break;
				}
				// cause need to calculate first item in activity
				res.add(Calendar.DATE, -1);
				endmillis = res.getTimeInMillis();
				// reset to start position
				res.setTimeInMillis(startmillis);
			}
			// here res in point to start date
			countdays += (endmillis / DateUtils.DAY_IN_MILLIS) - (startmillis / DateUtils.DAY_IN_MILLIS);
			if (schemeItem.typeOfdaytime == DayLightTime.Hourly) {
				// Hourly schemes take one pill every hourlyEventsPeriod hours, for example 7 days
				// at an 8-hour period gives 24*7/8 = 21.
				countPills = (((24 * countdays) / (long) schemeItem.hourlyEventsPeriod));
			} else {
				switch (schemeItem.getRecurrenceType()) {
				case Everyday:
					// add target to output index
					countPills += schemeItem.getDailyEventsCount() * countdays;
					break;
				case Through:
					switch (schemeItem.getRecurrenceDimension()) {
					case Day:
						// There all good cause we have exact value of days
						// reduce first day
						countPills = schemeItem.getDailyEventsCount();
						countdays--;
						deltaPeriod++;
						long countIteration = countdays / deltaPeriod;
						countPills += schemeItem.getDailyEventsCount() * countIteration;
						break;
					case Week:
						countPills = schemeItem.getDailyEventsCount();
						countIteration = (long) ((countdays - 1) / (7.0f * deltaPeriod));
						countPills += schemeItem.getDailyEventsCount() * countIteration;
						break;
					case Month:
						int dayOfMonth = res.get(Calendar.DATE);
						countIteration = 0;
						do {
							countIteration++;
							res.set(Calendar.DATE, 1);
							res.add(Calendar.MONTH, deltaPeriod);
							if (res.getActualMaximum(Calendar.DATE) < dayOfMonth) {
								res.set(Calendar.DATE, res.getActualMaximum(Calendar.DATE));
							} else {
								res.set(Calendar.DATE, dayOfMonth);
							}
						} while (res.getTimeInMillis() < endmillis);
						countPills += schemeItem.getDailyEventsCount() * countIteration;
						break;
					case Year:
						countIteration = 0;
						do {
							countIteration++;
							res.add(Calendar.YEAR, deltaPeriod);
						} while (res.getTimeInMillis() < endmillis);
						countPills += schemeItem.getDailyEventsCount() * countIteration;
						break;
					}
					break;
				case ByWeekDays:
					long countIteration = 0;
					do {
						if (schemeItem.getRecurrenceWeekDays().contains(WeekDays.searchByNo(res.get(Calendar.DAY_OF_WEEK)))) {
							countIteration++;
						}
						res.add(Calendar.DATE, 1);
					} while (res.getTimeInMillis() <= endmillis);
					countPills += (schemeItem.getDailyEventsCount()) * countIteration;
					break;
				}
			}
			resultOfWork = 1;
			res.setTimeInMillis(startmillis);
			break;
		}

		Log.d("SchemeItemLogic", "calculateEndOfActivty count need:" + countPills);
		if (resultOfWork != 0) {
			// check and set if value no need to calculate
			if (countPills == 0) {
				// A zero count falls back to the configured duration count, as for EventsCount.
				countPills = schemeItem.getDurationCount();
			}
			_calculateEndOfActivtyCountPills = countPills;
			countPills -= countRest;
			res.setTimeInMillis(startActivity);
			// count Of pills for activity
			if (schemeItem.typeOfdaytime == DayLightTime.Hourly) {
				res.setTimeInMillis(currentDate);
			} else {
				if (countPills > 0) {
					if (currentDate != 0) {
						// if end of activity will be calculated immediatly after last skip
						// than no need to set begin end, or count this skip
						res.setTimeInMillis(currentDate);
						// append skipped to end date
						countPills += getSkipedTimes(res);
						// if last pill is the event that pause the process
						// need to increment countPills to save one pill from latest false pause
						if ((schemeItem.getLastPillEvent() != null)
								&& (res.getTimeInMillis() == schemeItem.getLastPillEvent().getTimeInMillis())) {
							countPills++;
						}
						// reset count to start
						offsetDailyEventsCount = 0;
					}
				} else {
					countPills += getSkipedTimes(res);
					// When nothing remains after subtracting stored pills, the full count is used
					// again, which overrides the line above.
					countPills = _calculateEndOfActivtyCountPills;

				}
			}
			if (schemeItem.typeOfdaytime == DayLightTime.Hourly) {
				// need to follow the countPills in all cutted, have items for this
				res.add(Calendar.HOUR_OF_DAY, (((int) countPills - 1) * schemeItem.hourlyEventsPeriod));
				_appendSkippedPillsDelta = -1;
				_appendSkippedPillsField = -1;
				res.getTimeInMillis();
			} else {
				int deltaPeriod = schemeItem.getRecurrenceInterval();
				switch (schemeItem.getRecurrenceType()) {
				case Everyday:
					int countDays = (int) countPills / schemeItem.getDailyEventsCount();
					res.add(Calendar.DATE, countDays > 0 ? countDays : 0);
					long rest = (int) countPills - (schemeItem.getDailyEventsCount() * countDays);
					offsetDailyEventsCount += rest;
					if (offsetDailyEventsCount > 0) {
						res = schemeItem.weekTimesSettings.getTimeInDay(res, offsetDailyEventsCount - 1);
					} else {
						// need remove one day, because if no offset it's that last possible day, and then add hours of last
						// possible hour
						res.add(Calendar.DATE, -1);
						res = schemeItem.weekTimesSettings.getTimeInDay(res, schemeItem.getDailyEventsCount() - 1);
					}
					offsetDailyEventsCount = 0;
					_appendSkippedPillsDelta = -1;
					_appendSkippedPillsField = -1;
					res.getTimeInMillis();
					break;
				case Through:
					switch (schemeItem.getRecurrenceDimension()) {
					case Day:
						// cause countPills include one from beginning point
						int countI = (int) countPills / schemeItem.getDailyEventsCount();
						// cause listed items counts with begin date, always need to increment result
						deltaPeriod++;
						// The start day already counts as the first one, so one step is
						// subtracted: countI days spaced deltaPeriod apart span (countI - 1) *
						// deltaPeriod.
						res.add(Calendar.DATE, countI * deltaPeriod - deltaPeriod);
						// append modulus of countPills to offsetDailyEventsCount
						offsetDailyEventsCount += (int) countPills - (schemeItem.getDailyEventsCount() * countI);
						_appendSkippedPillsDelta = deltaPeriod;
						_appendSkippedPillsField = Calendar.DATE;
						res.getTimeInMillis();
						break;
					case Week:
						// cause countPills include one from beginning point
						int countWs = (int) countPills / schemeItem.getDailyEventsCount();
						res.add(Calendar.WEEK_OF_YEAR, countWs * deltaPeriod - deltaPeriod);
						// append modulus of countPills to offsetDailyEventsCount
						offsetDailyEventsCount += (int) countPills - (schemeItem.getDailyEventsCount() * countWs);
						_appendSkippedPillsDelta = deltaPeriod;
						_appendSkippedPillsField = Calendar.WEEK_OF_YEAR;
						res.getTimeInMillis();
						break;
					case Month:
						// cause countPills include one from beginning point
						int countM = (int) countPills / schemeItem.getDailyEventsCount();
						int dayOfMonth = res.get(Calendar.DATE);
						// set first day so the month shift does not overflow
						res.set(Calendar.DATE, 1);
						// decrement cause needs show in correct all months, and then increment rest;
						res.add(Calendar.MONTH, countM * deltaPeriod - deltaPeriod);

						if (res.getActualMaximum(Calendar.DATE) < dayOfMonth) {
							res.set(Calendar.DATE, res.getActualMaximum(Calendar.DATE));
						} else {
							res.set(Calendar.DATE, dayOfMonth);
						}
						// append modulus of countPills to offsetDailyEventsCount
						offsetDailyEventsCount += (int) countPills - (schemeItem.getDailyEventsCount() * countM);

						_appendSkippedPillsDelta = deltaPeriod;
						_appendSkippedPillsField = Calendar.MONTH;
						res.getTimeInMillis();
						break;
					case Year:
						// cause countPills include one from beginning point
						int countY = (int) countPills / schemeItem.getDailyEventsCount();
						// need decrement cause needs show in correct all years, and then increment rest;
						res.add(Calendar.YEAR, countY * deltaPeriod - deltaPeriod);
						// append modulus of countPills to offsetDailyEventsCount
						offsetDailyEventsCount += (int) countPills - (schemeItem.getDailyEventsCount() * countY);
						_appendSkippedPillsDelta = deltaPeriod;
						_appendSkippedPillsField = Calendar.YEAR;
						res.getTimeInMillis();
						break;
					}
					break;
				case ByWeekDays:
					boolean stopChecking = false;
					if (schemeItem.getRecurrenceWeekDays().contains(WeekDays.searchByNo(res.get(Calendar.DAY_OF_WEEK)))) {
						stopChecking = true;
					}

					if (!stopChecking) {
						res = rollToNextDayOFWeek(res);
					}
					// Starts from the first allowed week day, then steps over one allowed day for
					// each further full day of events.
					int countWDays = (((int) countPills) + offsetDailyEventsCount) / schemeItem.getDailyEventsCount();
					for (int i = 1; i < countWDays; i++) {
						res = rollToNextDayOFWeek(res);
					}
					// append modulus of countPills to offsetDailyEventsCount
					long rest2 = (int) countPills - (schemeItem.getDailyEventsCount() * countWDays);
					offsetDailyEventsCount += rest2;
					if (offsetDailyEventsCount > 0) {
						res = rollToNextDayOFWeek(res);
						res = schemeItem.weekTimesSettings.getTimeInDay(res, (offsetDailyEventsCount % schemeItem
								.getDailyEventsCount()) - 1);
					} else {
						res = schemeItem.weekTimesSettings.getTimeInDay(res, schemeItem.getDailyEventsCount() - 1);
					}
					_appendSkippedPillsDelta = -1;
					_appendSkippedPillsField = -1;
					res.getTimeInMillis();
					break;
				}
			}
			resultOfWork = res.getTimeInMillis();
		}
		Log.d("SchemeItemLogic", "calculateEndOfActivty result time:" + res.getTime());
		return resultOfWork;
	}

	// shift date to next scheme day
	public GregorianCalendar rollToNextDayOFWeek(GregorianCalendar date) {
		for (int i = 0; i < 7; i++) {
			date = CommonSchemeItemHelper.clearTimeFields(date);
			date.set(Calendar.DATE, date.get(Calendar.DATE) + 1);
			if (schemeItem.getRecurrenceWeekDays().contains(WeekDays.searchByNo(date.get(Calendar.DAY_OF_WEEK)))) {
				break;
			}
		}
		return date;
	}

	// by Time: counts event times of the day that are earlier than timeToCheck
	public int getSkipedTimes(GregorianCalendar timeToCheck) {
		int countSkiped = 0;
		GregorianCalendar timeToCheckStart = CommonSchemeItemHelper.clearTimeFields(timeToCheck);

		// skip if not this day
		if ((schemeItem.recurrenceType == RecurrenceType.ByWeekDays) && (schemeItem.typeOfdaytime != DayLightTime.Hourly)) {
			if (!schemeItem.recurrenceWeekDays.contains(WeekDays.searchByNo(timeToCheck.get(Calendar.DAY_OF_WEEK)))) {
				return 0;
			}
		}
		timeToCheck.get(Calendar.DAY_OF_WEEK);
		int indexTime = 0;
		if (schemeItem.typeOfdaytime != DayLightTime.Hourly) {
			while (indexTime < schemeItem.dailyEventsCount) {
				if (schemeItem.weekTimesSettings.size() >= indexTime) {
					timeToCheckStart = schemeItem.weekTimesSettings.getTimeInDay(timeToCheckStart, indexTime);
					if (timeToCheckStart.getTimeInMillis() < timeToCheck.getTimeInMillis()) {
						countSkiped++;
					}
				}
				indexTime++;
			}
		}

		return countSkiped;
	}

	// ===================Operations==================
	@Override
	public boolean add(SchemeItemActivity object) {
		boolean isUniq = true;
		for (SchemeItemActivity i : this) {
			if (i.compare(object)) {
				isUniq = false;
			}
		}
		boolean added = false;
		if (isUniq) {
			super.add(object);
			added = true;
		}
		return added;
	}

	public long getCountPillsInActivity() {
		return countPillsInActivity;
	}

	public static final Parcelable.Creator<SchemeItemActivityCollection> CREATOR = new Parcelable.Creator<SchemeItemActivityCollection>() {
		@Override
		public SchemeItemActivityCollection createFromParcel(Parcel in) {
			return new SchemeItemActivityCollection(in);
		}

		@Override
		public SchemeItemActivityCollection[] newArray(int size) {
			return new SchemeItemActivityCollection[size];
		}
	};

	public SchemeItemActivityCollection() {
	}

	public SchemeItemActivityCollection(Parcel in) {
		this();
		readFromParcel(in);
	}

	/**
	 * Field order must match readFromParcel exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.size());
		dest.writeLong(longActivityInMilllis);
		dest.writeLong(lognUnActivityInMillis);
		dest.writeLong(countPillsInActivity);
		dest.writeLong(lognActivityFDInMillis);
		dest.writeLong(lognUnActivityFDInMillis);
		for (int i = 0; i < this.size(); i++) {
			this.get(i).writeToParcel(dest, flags);
		}

	}

	public void readFromParcel(Parcel in) {
		int size = in.readInt();
		longActivityInMilllis = in.readLong();
		lognUnActivityInMillis = in.readLong();
		countPillsInActivity = in.readLong();
		lognActivityFDInMillis = in.readLong();
		lognUnActivityFDInMillis = in.readLong();
		for (int i = 0; i < size; i++) {
			// Activities are read through add(), so duplicates in the parcel are dropped.
			add(new SchemeItemActivity(in));
		}
	}

}
