/*
 * Models one medication scheme and computes when its pills fall due, combining its recurrence
 * settings with events held by a storage accessor shared by all instances. calculate derives the
 * minute-rounded start, the default daily times and the activity map (schemeMap), and has to run
 * before any scheduling query; the field constructor and the Parcel constructor both call it.
 * Period queries first find the next pill with getPillEventNearDate, then walk days, hours or
 * intervals with a generateMonthBy… method. Those walks expand each day through getAllTimesInDay
 * and reuse stored events kept in schemeAllEventsPresented for the duration of one query. Past
 * parts of a period come from storage and future parts are generated, and the scheme also
 * round-trips through XML, a query-string link and a Parcel.
 */
package com.soldarel.pill.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.Xml;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SchemeItem extends SchemeItemProperties
		implements ISchemeItem, Parcelable, Cloneable {

	/**
	 * Storage accessor shared by every SchemeItem and set through setDataStorageAccesor. While it
	 * is null, getPillsByPeriod works from generated events alone, getPillsByPeriodWithBD returns
	 * an empty list and getCountByPeriod returns 0.
	 */
	static IRemoteAccessorCollectorAPI dataStorageAccessor = null;
	/**
	 * Cache of scheme items in a SparseArray keyed by int, shared by all instances; clearAll
	 * empties it.
	 */
	private static final SparseArray<SchemeItem> schemeCache;

	static {
		schemeCache = new SparseArray<SchemeItem>();
	}

	/**
	 * Set by calculate from state == Paused. getAllTimesInDay reads it to also list out-of-range
	 * times while the scheme is paused.
	 */
	private boolean isPausedSheme;
	private SchemeItemActivity thisActiveScheme;
	/**
	 * Start date truncated to whole minutes by calculate. getTheOrigin uses it as the one origin
	 * candidate that is present in every case.
	 */
	long schemestartdatecalc = 0L;
	public int totalPills = 0;

	public static void clearAll() {
		schemeCache.clear();
	}

	public static void clearCache(long schemeID) {
		int count = schemeCache.size();
		int removeIndex = 0;
		for (int i = 0; i < count; i++) {
			if (schemeCache.get(i).id == schemeID) {
				removeIndex = i;
			}
		}
		schemeCache.remove(removeIndex);
	}
	
	public SchemeItem() {
	}

	/**
	 * Copies every setting, then calls calculate so that default times and the activity map exist
	 * before any query. The startdate argument is stored in schemestartdate and endDateOFCourse in
	 * dateEndOFCourse.
	 */
	public SchemeItem(long id, String title, String markerColor,
			String markerImage, String description, SchemeState state,
			long startdate, DurationType durationType,
			Period durationDimension, long durationEndDate, int durationCount,
			RecurrenceType recurrenceType, EnumSet<WeekDays> recurrenceWeekDays,
			Period recurrenceDimension, int recurrenceInterval,
			int hourlyEventsPeriod, int dailyEventsCount,
			DayLightTime typeOfdaytime, DependencyType dependencyType,
			int schemeID, boolean foodReminder, long foodReminderDelta,
			RepeatType repeatType, Period repeatDimension,
			int repeatDimensionInterval, int repeatCount, long repeatDate,
			GregorianCalendar pausemode_startpause,
			GregorianCalendar modified_date,
			GregorianCalendar currentActivityBegin,
			GregorianCalendar lastPillEvent, GregorianCalendar endDateOFCourse,
			int doseWhole, int doseNumerator, int doseDenominator,
			float dosageValue, String dosageUnit) {

		this.id = id;
		this.title = title;
		this.markerColor = markerColor;
		this.markerImage = markerImage;
		this.description = description;
		this.state = state;
		this.schemestartdate = startdate;
		this.durationType = durationType;
		this.durationDimension = durationDimension;
		this.durationEndDate = durationEndDate;
		this.durationCount = durationCount;
		this.recurrenceType = recurrenceType;
		this.recurrenceWeekDays = recurrenceWeekDays;
		this.recurrenceDimension = recurrenceDimension;
		this.recurrenceInterval = recurrenceInterval;
		this.hourlyEventsPeriod = hourlyEventsPeriod;
		this.dailyEventsCount = dailyEventsCount;
		this.typeOfdaytime = typeOfdaytime;
		this.dependencyType = dependencyType;
		this.schemeID = schemeID;
		this.foodReminder = foodReminder;
		this.foodReminderDelta = foodReminderDelta;
		this.repeatType = repeatType;
		this.repeatDimension = repeatDimension;
		this.repeatDimensionInterval = repeatDimensionInterval;
		this.repeatCount = repeatCount;
		this.repeatDate = repeatDate;
		this.pausemode_startpause = pausemode_startpause;
		this.modified_date = modified_date;
		this.currentActivityBegin = currentActivityBegin;
		this.lastPillEvent = lastPillEvent;
		this.dateEndOFCourse = endDateOFCourse;
		this.doseWhole = doseWhole;
		this.doseNumerator = doseNumerator;
		this.doseDenominator = doseDenominator;
		this.dosageValue = dosageValue;
		this.dosageUnit = dosageUnit;
		
		calculate();
	}

	/**
	 * Makes clone public and delegates to the superclass implementation.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Derives the scheduling state from the settings and can be called repeatedly. The activity
	 * map is rebuilt only when the description hash differs from the remembered one; the pause
	 * flag is refreshed on every call.
	 */
	public void calculate() {
		Log.v("SchemeItemLogic", "call calculate()");

		// A zero end date or repeat date is replaced by the current time, so after this call both
		// hold a real timestamp.
		if (this.durationEndDate == 0) {
			this.durationEndDate = System.currentTimeMillis();
		}

		if (this.repeatDate == 0) {
			this.repeatDate = System.currentTimeMillis();
		}

		// The hash is taken here, before the start date is truncated below. It covers the raw
		// start date, the week times if present and most other settings (see
		// getDescriptionObject).
		int hash = getHash();

		// Integer division drops seconds and milliseconds. Example: 125,400 ms becomes 2 × 60,000
		// = 120,000 ms.
		schemestartdate = schemestartdate / 60000 * 60000;
		schemestartdatecalc = schemestartdate;

		// Hourly schemes step by hourlyEventsPeriod and get no daily times here. Other types get
		// default times for their day-light type and daily count, sorted, but only when none exist
		// yet, so times loaded from XML, a link or a parcel are kept.
		if (typeOfdaytime != DayLightTime.Hourly && weekTimesSettings == null) {
			this.weekTimesSettings = new WeekTimesSettings(
					this.getDefaultTimesInDay());
			this.weekTimesSettings.sortTimes();
		}

		// rebuild the activity map only if the scheme properties changed
		if (rememberHash != hash) {
			// The activity begin is set before the collection is built because the collection is
			// constructed from this item and therefore sees the begin set just above.
			this.setCurrentActivityBegin(schemestartdatecalc);
			this.schemeMap = new SchemeItemActivityCollection(this);
			this.rememberHash = hash;
		}// end check scheme item props changed

		// make this.isPausedSheme bool val for cheching state params
		this.isPausedSheme = (this.state == SchemeState.Paused);
	}// end calculate method

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Scans the stored events of the current period, in order, for one whose eventDate equals the
	 * given millisecond exactly. It returns null when the list is null, empty or has no exact
	 * match, and the caller then generates a fresh event.
	 */
	private PillEventItem getPillEventByDate(long dateInMills) {
		PillEventItem found = null;

		if (schemeAllEventsPresented != null) {

			if (schemeAllEventsPresented.size() > 0) {
				for (PillEventItem pei : schemeAllEventsPresented) {
					if (pei.eventDate == dateInMills) {
						found = pei;
						break;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Stored events for the period being generated. getPillsByPeriod fills it and every period
	 * query resets it to null at the end. getAllTimesInDay and the hourly generator look events up
	 * here so that recorded events take the place of generated ones.
	 */
	private ArrayList<PillEventItem> schemeAllEventsPresented = new ArrayList<PillEventItem>();

	/**
	 * Lists pill events from thisMonthBegin to thisMonthEnd, mixing stored events with generated
	 * ones; completed or deleted schemes give an empty list. thisMonthBegin is moved in place to
	 * the next pill's newEventDate, so the caller's calendar changes. A RemoteException is logged,
	 * and generation continues with whatever the lookup list already holds.
	 */
	public ArrayList<PillEventItem> getPillsByPeriod(
			GregorianCalendar thisMonthBegin, GregorianCalendar thisMonthEnd) {
		ArrayList<PillEventItem> monthEvents = new ArrayList<PillEventItem>();
		// for sheme is complate return empty data
		if (this.state == SchemeState.Completed
				|| this.state == SchemeState.Deleted) {
			return monthEvents;
		}

		try {

			if (SchemeItem.dataStorageAccessor != null) {
				schemeAllEventsPresented = SchemeItem.dataStorageAccessor
						.getAllPillEventsByPeriodByOriginalTime(this.id,
								thisMonthBegin.getTimeInMillis(),
								thisMonthEnd.getTimeInMillis());
			}
		} catch (RemoteException e) {
			Log.e(this.getClass().getName(), e.getMessage());
			e.printStackTrace();
		}

		// Generation starts at the next due pill rather than at the period start, and that moved
		// start also becomes the lower bound in getAllTimesInDay. When no pill remains, the list
		// is empty.
		PillEventItem nextPill = this.getPillEventNearDate(thisMonthBegin);
		if (nextPill == null) {
			return monthEvents;
		}
		thisMonthBegin.setTimeInMillis(nextPill.newEventDate);

		// check if MODE hourly - take diff type func
		if (this.typeOfdaytime == DayLightTime.Hourly) {
			monthEvents.addAll((ArrayList<PillEventItem>) this.generateMonthByRecurrenceTypeHourly(
					thisMonthBegin, thisMonthEnd, false));
		} else {

			switch (this.recurrenceType) {
			case Through:
				monthEvents.addAll((ArrayList<PillEventItem>) this.generateMonthByRecurrenceTypeThrough(
						thisMonthBegin, thisMonthEnd, false));
				break;
			case Everyday:
				monthEvents.addAll((ArrayList<PillEventItem>) this.generateMonthByRecurrenceTypeEveryday(
						thisMonthBegin, thisMonthEnd, false));
				break;
			case ByWeekDays:
				monthEvents.addAll((ArrayList<PillEventItem>) this.generateMonthByRecurrenceTypeWeekDays(
						thisMonthBegin, thisMonthEnd, false));
				break;
			default:
				break;
			}
		}
		// After this reset, lookups through getPillEventByDate find nothing until the next query
		// reloads stored events.
		schemeAllEventsPresented = null;
		return monthEvents;
	}

	/**
	 * Splits the period at the current time, so stored events cover the past and generated events
	 * the future. If now lies inside the period, storage supplies monthBegin up to now and
	 * getPillsByPeriod(now, monthEnd) supplies the rest. A period wholly before now reads storage
	 * only, and one starting after now only generates. A begin exactly equal to now takes the
	 * first branch.
	 */
	public ArrayList<PillEventItem> getPillsByPeriodWithBD(
			long monthBegin, GregorianCalendar monthEnd) {
		PillEventCollection monthEvents = new PillEventCollection();

		try {
			if (dataStorageAccessor != null) {

				// split the period at the current time
				GregorianCalendar cal = new GregorianCalendar();
				if(monthBegin<=cal.getTimeInMillis() && monthEnd.getTimeInMillis()>=cal.getTimeInMillis()) {
					monthEvents.addAll(dataStorageAccessor
							.getAllPillEventsByPeriodByOriginalTime(id, monthBegin,
									cal.getTimeInMillis()));
					// getPillsByPeriod moves cal forward to the next pill; cal is not used
					// afterwards here.
					monthEvents.addAll( getPillsByPeriod(cal, monthEnd));
				} else if(monthBegin<cal.getTimeInMillis() && monthEnd.before(cal)) {
					monthEvents.addAll(dataStorageAccessor
							.getAllPillEventsByPeriodByOriginalTime(id, monthBegin,
									monthEnd.getTimeInMillis()));
				} else {
					GregorianCalendar beginDate=new GregorianCalendar();
					beginDate.setTimeInMillis(monthBegin);
					monthEvents.addAll( getPillsByPeriod(beginDate, monthEnd));
				}

			}
		} catch (RemoteException exc) {
			exc.printStackTrace();
		}

		schemeAllEventsPresented = null;
		return monthEvents;
	}

	/**
	 * Counts pills with the same split at the current time as getPillsByPeriodWithBD: storage
	 * counts for the past part and computed counts for the future part. In each branch that uses
	 * storage, the storage call comes first, so a RemoteException is logged and leaves the count
	 * at 0. Without an accessor the result is 0 as well.
	 */
	public int getCountByPeriod(GregorianCalendar monthBegin,
								GregorianCalendar monthEnd) {
		int events = 0;

		try {
			if (dataStorageAccessor != null) {

				GregorianCalendar cal=new GregorianCalendar();

				if(monthBegin.getTimeInMillis()<=cal.getTimeInMillis() && monthEnd.getTimeInMillis()>=cal.getTimeInMillis()) {
					events += dataStorageAccessor
							.getCountPillsByDate(id, monthBegin.getTimeInMillis(),
									cal.getTimeInMillis());
					events += getCountByPeriodMathCalc(cal, monthEnd);
				} else if(monthBegin.before(cal) && monthEnd.before(cal)) {
					events += dataStorageAccessor
							.getCountPillsByDate(id, monthBegin.getTimeInMillis(),
									monthEnd.getTimeInMillis());
				} else {
					events += getCountByPeriodMathCalc(monthBegin, monthEnd);
				}
			}
		} catch (RemoteException e) {
			Log.d(this.getClass().getName(), e.getMessage());
			e.printStackTrace();
		}
		schemeAllEventsPresented = null;

		return events;
	}

	/**
	 * Runs the same generator as getPillsByPeriod, but in count mode. monthBegin is moved in place
	 * to the next pill's eventDate. Completed or deleted schemes, periods with no next pill and
	 * unmatched recurrence types count 0.
	 */
	private int getCountByPeriodMathCalc(GregorianCalendar monthBegin,
										  GregorianCalendar monthEnd) {
		// for sheme is complate return empty data
		if (state == SchemeState.Completed || state == SchemeState.Deleted)
			return 0;

		int events = 0;

		PillEventItem nextPill = this.getPillEventNearDate(monthBegin);

		if (nextPill != null) {
			monthBegin.setTimeInMillis(nextPill.eventDate);
			if (this.typeOfdaytime == DayLightTime.Hourly) {
				events = (Integer) this.generateMonthByRecurrenceTypeHourly(
						monthBegin, monthEnd, true);
			} else {
				switch (this.recurrenceType) {
				case Through:
					events = (Integer) this.generateMonthByRecurrenceTypeThrough(
							monthBegin, monthEnd, true);
					break;
				case Everyday:
					events = (Integer) this.generateMonthByRecurrenceTypeEveryday(
							monthBegin, monthEnd, true);
					break;
				case ByWeekDays:
					events = (Integer) this.generateMonthByRecurrenceTypeWeekDays(
							monthBegin, monthEnd, true);
					break;
				default:
					break;
				}
			}
		}

		return events;
	}

	/**
	 * The default daily times depend on the day-light type and the number of daily events.
	 */
	private ArrayList<Integer> getDefaultTimesInDay() {
		return CommonSchemeItemHelper.getDefaultTimesInDay(
				this.getTypeOfdayTime(), this.getDailyEventsCount());
	}

	/**
	 * Works on a clone because getPillEventNearDate can change fields of the calendar it receives;
	 * its month and year branches set the day to 1. Returns 0 when no pill remains, otherwise the
	 * next event's newEventDate.
	 */
	public long getNextPill(GregorianCalendar thisTime) {
		PillEventItem nextPill = this
				.getPillEventNearDate((GregorianCalendar) thisTime.clone());

		if (nextPill == null) {
			return 0;
		} else {
			return nextPill.newEventDate;
		}
	}

	/**
	 * Computes the next pill, then prefers a delayed pill that storage reports between thisTime
	 * and that pill. Without a delayed pill, the computed event is replaced by storage's version
	 * from getPillEventInfo, and a RemoteException there keeps the computed event. Without an
	 * accessor the computed event is returned as it is; no next pill gives null.
	 */
	public PillEventItem getNextPillEvent(GregorianCalendar thisTime) {
		PillEventItem pillTmp = null;

		PillEventItem nextPill = this.getPillEventNearDate((GregorianCalendar) thisTime
				.clone());

		if (nextPill == null) {
			return null;
		}

		if (dataStorageAccessor != null) {
			try {
				pillTmp = dataStorageAccessor.getDelayedPill(this.id,
						thisTime.getTimeInMillis(), nextPill.newEventDate);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (pillTmp == null) {
				pillTmp = nextPill;

				try {
					pillTmp = dataStorageAccessor.getPillEventInfo(pillTmp);
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}
			}

		} else {
			pillTmp = nextPill;
		}

		return pillTmp;
	}

	/**
	 * Expands one day into its daily times, skipping the first times that the activity map reports
	 * as skipped for that day. Example: three daily times with one skipped visits indexes 1 and 2,
	 * and the index is passed to each new event. Returns an Integer count when calculateCount is
	 * set, otherwise an ArrayList of events.
	 */
	private Object getAllTimesInDay(GregorianCalendar dateToCheck,
									SchemeItemActivity activity, GregorianCalendar dateToCheckStart,
									GregorianCalendar dateToCheckFinish, boolean calculateCount) {
		int resCount = 0;

		ArrayList<PillEventItem> list = new ArrayList<PillEventItem>();

		long startTimeToCheckInMills = dateToCheckStart.getTimeInMillis();
		long endTimeToCheckInMills = dateToCheckFinish.getTimeInMillis();

		// Get skiped from schemeMap
		int countSkipped = this.schemeMap.getSkipedTimes(dateToCheck);

		GregorianCalendar dateToCheckCalendar = null;
		long dateToCheckInMills = 0;

		boolean isInDiapason = false;

		PillEventItem tmpPillEvent;

		for (int indexTime = countSkipped; indexTime < this.dailyEventsCount; indexTime++) {
			dateToCheckCalendar = this.weekTimesSettings.getTimeInDay(
					dateToCheck, indexTime);
			dateToCheckInMills = dateToCheckCalendar.getTimeInMillis();

			// Example: the activity begins at 09:00 and ends at 18:00, the range starts at 12:00,
			// and the times are 08:00, 14:00 and 20:00; only 14:00 is in range.
			isInDiapason = dateToCheckInMills >= activity.getBegin()
					&& dateToCheckInMills >= startTimeToCheckInMills
					&& dateToCheckInMills <= endTimeToCheckInMills
					&& !this.isEndOFCourse(activity, dateToCheckInMills);

			// PAUSE LOGIC: times in range are always taken, times out of
			// range only for the list of a paused scheme
			if ((isInDiapason && !this.isPausedSheme && !calculateCount)
					|| (isInDiapason && !this.isPausedSheme && calculateCount)
					|| (isInDiapason && this.isPausedSheme && calculateCount)
					|| (isInDiapason && this.isPausedSheme && !calculateCount)
					|| (!isInDiapason && this.isPausedSheme && !calculateCount)
			) {
				// get event
				tmpPillEvent = this.getPillEventByDate(dateToCheckInMills);
				if (calculateCount) {
					resCount++;
				} else {
					// Stored events take the place of generated ones. Stored events with status
					// MissedInPause are left out of the list, yet in count mode they are still
					// counted.
					if (tmpPillEvent != null) {
						// SKIP pills with pause status in pause period time
						if (tmpPillEvent.pillStatus != PillStatus.MissedInPause) {
							list.add(tmpPillEvent);
						}
					}
					// we not found pill event - create
					else {
						// No stored event exists at this exact millisecond, so a fresh event is
						// generated with the scheme state and the daily index.
						list.add(new PillEventItem(this, dateToCheckInMills,
								this.state, false, indexTime));
					}

				}

			}

		}// end for each event in day

		// if user asked for calculateCount then return count
		if (calculateCount) {
			return resCount;
		} else {
			return list;
		}
	}

	/**
	 * Walks the period one calendar day at a time and adds each day's times from getAllTimesInDay.
	 * When the current activity has ended, the walk jumps to the first day of the next activity
	 * the map returns. The loop stops at the period end or when no activity remains. With no
	 * activity at the start it returns 0 or an empty list.
	 */
	private Object generateMonthByRecurrenceTypeEveryday(
			GregorianCalendar currentStart_date, GregorianCalendar currentEnd_date,
			boolean calculateCount) {
		Object result = null;
		int resCount = 0;

		ArrayList<PillEventItem> list = null;
		if (!calculateCount) {
			list = new ArrayList<PillEventItem>(); // For keep list of this month
								// events
			result = list;
		}
		// process activities
		GregorianCalendar foreachDate = (GregorianCalendar) currentStart_date
				.clone();
		// Get scheme activity for checking is end of course or not
		SchemeItemActivity beginActiveScheme = schemeMap
				.getSchemePeriodOrNext(currentStart_date.getTimeInMillis());

		if (beginActiveScheme == null) {
			return calculateCount ? resCount : result;
		} else {

			// start for each day in month for gen list
			do {
				// Check if activity this role is finished, get using activity
				if (beginActiveScheme.getEnd() != 0
						&& beginActiveScheme.getEnd() < foreachDate
								.getTimeInMillis()) {
					// get from this date activity
					beginActiveScheme = schemeMap
							.getSchemePeriodOrNext(foreachDate.getTimeInMillis());
					if (beginActiveScheme != null) {
						foreachDate.setTimeInMillis(beginActiveScheme.getBegin());
						foreachDate = CommonSchemeItemHelper
								.clearTimeFields(foreachDate);
					}
				}

				if (beginActiveScheme != null) {
					if (calculateCount) {
						// if user asked for calculateCount then we
						// increase count
						resCount += (Integer) this.getAllTimesInDay(
								foreachDate, beginActiveScheme,
								currentStart_date, currentEnd_date, true);
					} else {
						// if not calculate count list this days
						list.addAll((ArrayList<PillEventItem>) this
								.getAllTimesInDay(foreachDate,
										beginActiveScheme, currentStart_date,
										currentEnd_date, false));
					}
				}

				// Later days start at midnight. The first day keeps the start time, and
				// getAllTimesInDay drops that day's earlier times through its start bound.
				foreachDate.add(GregorianCalendar.DATE, 1);
				foreachDate = CommonSchemeItemHelper.clearTimeFields(foreachDate);
			} while (foreachDate.before(currentEnd_date)
					&& beginActiveScheme != null);// end while not getted all days
		}// end has activities

		// if user asked for calculateCount then return count
		if (calculateCount) {
			return resCount;
		} else {
			return list;
		}

	}// end generateMonthByRecurrenceTypeEveryday

	/**
	 * Steps from the period start to its end in hourlyEventsPeriod hours, including the end point,
	 * with one event per step and daily index 0. Example: a period of 6 starting at 08:00 gives
	 * 08:00, 14:00, 20:00, 02:00 and so on. When the activity has ended, the walk restarts from
	 * the next activity's begin. When none remains it is set to the end point, and the loop
	 * increment then carries it past the end.
	 */
	private Object generateMonthByRecurrenceTypeHourly(
			GregorianCalendar currentStart_date,
			GregorianCalendar currentEnd_date, boolean calculateCount) {
		Object result = null;
		int resCount = 0;

		ArrayList<PillEventItem> list = null;

		if (!calculateCount) {
			list = new ArrayList<PillEventItem>(); // For keep list of this month
								// events
			result = list;
		}
		// get period step in hours
		long deltaStep = this.hourlyEventsPeriod * 60 * 60 * 1000;

		// get end and start date
		long endPoint = currentEnd_date.getTimeInMillis();
		long beginPoint = currentStart_date.getTimeInMillis();

		// Get scheme activity for checking is end of course or not
		SchemeItemActivity beginActiveScheme = schemeMap
				.getSchemePeriodOrNext(currentStart_date.getTimeInMillis());

		// start for each day in month for generate list
		long msIndex = 0;
		PillEventItem tmpPillEvent;

		if (beginActiveScheme == null) {
			return calculateCount ? resCount : result;
		} else {
			for (msIndex = beginPoint; msIndex <= endPoint; msIndex += deltaStep) {
				// Check if activity this role is finished, get using activity
				if (beginActiveScheme.getEnd() != 0
						&& beginActiveScheme.getEnd() < msIndex) {
					// get from this date activity
					beginActiveScheme = schemeMap.getSchemePeriodOrNext(msIndex);
					if (beginActiveScheme != null) {
						msIndex = beginActiveScheme.getBegin();
					} else {
						msIndex = endPoint;
					}

				}

				if (beginActiveScheme != null) {

					if (calculateCount) {
						// if calculateCount then just increase count
						resCount++;
					} else {
						// list this days
						// get event for check if not register event
						tmpPillEvent = this.getPillEventByDate(msIndex);
						if (tmpPillEvent != null) {
							// SKIP pills with pause status in pause period
							// time
							if (tmpPillEvent.pillStatus != PillStatus.MissedInPause) {
								// if not calculate count, then get list and
								// put founded event
								list.add(tmpPillEvent);
							}
						}// if exists event
						else {
							list.add(new PillEventItem(this, msIndex, this.state, false, 0));
						}// if not register event
					}

				}// if find acticvity

			}// end for more

		}// end has activities

		// if user asked for calculateCount then return count
		if (calculateCount) {
			return resCount;
		} else {
			return list;
		}

	}// end generateMonthByRecurrenceTypeHourly

	/**
	 * The same walk as the everyday generator, but it advances with rollToNextDayOFWeek, so after
	 * the first day only selected week days are visited. After a jump to a new activity's begin, a
	 * day outside the selection is rolled forward first. The first day itself is not checked
	 * against the selection.
	 */
	private Object generateMonthByRecurrenceTypeWeekDays(
			GregorianCalendar currentStart_date, GregorianCalendar currentEnd_date,
			boolean calculateCount) {
		Object result = null;
		int resCount = 0;

		ArrayList<PillEventItem> list = null;

		if (!calculateCount) {
			list = new ArrayList<PillEventItem>(); // For keep list of this month
								// events
			result = list;
		}

		// process activities
		GregorianCalendar foreachDate = (GregorianCalendar) currentStart_date.clone();

		// Get scheme activity for checking is end of course or not
		SchemeItemActivity beginActiveScheme = schemeMap.getSchemePeriodOrNext(currentStart_date.getTimeInMillis());

		if (beginActiveScheme == null) {
			return calculateCount ? resCount : result;
		} else {
			// start for each day in month for gen list
			do {
				// Check if activity this role is finished, get using activity
				if (beginActiveScheme.getEnd() != 0
						&& beginActiveScheme.getEnd() < foreachDate.getTimeInMillis() ) {
					// get from this date activity
					beginActiveScheme = schemeMap
							.getSchemePeriodOrNext(foreachDate.getTimeInMillis());
					if (beginActiveScheme != null) {
						foreachDate.setTimeInMillis(beginActiveScheme.getBegin());
						foreachDate = CommonSchemeItemHelper
								.clearTimeFields(foreachDate);

						if (!this.getRecurrenceWeekDays().contains(
								WeekDays.searchByNo(foreachDate
										.get(GregorianCalendar.DAY_OF_WEEK)))) {
							foreachDate = this.schemeMap
									.rollToNextDayOFWeek(foreachDate);
						}

					}
				}


				if (beginActiveScheme != null) {
					if (calculateCount) {
						resCount += (Integer) this.getAllTimesInDay(
								foreachDate, beginActiveScheme,
								currentStart_date, currentEnd_date, true);
					} else {
						// if not use calculateCount then get list this days
						list.addAll((ArrayList<PillEventItem>) this.getAllTimesInDay(
								foreachDate, beginActiveScheme,
								currentStart_date, currentEnd_date, false));
					}
				}

				foreachDate = this.schemeMap.rollToNextDayOFWeek(foreachDate);

			} while (foreachDate.before(currentEnd_date)
					&& beginActiveScheme != null);// end while not getted all days
		}// end has activities

		// if user asked for calculateCount then return count
		if (calculateCount) {
			return resCount;
		} else {
			return list;
		}

	}// end generateMonthByRecurrenceTypeWeekDays

	/**
	 * Visits one day per recurrence interval: deltaP is the calendar field and deltaD the amount
	 * added after each visited day. Example: Day with interval 2 gives deltaD 3, so days 0, 3, 6
	 * and so on are visited. Week with interval 2 moves two weeks per visit, and unknown
	 * dimensions step one day.
	 */
	private Object generateMonthByRecurrenceTypeThrough(
			GregorianCalendar currentStart_date,
			GregorianCalendar currentEnd_date, boolean calculateCount) {
		Object result = null;
		int resCount = 0;

		ArrayList<PillEventItem> list = null;
		if (!calculateCount) {
			list = new ArrayList<PillEventItem>(); // For keep list of this month
								// events
			result = list;
		}

		// get d by recurience type
		int deltaD = 1;
		int deltaP = 0;

		switch (this.getRecurrenceDimension()) {
		case Year:
			deltaD = this.recurrenceInterval;
			deltaP = GregorianCalendar.YEAR;
			break;
		case Month:
			deltaD = this.recurrenceInterval;
			deltaP = GregorianCalendar.MONTH;
			break;
		case Week:
			deltaD = this.recurrenceInterval;
			deltaP = GregorianCalendar.WEEK_OF_YEAR;
			break;
		case Day:
			deltaD = this.recurrenceInterval + 1;
			deltaP = GregorianCalendar.DATE;
			break;
		default:
			deltaD = 1;
			deltaP = GregorianCalendar.DATE;
			break;
		}
		

		// process activities
		GregorianCalendar foreachDate = (GregorianCalendar) currentStart_date
				.clone();
		// Get scheme activity for checking is end of course or not
		SchemeItemActivity beginActiveScheme = schemeMap
				.getSchemePeriodOrNext(currentStart_date.getTimeInMillis());

		if (beginActiveScheme == null) {
			return calculateCount ? resCount : result;
		} else {

			// start for each day in month for gen list
			do {
				// Check if activity this role is finished, get using activity
				if (beginActiveScheme.getEnd() != 0
						&& beginActiveScheme.getEnd() < foreachDate
								.getTimeInMillis()) {
					// get from this date activity
					beginActiveScheme = schemeMap
							.getSchemePeriodOrNext(foreachDate.getTimeInMillis());
					if (beginActiveScheme != null) {
						// Unlike the everyday and week-day walks, this jump keeps the time of day
						// of the activity begin; the time is cleared only after the next step.
						foreachDate.setTimeInMillis(beginActiveScheme.getBegin());
					}
				}

				if (beginActiveScheme != null) {


					if (calculateCount) {

						resCount += (Integer) this.getAllTimesInDay(
								foreachDate, beginActiveScheme,
								currentStart_date, currentEnd_date, true);
					} else {
						list.addAll((ArrayList<PillEventItem>) this.getAllTimesInDay(
								foreachDate, beginActiveScheme,
								currentStart_date, currentEnd_date, false));
					}

					// Each step adds to the previously visited day. Example: with an origin on the
					// 31st and monthly steps, January 31 plus one month gives February 28 or 29,
					// and the next step would give March 28 or 29 if the day were not set back to
					// 31 below.
					foreachDate.add(deltaP, deltaD);
					foreachDate = CommonSchemeItemHelper
							.clearTimeFields(foreachDate);
					// Months and years keep the origin's day of month where the month has it.
					if (deltaP == GregorianCalendar.MONTH || deltaP == GregorianCalendar.YEAR)
						foreachDate.set(GregorianCalendar.DATE, Math.min(getTheOrigin().get(GregorianCalendar.DATE),
								foreachDate.getActualMaximum(GregorianCalendar.DATE)));

				}
			} while (foreachDate.before(currentEnd_date)
					&& beginActiveScheme != null);// end while not getted all days
		}// end has activities

		// if user asked for calculateCount then return count
		if (calculateCount) {
			return resCount;
		} else {
			return list;
		}

	}// end generateMonthByRecurrenceTypeThrough

	/**
	 * Get the latest of the start, activity begin, last pill and modified dates
	 * 
	 * @return date calculated
	 */
	public GregorianCalendar getTheOrigin() {
		// Example: a start at 08:00 on day 1, an activity begin on day 5, a last pill on day 9 and
		// no modified date give day 9 as the origin. An absent calendar is left out, and the
		// rounded start is always added, so Collections.max never sees an empty list.
		ArrayList<Long> times = new ArrayList<Long>();
		times.add(schemestartdatecalc);

		// if we modified sheme add this time
		if (this.getCurrentActivityBegin() != null) {
			times.add(this.getCurrentActivityBegin().getTimeInMillis());
		}

		if (this.getLastPillEvent() != null) {
			times.add(this.getLastPillEvent().getTimeInMillis());
		}

		if (this.getModifiedDate() != null) {
			times.add(this.getModifiedDate().getTimeInMillis());
		}

		GregorianCalendar returned = new GregorianCalendar();
		returned.setTimeInMillis(Collections.max(times));

		return returned;
	}

	/**
	 * True only when the pause start equals the given time to the millisecond.
	 * getPillEventNearDate passes the origin, so this holds when the pause start coincides with
	 * the chosen origin.
	 */
	private boolean isRestoreFromPause(GregorianCalendar date) {
		return this.getPausemode_startpause() != null
				&& this.getPausemode_startpause().getTimeInMillis() == date
						.getTimeInMillis();
	}

	/**
	 * Finds the next pill event at or after the given date
	 * 
	 * @param date
	 * @return next pill event or null
	 */
	private PillEventItem getPillEventNearDate(GregorianCalendar date) {
		// Works in three stages. First it clamps the query date to the origin and to an activity;
		// then it steps from the origin by whole recurrence units to a slot; finally it moves to a
		// later activity if that slot falls in one. The event carries the slot's time and the
		// index of the first non-skipped daily time. Both date and firstPoint are reassigned and
		// can be changed in place.
		int countSkipped = 0;
		int indexPill = 0;

		PillEventItem returned = null;

		GregorianCalendar firstPoint = this.getTheOrigin();
		// add check if Restore from pause
		boolean isRestoredFromPause = this.isRestoreFromPause(firstPoint);

		// if WeekDays fix theorigin
		if (this.recurrenceType == RecurrenceType.ByWeekDays
				&& !this.getRecurrenceWeekDays().contains(
						WeekDays.searchByNo(date.get(GregorianCalendar.DAY_OF_WEEK)))) {
			// For week-day schemes, both the query date and the origin are rolled to selected week
			// days before they are compared, so a query on an unselected day acts like one on the
			// next selected day.
			date = this.schemeMap.rollToNextDayOFWeek(date);
		}

		// if WeekDays fix theorigin
		if (this.recurrenceType == RecurrenceType.ByWeekDays
				&& !this.getRecurrenceWeekDays().contains(
						WeekDays.searchByNo(firstPoint
								.get(GregorianCalendar.DAY_OF_WEEK)))) {
			firstPoint = this.schemeMap.rollToNextDayOFWeek(firstPoint);
		}

		// check if we whant calculate date before theorigin

		if (date.before(firstPoint)) {
			// A query before the origin is answered from the origin.
			date = (GregorianCalendar) firstPoint.clone();
		}

		// get activities and none null

		SchemeItemActivity firstPointActivity = this.schemeMap
				.getSchemePeriodOrNext(firstPoint.getTimeInMillis());

		SchemeItemActivity schemeActivity = this.schemeMap
				.getSchemePeriodOrNext(date.getTimeInMillis());

		// No activity at or after the query, or at or after the origin, means the course has ended
		// and there is no next pill.
		if (schemeActivity == null) {
			return null;
		} else if (firstPointActivity == null) {
			return null;
		} else {

			// fix begin date if we not from acrive scheme
			if (schemeActivity.getBegin() > date.getTimeInMillis()) {
				// A query that falls in a gap between activities starts from the next activity's
				// begin. When the query's activity differs from the origin's, stepping restarts
				// from that activity's begin instead of the old origin.
				date = (GregorianCalendar) schemeActivity.getBeginCalendar()
						.clone();
			}

			// fix begin date for evet from next activity if not active
			if (!firstPointActivity.compare(schemeActivity)) {
				firstPoint = schemeActivity.getBeginCalendar();
			}

		}

		// calcDate keeps a copy of the reference point; the recurrence branches below step it
		// forward while date and firstPoint are reassigned.
		GregorianCalendar calcDate = (GregorianCalendar) firstPoint.clone();

		// fix for hourly type
		if (this.typeOfdaytime == DayLightTime.Hourly) {
			Log.d("getPillEventNearDate", "(this.typeOfdaytime == DayLightTime.Hourly)");
			// Rounds up to whole periods from the origin. Example: origin 08:00, period 6 h, query
			// 15:30; the 7.5 h offset gives 1 whole period, the remainder makes it 2, and the pill
			// falls at 08:00 + 12 h = 20:00. A query exactly on a slot keeps that slot.
			long _offset = date.getTimeInMillis()
					- firstPoint.getTimeInMillis();
			int countPillItems = (int) (_offset / (this.hourlyEventsPeriod * 60
					* 60 * 1000));

			if (_offset % (this.hourlyEventsPeriod * 60 * 60 * 1000) != 0) {
				countPillItems++;
			}

			firstPoint.add(GregorianCalendar.MINUTE, this.hourlyEventsPeriod
					* 60 * countPillItems);
			SchemeItemActivity endDateActivity = this.schemeMap
					.getSchemePeriodOrNext(firstPoint.getTimeInMillis());

			// When the stepped time lands in a different activity, the pill moves to that
			// activity's begin; past the last activity there is no next pill.
			if (endDateActivity == null) {
				return null;
			}
			if (!endDateActivity.compare(schemeActivity)) {
				firstPoint = endDateActivity.getBeginCalendar();
			}

			// Hourly events are created with daily index 0.
			returned = new PillEventItem(this, firstPoint.getTimeInMillis(), this.state, 0);
		}// else by day type
		else {

			// real calc for eve type but frozen event after pause not use
			if (isRestoredFromPause) {
				// After a pause, the origin day may have all its times skipped. In that case the
				// search restarts at the first time of the next day, rolled to a selected week day
				// for week-day schemes, and an earlier query is lifted to that time.
				Log.d("getPillEventNearDate", "isRestoredFromPause");
				// check if have counrt skiped events
				countSkipped = this.schemeMap.getSkipedTimes(firstPoint);

				// if all skiped or count skiped==count times change begin from
				// next
				if (countSkipped == this.getDailyEventsCount()) {
					firstPoint.add(GregorianCalendar.DAY_OF_YEAR, 1);
					// in other case begin se
					if (this.recurrenceType == RecurrenceType.ByWeekDays
							&& !recurrenceWeekDays.contains(WeekDays
									.searchByNo(firstPoint
											.get(GregorianCalendar.DAY_OF_WEEK)))) {
						firstPoint = this.schemeMap
								.rollToNextDayOFWeek(firstPoint);
						firstPoint = this.weekTimesSettings.getTimeInDay(
								firstPoint, 0);
						indexPill = countSkipped;
					}

					firstPoint = this.weekTimesSettings.getTimeInDay(
							firstPoint, 0);

					// if date we search to pill event not after first time in
					// day then use fist date
					if (date.before(firstPoint)) {
						date = (GregorianCalendar) firstPoint.clone();
					}
				}// end check if all skiped
			}

			// get delay for Through type
			switch (this.recurrenceType) {
			case Through:
				switch (this.getRecurrenceDimension()) {
				case Year:
					Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Year");
					// Counts whole recurrence spans in months between the origin's month and the
					// query's month, rounding up. Example: origin in May of year N, query in
					// February of year N+1, interval 1; 9 months is 0 spans with a remainder, so 1
					// span. calcDate moves to May of N+1 and keeps the origin's day, clamped to
					// the month length.
					int tmpDatePointYDay, tmpFirstPointYM, tmpFirstPointYY, tmpDatePointYM, tmpDatePointYY, _offsetY, countPillItemsSkippeDY;

					long queryTimeY = date.getTimeInMillis();

					tmpDatePointYDay = calcDate.get(GregorianCalendar.DATE);
					tmpFirstPointYM = calcDate.get(GregorianCalendar.MONTH);
					tmpFirstPointYY = calcDate.get(GregorianCalendar.YEAR);

					tmpDatePointYM = date.get(GregorianCalendar.MONTH);
					tmpDatePointYY = date.get(GregorianCalendar.YEAR);

					// From here date points at the first of the query month, and that is the day
					// getSkipedTimes receives below.
					date.set(GregorianCalendar.DATE, 1);

					_offsetY = (tmpDatePointYY * 12 + tmpDatePointYM)
							- (tmpFirstPointYY * 12 + tmpFirstPointYM);
					countPillItemsSkippeDY = _offsetY
							/ (this.getRecurrenceInterval() * 12);

					if (_offsetY % (this.getRecurrenceInterval() * 12) != 0) {
						countPillItemsSkippeDY++;

					}

					if (countPillItemsSkippeDY > 0) {
						calcDate.add(GregorianCalendar.YEAR,
								this.getRecurrenceInterval()
										* countPillItemsSkippeDY);
						calcDate = CommonSchemeItemHelper
								.clearTimeFields(calcDate);
					}

					if (calcDate.getActualMaximum(GregorianCalendar.DATE) < tmpDatePointYDay) {
						calcDate.set(GregorianCalendar.DATE,
								calcDate.getActualMaximum(GregorianCalendar.DATE));
					} else {
						calcDate.set(GregorianCalendar.DATE, tmpDatePointYDay);
					}

					// When every time of that day is already skipped, the pill moves to the next
					// year of the recurrence, starting with the first time.
					countSkipped = this.schemeMap.getSkipedTimes(date);

					if (countSkipped == this.getDailyEventsCount()) {
						calcDate.add(GregorianCalendar.YEAR, this.getRecurrenceInterval());
						countSkipped = 0;
					}

					date = this.weekTimesSettings.getTimeInDay(calcDate,
							countSkipped);

					// A pill in the searched month but before the searched time is already due: the
					// next one comes an interval later.
					if (date.getTimeInMillis() < queryTimeY) {
						calcDate.add(GregorianCalendar.YEAR, this.getRecurrenceInterval());
						calcDate.set(GregorianCalendar.DATE, Math.min(tmpDatePointYDay,
								calcDate.getActualMaximum(GregorianCalendar.DATE)));
						date = this.weekTimesSettings.getTimeInDay(calcDate, countSkipped);
					}

					indexPill = countSkipped;

					break;

				case Month:
					Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Month");
					// Follows the year branch, with spans of recurrenceInterval months. Example:
					// origin on January 31, query on February 10, interval 1; the offset of 1
					// month is 1 span, adding it lands on February 28 or 29, and the clamp keeps
					// that last day rather than 31. For a query late on that day, past the only
					// 08:00 time, one more interval is added and the day is re-clamped to March
					// 31.
					int tmpDatePointDay, tmpFirstPointMY, tmpFirstPointM, tmpDatePointM, tmpDatePointMY, _offsetM, countPillItemsSkippeDM;

					long queryTimeM = date.getTimeInMillis();

					tmpDatePointDay = calcDate.get(GregorianCalendar.DATE);
					tmpFirstPointM = calcDate.get(GregorianCalendar.MONTH);
					tmpFirstPointMY = calcDate.get(GregorianCalendar.YEAR);

					tmpDatePointM = date.get(GregorianCalendar.MONTH);
					tmpDatePointMY = date.get(GregorianCalendar.YEAR);

					date.set(GregorianCalendar.DATE, 1);

					_offsetM = (tmpDatePointMY * 12 + tmpDatePointM)
							- (tmpFirstPointMY * 12 + tmpFirstPointM);
					countPillItemsSkippeDM = _offsetM
							/ this.getRecurrenceInterval();

					if (_offsetM % this.getRecurrenceInterval() != 0) {
						countPillItemsSkippeDM++;

					}

					if (countPillItemsSkippeDM > 0) {
						calcDate.add(GregorianCalendar.MONTH,
								this.getRecurrenceInterval()
										* countPillItemsSkippeDM);
						calcDate = CommonSchemeItemHelper
								.clearTimeFields(calcDate);
					}

					countSkipped = this.schemeMap.getSkipedTimes(firstPoint);
					if (countSkipped == this.getDailyEventsCount()) {
						calcDate.add(GregorianCalendar.MONTH,
								this.getRecurrenceInterval());
						countSkipped = 0;
					}

					if (calcDate.getActualMaximum(GregorianCalendar.DATE) < tmpDatePointDay) {
						calcDate.set(GregorianCalendar.DATE,
								calcDate.getActualMaximum(GregorianCalendar.DATE));
					} else {
						calcDate.set(GregorianCalendar.DATE, tmpDatePointDay);
					}

					date = this.weekTimesSettings.getTimeInDay(calcDate,
							countSkipped);
					if (date.getTimeInMillis() < queryTimeM) {
						calcDate.add(GregorianCalendar.MONTH, this.getRecurrenceInterval());
						calcDate.set(GregorianCalendar.DATE, Math.min(tmpDatePointDay,
								calcDate.getActualMaximum(GregorianCalendar.DATE)));
						date = this.weekTimesSettings.getTimeInDay(calcDate, countSkipped);
					}
					indexPill = countSkipped;

					break;

				case Week:
					Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Week");
					// Offset in weeks between the midnights of the query and the origin, as a
					// float, rounded up to whole spans. Example: 10 days is about 1.43 weeks, so
					// with interval 1 there is 1 span plus a remainder, giving 2, and calcDate
					// moves 14 days past the origin. An exact multiple, such as 14 days with
					// interval 2, stays at 1 span.
					float _offsetWeek = (float) (CommonSchemeItemHelper
							.clearTimeFields(date.getTimeInMillis()) - CommonSchemeItemHelper
							.clearTimeFields(firstPoint.getTimeInMillis()))
							/ (float) CommonSchemeItemHelper.msPerWeek;

					int countPillItemsSkippeDW = (int) (_offsetWeek / this
							.getRecurrenceInterval());

					if (_offsetWeek % this.getRecurrenceInterval() != 0) {
						countPillItemsSkippeDW++;

					}

					if (countPillItemsSkippeDW > 0) {
						calcDate.add(GregorianCalendar.WEEK_OF_YEAR,
								this.getRecurrenceInterval()
										* countPillItemsSkippeDW);
						calcDate = CommonSchemeItemHelper
								.clearTimeFields(calcDate);
					}

					countSkipped = this.schemeMap.getSkipedTimes(date);

					if (countSkipped == this.getDailyEventsCount()) {
						calcDate.add(GregorianCalendar.WEEK_OF_YEAR,
								this.getRecurrenceInterval());
						countSkipped = 0;
					}

					date = this.weekTimesSettings.getTimeInDay(calcDate,
							countSkipped);
					indexPill = countSkipped;

					break;

				case Day:
					Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Day");

					// Spans are recurrenceInterval + 1 days, as in the through generator. Example:
					// with interval 1 and a query 5 days after the origin, 5 / 2 is 2 with
					// remainder 1, so 3 spans, and calcDate moves 6 days ahead. The float is cast
					// to int before the division.
					float _offsetDay = (float) (CommonSchemeItemHelper
							.clearTimeFields(date.getTimeInMillis()) - CommonSchemeItemHelper
							.clearTimeFields(firstPoint.getTimeInMillis()))
							/ (float) CommonSchemeItemHelper.msPerDay;

					int countPillItemsSkippedDay = (int) _offsetDay
							/ (this.getRecurrenceInterval() + 1);

					if (_offsetDay % (this.getRecurrenceInterval() + 1) != 0) {
						countPillItemsSkippedDay++;
					}

					if (countPillItemsSkippedDay > 0) {
						calcDate.add(GregorianCalendar.DAY_OF_YEAR,
								(this.getRecurrenceInterval() + 1)
										* countPillItemsSkippedDay);
						calcDate = CommonSchemeItemHelper
								.clearTimeFields(calcDate);
					}

					// get skiped events (missed event )
					countSkipped = this.schemeMap.getSkipedTimes(date);

					// check if it enp day
					if (countSkipped == this.getDailyEventsCount()) {
						// jup next scehem
						calcDate.add(GregorianCalendar.DAY_OF_YEAR,
								this.getRecurrenceInterval() + 1);
						countSkipped = 0;
					}

					date = this.weekTimesSettings.getTimeInDay(calcDate,
							countSkipped);

					Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Day, countSkipped=" + countSkipped + " - " + date.getTime());

					indexPill = countSkipped;

					break;
				}
				// For through schemes the computed slot becomes the reference for the activity
				// check below; the other recurrence types keep the origin there.
				firstPoint = date;
				break;

			// case Everyday: Jump each Day
			case Everyday:
				Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Everyday");

				// Whole days between the midnights of the origin and the query, with no rounding
				// because every day qualifies. Example: origin on day 1 and query on day 4 give 3,
				// so calcDate moves to day 4 and its first non-skipped time is taken; if all of
				// that day's times are skipped, the next day's first time is taken.
				int countPillItemsSkippedDay = (int) ((CommonSchemeItemHelper
						.clearTimeFields(date.getTimeInMillis()) - CommonSchemeItemHelper
						.clearTimeFields(firstPoint.getTimeInMillis())) / CommonSchemeItemHelper.msPerDay);

				if (countPillItemsSkippedDay > 0) {
					calcDate.add(GregorianCalendar.DAY_OF_YEAR,
							countPillItemsSkippedDay);
					calcDate = CommonSchemeItemHelper.clearTimeFields(calcDate);
				}

				// get skiped events (missed event )
				countSkipped = this.schemeMap.getSkipedTimes(date);

				// check if it enp day
				if (countSkipped == this.getDailyEventsCount()) {
					// jup next scehem
					calcDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
					countSkipped = 0;
				}

				date = this.weekTimesSettings.getTimeInDay(calcDate,
						countSkipped);

				Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - Day, countSkipped=" + countSkipped + " - " + date.getTime());

				indexPill = countSkipped;
				break;

			case ByWeekDays:

				// An unselected day is rolled forward to its first time, and then the first
				// non-skipped time is taken, or the next selected day's first time when all of the
				// day's times are skipped. Unlike the other branches, this one works from date
				// itself, not from calcDate.
				Log.d("getPillEventNearDate", "this.getRecurrenceDimension() - ByWeekDays");
				// check if we have first date equals d weekday - no
				if (!this.recurrenceWeekDays.contains(WeekDays.searchByNo(date
						.get(GregorianCalendar.DAY_OF_WEEK)))) {
					date = this.schemeMap.rollToNextDayOFWeek(date);
					date = this.weekTimesSettings.getTimeInDay(date, 0);

				}

				// get events skipped in day for date
				countSkipped = this.schemeMap.getSkipedTimes(date);

				// all times of the day skipped - move to the next week day
				if (countSkipped == this.getDailyEventsCount()) {
					date = this.schemeMap.rollToNextDayOFWeek(date);
					countSkipped = 0;
				}

				date = this.weekTimesSettings.getTimeInDay(date, countSkipped);
				indexPill = countSkipped;

				break;

			default:
				break;
			}

			// check if date end
			SchemeItemActivity endDateActivity = this.schemeMap
					.getSchemePeriodOrNext(firstPoint.getTimeInMillis());

			if (endDateActivity != null) {
				if (!endDateActivity.compare(schemeActivity)) {
					Log.d("getPillEventNearDate", "endDateActivity - null");
					firstPoint = endDateActivity.getBeginCalendar();
					firstPoint = this.weekTimesSettings.getTimeInDay(firstPoint,
							0);

					indexPill = countSkipped;
					date = firstPoint;
				}
			}// if we have other date

			returned = new PillEventItem(this, date.getTimeInMillis(),
					this.state, indexPill);

		}// enf for real calc

		return returned;
	}// end get pull events near date

	/**
	 * An end of 0 means the course is open-ended. Otherwise, only a time strictly after the end is
	 * past the course, and a time equal to the end is still inside it.
	 */
	private boolean isEndOFCourse(SchemeItemActivity activity,
			long checkDateTimeMills) {
		return activity.getEnd() != 0L && activity.getEnd() < checkDateTimeMills;
	}

	/**
	 * Delegates to the activity map, so calculate must have run first.
	 */
	public long getTotalPills() {
		return this.schemeMap.getCountPillsInActivity();
	}

	public SchemeItemActivityCollection getSchemeMap() {
		return this.schemeMap;
	}

	/**
	 * Get End of the couse date
	 * 
	 * @return end of the activity at the date, or null
	 */
	public GregorianCalendar getEndOfCourseDate(GregorianCalendar date) {
		// Uses the activity at or after the date, so a date in a gap reports the end of the next
		// activity.
		SchemeItemActivity activity = getSchemeMap().getSchemePeriodOrNext(
				date.getTimeInMillis());

		if (activity != null) {
			return activity.getEndCalendar();
		}

		return null;
	}

	/**
	 * The accessor is static, so setting it changes the storage used by every scheme item at once.
	 */
	public static void setDataStorageAccesor(
			IRemoteAccessorCollectorAPI accessor) {
		SchemeItem.dataStorageAccessor = accessor;
	}

	public static IRemoteAccessorCollectorAPI getDataStorageAccesor() {
		return SchemeItem.dataStorageAccessor;
	}

	/**
	 * Builds key:value pairs, each ended by '|', from the day boundaries, the scheme settings and
	 * each week time; enums contribute their ids and week days their encoded form. getHash hashes
	 * this text, so only the fields written here decide when calculate rebuilds the activity map.
	 * Dosage, pause start, modified date, last pill and activity begin are not written.
	 */
	public String getDescriptionObject() {
		StringBuilder dest = new StringBuilder();

		dest.append("FullDayStartHour").append(":").append(FullDayStartInMinutes)
				.append("|");
		dest.append("FullDayEndHour").append(":").append(FullDayEndInMinutes)
				.append("|");
		dest.append("DayLightStartHour").append(":").append(DayLightStartInMinutes)
				.append("|");
		dest.append("DayLightEndHour").append(":").append(DayLightEndInMinutes)
				.append("|");

		dest.append("id").append(":").append(id).append("|");
		dest.append("title").append(":").append(title).append("|");
		dest.append("markerColor").append(":").append(markerColor).append("|");
		dest.append("markerImage").append(":").append(markerImage).append("|");
		dest.append("description").append(":").append(description).append("|");
		dest.append("state").append(":").append(state.getId()).append("|");
		dest.append("schemestartdate").append(":").append(schemestartdate)
				.append("|");
		dest.append("durationType").append(":").append(durationType.getId())
				.append("|");
		dest.append("durationDimension").append(":")
				.append(durationDimension.getId()).append("|");
		dest.append("durationEndDate").append(":").append(durationEndDate)
				.append("|");
		dest.append("durationCount").append(":").append(durationCount)
				.append("|");
		dest.append("recurrenceType").append(":").append(recurrenceType.getId())
				.append("|");
		dest.append("WeekDays").append(":")
				.append(WeekDays.encode(recurrenceWeekDays)).append("|");
		dest.append("recurrenceDimension").append(":")
				.append(recurrenceDimension.getId()).append("|");
		dest.append("recurrenceInterval").append(":")
				.append(recurrenceInterval).append("|");
		dest.append("dailyEventsCount").append(":").append(dailyEventsCount)
				.append("|");
		dest.append("hourlyEventsPeriod").append(":")
				.append(hourlyEventsPeriod).append("|");
		dest.append("typeOfdaytime").append(":")
				.append(typeOfdaytime.getId()).append("|");
		dest.append("dependencyType").append(":")
				.append(dependencyType.getId()).append("|");
		dest.append("schemeID").append(":").append(schemeID).append("|");
		dest.append("foodReminder").append(":").append(foodReminder ? 1 : 0)
				.append("|");
		dest.append("foodReminderDelta").append(":").append(foodReminderDelta)
				.append("|");
		dest.append("repeatType").append(":").append(repeatType.getId())
				.append("|");
		dest.append("repeatDimension").append(":")
				.append(repeatDimension.getId()).append("|");
		dest.append("repeatDimensionInterval").append(":")
				.append(repeatDimensionInterval).append("|");
		dest.append("repeatCount").append(":").append(repeatCount).append("|");
		dest.append("repeatDate").append(":").append(repeatDate).append("|");

		// Times are written in list order, so the same times in a different order give a different
		// hash.
		if (this.weekTimesSettings != null) {
			int count = this.weekTimesSettings.size();
			int time;
			for (int i = 0; i < count; i++) {
				time = this.weekTimesSettings.get(i).time;
				dest.append("getTimeToGetPill(").append(i).append(")")
						.append(":").append(time).append("|");

			}// end foreach
		}// end if has default times in day

		return dest.toString();
	}// end getDescriptionObject

	public int getHash() {
		return this.getDescriptionObject().hashCode();
	}

	/**
	 * Concatenating with an empty string turns a null title into the text "null" instead of
	 * throwing.
	 */
	public int getTitleHash() {
		return ("" + this.title).hashCode();
	}

	/**
	 * Covers only the fields that shape the daily schedule: recurrence type, week days, dimension,
	 * interval, daily count, hourly period and day-light type. Title, dates, dosage and daily
	 * times do not affect it, and the parts are joined without separators.
	 */
	public int getImportantHash() {
		return ("" + recurrenceType.getId()
				+ WeekDays.encode(this.recurrenceWeekDays)
				+ this.recurrenceDimension.getId() + this.recurrenceInterval
				+ this.dailyEventsCount + this.hourlyEventsPeriod
				+ this.typeOfdaytime.getId()).hashCode();
	}

	/**
	 * Element and attribute names shared by saveToXML and parseXML. RecurrenceType and
	 * recurrenceType hold the same text, so that element and its type attribute have one name, and
	 * value serves both the dosage and each time.
	 */
	abstract class XMLTag {
		public final static String SchemeItem = "schemeItem";
		public final static String title = "title";
		public final static String markerColor = "markerColor";
		public final static String markerImage = "markerImage";
		public final static String description = "description";
		public final static String startDate = "startDate";

		public final static String Recurrence = "recurrence";
		public final static String dailyEventsCount = "dailyEventsCount";
		public final static String hourlyEventsPeriod = "hourlyEventsPeriod";
		public final static String typeOfdaytime = "typeOfdaytime";

		public final static String RecurrenceType = "recurrenceType";
		public final static String recurrenceType = "recurrenceType";
		public final static String recurrenceWeekDays = "recurrenceWeekDays";
		public final static String recurrenceDimension = "recurrenceDimension";
		public final static String recurrenceInterval = "recurrenceInterval";

		public final static String Duration = "duration";
		public final static String durationType = "durationType";
		public final static String durationDimension = "durationDimension";
		public final static String durationEndDate = "durationEndDate";
		public final static String durationCount = "durationCount";

		public final static String Repeat = "repeat";
		public final static String repeatType = "repeatType";
		public final static String repeatDimension = "repeatDimension";
		public final static String repeatDimensionInterval = "repeatDimensionInterval";
		public final static String repeatCount = "repeatCount";
		public final static String repeatDate = "repeatDate";

		public final static String Dependency = "dependency";
		public final static String dependencyType = "dependencyType";
		public final static String schemeID = "schemeID";
		public final static String foodReminder = "foodReminder";
		public final static String foodReminderDelta = "foodReminderDelta";

		public final static String Dosage = "dosage";
		public final static String whole = "whole";
		public final static String numerator = "numerator";
		public final static String denominator = "denominator";
		public final static String value = "value";
		public final static String unit = "unit";

		public final static String TimeToGetPill = "timeToGetPill";
		public final static String time = "time";
		public final static String event = "event";
		public final static String weekday = "weekday";
	}

	/**
	 * Writes one schemeItem element with child elements for recurrence, recurrence type, duration,
	 * repeat, dependency, dosage and the daily times, and declares the document as UTF-16. Dates
	 * are written in whole seconds, so loading multiplies them by 1000 and any sub-second part is
	 * lost. weekTimesSettings has to be non-null, because the loop iterates over it directly.
	 */
	public String saveToXML() throws Exception {

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-16", true);
		xmlSerializer.startTag("", XMLTag.SchemeItem);
		xmlSerializer.attribute("", XMLTag.title, this.title);
		xmlSerializer.attribute("", XMLTag.markerColor, this.markerColor);
		xmlSerializer.attribute("", XMLTag.markerImage, this.markerImage);
		xmlSerializer.attribute("", XMLTag.description, this.description);
		xmlSerializer.attribute("", XMLTag.startDate,
				"" + (getStartdate() / 1000));

		xmlSerializer.startTag("", XMLTag.Recurrence);
		xmlSerializer.attribute("", XMLTag.dailyEventsCount, ""
				+ this.getDailyEventsCount());
		xmlSerializer.attribute("", XMLTag.hourlyEventsPeriod, ""
				+ this.getHourlyEventsPeriod());
		xmlSerializer.attribute("", XMLTag.typeOfdaytime, ""
				+ this.getTypeOfdayTime().getId());
		xmlSerializer.endTag("", XMLTag.Recurrence);

		xmlSerializer.startTag("", XMLTag.RecurrenceType);
		xmlSerializer.attribute("", XMLTag.recurrenceType, ""
				+ this.getRecurrenceType().getId());
		xmlSerializer.attribute("", XMLTag.recurrenceWeekDays, ""
				+ WeekDays.encode(this.getRecurrenceWeekDays()));
		xmlSerializer.attribute("", XMLTag.recurrenceDimension, ""
				+ this.getRecurrenceDimension().getId());
		xmlSerializer.attribute("", XMLTag.recurrenceInterval, ""
				+ this.getRecurrenceInterval());
		xmlSerializer.endTag("", XMLTag.RecurrenceType);

		xmlSerializer.startTag("", XMLTag.Duration);
		xmlSerializer.attribute("", XMLTag.durationType, ""
				+ this.getDurationType().getId());
		xmlSerializer.attribute("", XMLTag.durationDimension, ""
				+ this.getDurationDimension().getId());
		xmlSerializer.attribute("", XMLTag.durationEndDate,
				"" + (this.getDurationEndDate() / 1000));
		xmlSerializer.attribute("", XMLTag.durationCount, ""
				+ this.getDurationCount());
		xmlSerializer.endTag("", XMLTag.Duration);

		xmlSerializer.startTag("", XMLTag.Repeat);
		xmlSerializer.attribute("", XMLTag.repeatType, ""
				+ this.getRepeatType().getId());
		xmlSerializer.attribute("", XMLTag.repeatDimension, ""
				+ this.getRepeatDimension().getId());
		xmlSerializer.attribute("", XMLTag.repeatDimensionInterval, ""
				+ this.getRepeatDimensionInterval());
		xmlSerializer.attribute("", XMLTag.repeatCount, ""
				+ this.getRepeatCount());
		xmlSerializer.attribute("", XMLTag.repeatDate,
				"" + (this.getRepeatDate() / 1000));
		xmlSerializer.endTag("", XMLTag.Repeat);

		xmlSerializer.startTag("", XMLTag.Dependency);
		xmlSerializer.attribute("", XMLTag.dependencyType, ""
				+ this.getDependencyType().getId());
		xmlSerializer
				.attribute("", XMLTag.schemeID, "" + this.getSchemeID());
		xmlSerializer.attribute("", XMLTag.foodReminder, ""
				+ this.isFoodReminder());
		xmlSerializer.attribute("", XMLTag.foodReminderDelta, ""
				+ this.getFoodReminderDelta());
		xmlSerializer.endTag("", XMLTag.Dependency);

		xmlSerializer.startTag("", XMLTag.Dosage);
		xmlSerializer.attribute("", XMLTag.whole, ""
				+ this.getDoseWhole());
		xmlSerializer.attribute("", XMLTag.numerator, ""
				+ this.getDoseNumerator());
		xmlSerializer.attribute("", XMLTag.denominator, ""
				+ this.getDoseDenominator());
		xmlSerializer
				.attribute("", XMLTag.value, "" + this.getDosageValue());
		xmlSerializer.attribute("", XMLTag.unit, ""
				+ this.getDosageUnit());
		xmlSerializer.endTag("", XMLTag.Dosage);

		long val;
		xmlSerializer.startTag("", XMLTag.TimeToGetPill);

		WeekTimesSettings times = this.weekTimesSettings;

		for (TimeSetting time : times) {
			xmlSerializer.startTag("", XMLTag.time);
			// Seconds since the start of the day: the time is kept in milliseconds since midnight,
			// the same in every zone.
			val = time.time / 1000;
			// Example: 08:30 is kept as 30,600,000 ms and written as 30600.
			xmlSerializer.attribute("", XMLTag.value, "" + val);
			xmlSerializer.attribute("", XMLTag.event, time.eventNo + "");
			xmlSerializer.attribute("", XMLTag.weekday, "" + time.weekDay);
			xmlSerializer.endTag("", XMLTag.time);
		}

		xmlSerializer.endTag("", XMLTag.TimeToGetPill);
		xmlSerializer.endTag("", XMLTag.SchemeItem);
		xmlSerializer.endDocument();

		return writer.toString();
	}

	/**
	 * Parses a UTF-16 stream into this item's fields. It returns false only when creating the
	 * parser or reading the stream throws; bad values inside an element are caught in parseXML and
	 * do not change the result. calculate is not called here, so schemeMap and the hash stay as
	 * they were.
	 */
	public boolean loadFromXML(InputStream inStream) {
		boolean loaded = false;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();

			parser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inStream, "UTF-16");

			parseXML(parser);
			loaded = true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return loaded;
	}// end import from XML

	/**
	 * Pull-parses events up to the end of the document, matching each start tag by name and
	 * copying its attributes through the setters, with seconds scaled back to milliseconds. Daily
	 * times collect in a local list that is cleared at the timeToGetPill start tag and installed
	 * in weekTimesSettings only at its end tag. A document without that element therefore keeps
	 * the existing times.
	 */
	private void parseXML(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		String name;

		int eventType = parser.getEventType();

		WeekTimesSettings wTimes = new WeekTimesSettings();
		GregorianCalendar clearDate;
		long val;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			try {
				switch (eventType) {

				case XmlPullParser.START_TAG:
					name = parser.getName();

					if (name.contentEquals(XMLTag.SchemeItem)) {

						this.title = parser.getAttributeValue("",
								XMLTag.title);
						this.markerColor = parser.getAttributeValue("",
								XMLTag.markerColor);
						this.markerImage = parser.getAttributeValue("",
								XMLTag.markerImage);
						this.description = parser.getAttributeValue("",
								XMLTag.description);
						this.setStartdate(Long.parseLong(parser
								.getAttributeValue("", XMLTag.startDate)) * 1000);
					}

					if (name.contentEquals(XMLTag.Recurrence)) {

						this.setDailyEventsCount(Integer.parseInt(parser
								.getAttributeValue("",
										XMLTag.dailyEventsCount)));
						this.setHourlyEventsPeriod(Integer.parseInt(parser
								.getAttributeValue("",
										XMLTag.hourlyEventsPeriod)));
						this.setTypeOfdayTime(DayLightTime.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.typeOfdaytime))));
					}

					if (name.contentEquals(XMLTag.RecurrenceType)) {

						this.setRecurrenceType(RecurrenceType.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.recurrenceType))));
						this.setRecurrenceWeekDays(WeekDays.decode(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.recurrenceWeekDays))));
						this.setRecurrenceDimension(Period.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.recurrenceDimension))));
						this.setRecurrenceInterval(Integer.parseInt(parser
								.getAttributeValue("",
										XMLTag.recurrenceInterval)));
					}

					if (name.contentEquals(XMLTag.Duration)) {

						this.setDurationType(DurationType.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.durationType))));
						this.setDurationDimension(Period.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.durationDimension))));
						this.setDurationCount(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.durationCount)));
						this.setDurationEndDate(Long.parseLong(parser
								.getAttributeValue("", XMLTag.durationEndDate)) * 1000);
					}

					if (name.contentEquals(XMLTag.Repeat)) {

						this.setRepeatType(RepeatType.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.repeatType))));
						this.setRepeatDimension(Period.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.repeatDimension))));
						this.setRepeatDimensionInterval(Integer.parseInt(parser
								.getAttributeValue("",
										XMLTag.repeatDimensionInterval)));
						this.setRepeatCount(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.repeatCount)));
						this.setRepeatDate(Long.parseLong(parser
								.getAttributeValue("", XMLTag.repeatDate)) * 1000);
					}

					if (name.contentEquals(XMLTag.Dependency)) {

						this.setDependencyType(DependencyType.valueOf(Integer
								.parseInt(parser.getAttributeValue("",
										XMLTag.dependencyType))));
						this.setSchemeID(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.schemeID)));
						this.setFoodReminder(Boolean.parseBoolean(parser
								.getAttributeValue("", XMLTag.foodReminder)));
						this.setFoodReminderDelta(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.foodReminderDelta)));
					}

					if (name.contentEquals(XMLTag.Dosage)) {

						this.setDoseWhole(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.whole)));
						this.setDoseNumerator(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.numerator)));
						this.setDoseDenominator(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.denominator)));
						this.setDosageValue(Float.parseFloat(parser
								.getAttributeValue("", XMLTag.value)));
						this.setDosageUnit(parser.getAttributeValue("",
								XMLTag.unit));
					}

					if (name.contentEquals(XMLTag.TimeToGetPill)) {
						wTimes.clear();
					}

					if (name.contentEquals(XMLTag.time)) {
						clearDate = new GregorianCalendar();

						val = Long.parseLong(parser.getAttributeValue("",
								XMLTag.value));

						// A negative seconds value is shifted by one day: -3,600 becomes 82,800
						// (23:00). The value then passes through a calendar and comes back as val
						// × 1000 ms stored as an int, for example 82,800,000 ms.
						if (val < 0) {
							val += (60 * 60 * 24);
						}

						clearDate.setTimeInMillis(val * 1000);

						wTimes.add(new TimeSetting(Integer.parseInt(parser
								.getAttributeValue("", XMLTag.event)),
								(int) clearDate.getTimeInMillis(),
								Integer.parseInt(parser.getAttributeValue("",
										XMLTag.weekday))));

					}

					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();

					if (name.contentEquals(XMLTag.TimeToGetPill)) {
						this.weekTimesSettings = wTimes;
					}

					break;
				default:
					break;
				}

			} catch (Exception exc) {
				// Because each event has its own catch, a malformed element loses only the setters
				// after the failing attribute; the setters already called stay applied.
				exc.printStackTrace();
			}
			// advance even after a bad element so the loop cannot stall
			eventType = parser.next();
		} // End of while

	}// end parse XML data

	/**
	 * Encodes the same settings as saveToXML into short query parameters on a fixed base address,
	 * with dates in seconds. The daily times go into tms as comma-separated seconds since
	 * midnight, so 08:00 and 20:00 give "28800,72000", and tms is empty when there are no week
	 * times. The week day and event number of each time are not included.
	 */
	public String buildLink() {

		StringBuilder str;

		WeekTimesSettings times = this.weekTimesSettings;

		String dailyEvents = "";

		if (times != null) {
			str = new StringBuilder();
			for (TimeSetting time : times) {
				// seconds since the start of the day, as saveToXML writes them
				str.append(",").append(time.time / 1000);
			}
			// substring(1) drops the comma written before the first value.
			dailyEvents = str.toString().substring(1);
		}

		String uri = Uri.parse("http://mobile.pillsapp.example/pillsreminder.php")
				.buildUpon()
				.appendQueryParameter("t", this.title)
				.appendQueryParameter("mc", this.markerColor)
				.appendQueryParameter("mi", this.markerImage)
				.appendQueryParameter("d", this.description)
				.appendQueryParameter("sd", "" + (getStartdate() / 1000))
				.appendQueryParameter("rd", "" + this.getDailyEventsCount())
				.appendQueryParameter("rh", "" + this.getHourlyEventsPeriod())
				.appendQueryParameter("rt", "" + this.getTypeOfdayTime().getId())
				.appendQueryParameter("rtr",
						"" + this.getRecurrenceType().getId())
				.appendQueryParameter("rtw",
						"" + WeekDays.encode(this.getRecurrenceWeekDays()))
				.appendQueryParameter("rtd",
						"" + this.getRecurrenceDimension().getId())
				.appendQueryParameter("rti", "" + this.getRecurrenceInterval())
				.appendQueryParameter("dut", "" + this.getDurationType().getId())
				.appendQueryParameter("dud",
						"" + this.getDurationDimension().getId())
				.appendQueryParameter("due",
						"" + (this.getDurationEndDate() / 1000))
				.appendQueryParameter("duc", "" + this.getDurationCount())
				.appendQueryParameter("rpt", "" + this.getRepeatType().getId())
				.appendQueryParameter("rpd",
						"" + this.getRepeatDimension().getId())
				.appendQueryParameter("rpi",
						"" + this.getRepeatDimensionInterval())
				.appendQueryParameter("rpc", "" + this.getRepeatCount())
				.appendQueryParameter("rpdt",
						"" + (this.getRepeatDate() / 1000))
				.appendQueryParameter("dpt", "" + this.getDependencyType().getId())
				.appendQueryParameter("dps", "" + this.getSchemeID())
				.appendQueryParameter("dpf", "" + this.isFoodReminder())
				.appendQueryParameter("dpd",
						"" + this.getFoodReminderDelta())
				.appendQueryParameter("dow", "" + this.getDoseWhole())
				.appendQueryParameter("don", "" + this.getDoseNumerator())
				.appendQueryParameter("dod",
						"" + this.getDoseDenominator())
				.appendQueryParameter("dov", "" + this.getDosageValue())
				.appendQueryParameter("dou", this.getDosageUnit())
				.appendQueryParameter("tms", dailyEvents).build().toString();

		return uri;
	}

	/**
	 * Reverses buildLink: each parameter goes through its matching setter, and seconds are scaled
	 * back to milliseconds. A missing or non-numeric numeric parameter makes the parse call throw
	 * a NumberFormatException to the caller, and the fields set before it stay changed. calculate
	 * is not called here.
	 */
	public void loadFromLink(Uri link) {
		String eventsArray[];

		int i;

		this.title = link.getQueryParameter("t");
		this.markerColor = link.getQueryParameter("mc");
		this.markerImage = link.getQueryParameter("mi");
		this.description = link.getQueryParameter("d");
		this.setStartdate(Long.parseLong(link.getQueryParameter("sd")) * 1000);
		this.setDailyEventsCount(Integer.parseInt(link
				.getQueryParameter("rd")));
		this.setHourlyEventsPeriod(Integer.parseInt(link
				.getQueryParameter("rh")));
		this.setTypeOfdayTime(DayLightTime.valueOf(Integer.parseInt(link
				.getQueryParameter("rt"))));

		this.setRecurrenceType(RecurrenceType.valueOf(Integer.parseInt(link
				.getQueryParameter("rtr"))));
		this.setRecurrenceWeekDays(WeekDays.decode(Integer.parseInt(link
				.getQueryParameter("rtw"))));
		this.setRecurrenceDimension(Period.valueOf(Integer.parseInt(link
				.getQueryParameter("rtd"))));
		this.setRecurrenceInterval(Integer.parseInt(link
				.getQueryParameter("rti")));

		this.setDurationType(DurationType.valueOf(Integer.parseInt(link
				.getQueryParameter("dut"))));
		this.setDurationDimension(Period.valueOf(Integer.parseInt(link
				.getQueryParameter("dud"))));
		this.setDurationCount(Integer.parseInt(link.getQueryParameter("duc")));
		this.setDurationEndDate(Long.parseLong(link.getQueryParameter("due")) * 1000);

		this.setRepeatType(RepeatType.valueOf(Integer.parseInt(link
				.getQueryParameter("rpt"))));
		this.setRepeatDimension(Period.valueOf(Integer.parseInt(link
				.getQueryParameter("rpd"))));
		this.setRepeatDimensionInterval(Integer.parseInt(link
				.getQueryParameter("rpi")));
		this.setRepeatCount(Integer.parseInt(link.getQueryParameter("rpc")));
		this.setRepeatDate(Long.parseLong(link.getQueryParameter("rpdt")) * 1000);

		this.setDependencyType(DependencyType.valueOf(Integer.parseInt(link
				.getQueryParameter("dpt"))));
		this.setSchemeID(Integer.parseInt(link.getQueryParameter("dps")));
		this.setFoodReminder(Boolean.parseBoolean(link
				.getQueryParameter("dpf")));
		this.setFoodReminderDelta(Integer.parseInt(link
				.getQueryParameter("dpd")));

		this.setDoseWhole(Integer.parseInt(link.getQueryParameter("dow")));
		this.setDoseNumerator(Integer.parseInt(link.getQueryParameter("don")));
		this.setDoseDenominator(Integer.parseInt(link.getQueryParameter("dod")));
		this.setDosageValue(Float.parseFloat(link
				.getQueryParameter("dov")));
		this.setDosageUnit(link.getQueryParameter("dou"));

		WeekTimesSettings wTimes = new WeekTimesSettings();

		eventsArray = link.getQueryParameter("tms").split(",");

		GregorianCalendar clearDate = new GregorianCalendar();

		long val;

		for (i = 0; i < eventsArray.length; i++) {
			val = Long.parseLong(eventsArray[i]);

			// The same negative-value shift as in parseXML: -1,800 s becomes 84,600 s (23:30).
			if (val < 0) {
				val += (60 * 60 * 24);
			}

			clearDate.setTimeInMillis(val * 1000);
			// Each time gets its position as its event number and week day 0, because the link
			// carries neither.
			wTimes.add(new TimeSetting(i, (int) clearDate
					.getTimeInMillis(), 0));
		}

		this.weekTimesSettings = wTimes;
	}// end parse from link

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel factory; createFromParcel goes through the Parcel constructor, so rebuilt items are
	 * recalculated.
	 */
	public static final Parcelable.Creator<SchemeItem> CREATOR = new Parcelable.Creator<SchemeItem>() {
		@Override
		public SchemeItem createFromParcel(Parcel in) {
			return new SchemeItem(in);
		}

		@Override
		public SchemeItem[] newArray(int size) {
			return new SchemeItem[size];
		}
	};

	/**
	 * Reads the fields with readFromParcel, then runs calculate so that the activity map and the
	 * derived fields exist, as the field constructor does.
	 */
	public SchemeItem(Parcel source) {
		this();
		readFromParcel(source);
		this.calculate();
	}

}
