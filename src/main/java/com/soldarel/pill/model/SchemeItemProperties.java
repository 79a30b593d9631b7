/*
 * Holds one medication scheme's settings and its lifecycle state: timing, duration, recurrence,
 * repeat, marker image and colour, and dose. It carries them through an Android Parcel in a fixed
 * field order. The turn*Mode, UpdateInToDB, AddInToDB and isSchemeIsFinished methods work through
 * the static SchemeItem.dataStorageAccessor, and skip all storage work when it is null. Each
 * storage call is paired with SchemeItem.clearCache(id), and the last three methods also persist
 * the scheme. These methods cast this to SchemeItem, so they need an instance that is a
 * SchemeItem, or the cast throws ClassCastException. The static day-range values are shared by
 * every instance and are replaced on each readFromParcel.
 */
package com.soldarel.pill.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.RemoteException;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.alarm.PillStatus;

import java.util.EnumSet;
import java.util.GregorianCalendar;

@SuppressLint("Recycle")
public class SchemeItemProperties implements ISchemeItem {
	/**
	 * Static and mutable, so one value serves every scheme in the process. The values are minutes
	 * from midnight: 0 to 24*60 = 1440 spans the full day, and 8*60 = 480 to 20*60 = 1200 spans
	 * 08:00 to 20:00.
	 */
	public static int FullDayStartInMinutes = 0;
	public static int FullDayEndInMinutes = 24*60;
	public static int DayLightStartInMinutes = 8*60;
	public static int DayLightEndInMinutes = 20*60;
	/**
	 * Unlike the four values above, this one is not written to or read from the parcel.
	 */
	public static int RoundTimeEventsInMinutes = 15;
	
	public long id;
	public String title;
	public String markerColor;
	public String markerImage;
	public String description;
	
	/**
	 * New schemes start Active; the turn*Mode methods below are the ones that change it.
	 */
	public SchemeState state = SchemeState.Active; 
	/**
	 * Defaults to the moment the object is built; setStartdate and readFromParcel replace it.
	 */
	long schemestartdate = System.currentTimeMillis();
	DurationType durationType = DurationType.Period;
	Period durationDimension = Period.Day;
	long durationEndDate = 0;
	int durationCount = 8;
	RecurrenceType recurrenceType = RecurrenceType.Through;
	EnumSet<WeekDays> recurrenceWeekDays = WeekDays.THE_WHOLE_WEEK;
	Period recurrenceDimension = Period.Day;
	int recurrenceInterval = 2;
	int dailyEventsCount = 3;
	int hourlyEventsPeriod = 60;
	DayLightTime typeOfdaytime = DayLightTime.FullTime;
	/**
	 * Not defaulted, so it stays null until set. writeToParcel calls getId() on it, as it does on
	 * repeatType and repeatDimension, so all three must be set before writing.
	 */
	DependencyType dependencyType;
	long schemeID;
	boolean foodReminder;
	long foodReminderDelta;  
	RepeatType repeatType;
	Period repeatDimension;
	int repeatDimensionInterval;
	int repeatCount = 0;
	long repeatDate = 0;
    /**
     * May stay null until writeToParcel fills in a default WeekTimesSettings(1).
     */
    public WeekTimesSettings weekTimesSettings = null;
    /**
     * Copied through the parcel as-is; nothing else in this class reads or changes it.
     */
    int rememberHash;
    /**
     * Must be non-null before writeToParcel. readFromParcel builds a new one from the parcel and
     * links it back to this scheme.
     */
    SchemeItemActivityCollection schemeMap;
    
	/**
	 * A null calendar means "not set"; the parcel encodes null as 0 and decodes 0 back to null.
	 */
	GregorianCalendar pausemode_startpause = null;
	GregorianCalendar modified_date = null;
	GregorianCalendar lastPillEvent = null;
	/**
	 * Starts as the current time and is mutated in place by setCurrentActivityBegin.
	 */
	GregorianCalendar currentActivityBegin = new GregorianCalendar();
	GregorianCalendar dateEndOFCourse;
	
	//dosation
	int doseWhole;
	/**
	 * These three ints, with dosageValue and dosageUnit below, go last in the parcel, after
	 * schemeMap.
	 */
	int doseNumerator;
	int doseDenominator;
	float dosageValue;
	String dosageUnit;
	
	@Override
	public long getStartdate() {
		return schemestartdate;
	}
	@Override
	public void setStartdate(long startdate) {
		this.schemestartdate = startdate;
		setCurrentActivityBegin(startdate);
		setModifiedDate(null);
		setLastPillEvent(null);
	}
	@Override
	public DurationType getDurationType() {
		return durationType;
	}
	@Override
	public void setDurationType(DurationType duration) {
		this.durationType = duration;
	}
	@Override
	public Period getDurationDimension() {
		return durationDimension;
	}
	@Override
	public void setDurationDimension(Period durationdimension) {
		this.durationDimension = durationdimension;
	}
	@Override
	public long getDurationEndDate() {
		return durationEndDate;
	}
	@Override
	public void setDurationEndDate(long durationEndDate) {
		this.durationEndDate = durationEndDate;
	}

	@Override
	public int getDurationCount() {
		return durationCount;
	}
	@Override
	public void setDurationCount(int durationCount) {
		this.durationCount = durationCount;
	}
	
	@Override
	public RecurrenceType getRecurrenceType() {
		return recurrenceType;
	}
	@Override
	public void setRecurrenceType(RecurrenceType recurrencetype) {
		this.recurrenceType = recurrencetype;
	}
	/**
	 * Returns the stored set itself, not a copy, so changes made through the result alter this
	 * scheme's days.
	 */
	@Override
	public EnumSet<WeekDays> getRecurrenceWeekDays() {

		return recurrenceWeekDays;
	}
	@Override
	public void setRecurrenceWeekDays(EnumSet<WeekDays> recurrenceWeekDays) {
		this.recurrenceWeekDays = recurrenceWeekDays;
	}
	@Override
	public Period getRecurrenceDimension() {
		return recurrenceDimension;
	}
	@Override
	public void setRecurrenceDimension(Period recurrenceDimension) {
		this.recurrenceDimension = recurrenceDimension;
	}
	@Override
	public int getRecurrenceInterval() {
		return recurrenceInterval;
	}
	@Override
	public void setRecurrenceInterval(int recurrenceInterval) {
		this.recurrenceInterval = recurrenceInterval;
	}
	@Override
	public int getDailyEventsCount() {
		return dailyEventsCount;
	}
	@Override
	public void setDailyEventsCount(int dailyEventsCount) {
		this.dailyEventsCount = dailyEventsCount;
	}
	@Override
	public int getHourlyEventsPeriod() {
		return hourlyEventsPeriod;
	}
	@Override
	public void setHourlyEventsPeriod(int hourlyEventsPeriod) {
		this.hourlyEventsPeriod = hourlyEventsPeriod;
	}
	@Override
	public DayLightTime getTypeOfdayTime() {
		return typeOfdaytime;
	}
	@Override
	public void setTypeOfdayTime(DayLightTime typeOfTime) {
		this.typeOfdaytime = typeOfTime;
	}
	@Override
	public DependencyType getDependencyType() {
		return dependencyType;
	}
	@Override
	public void setDependencyType(DependencyType dependencyType) {
		this.dependencyType = dependencyType;
	}
	@Override
	public long getSchemeID() {
		return schemeID;
	}
	@Override
	public void setSchemeID(long schemeID) {
		this.schemeID = schemeID;
	}
	@Override
	public boolean isFoodReminder() {
		return foodReminder;
	}
	@Override
	public void setFoodReminder(boolean foodReminder) {
		this.foodReminder = foodReminder;
	}
	@Override
	public long getFoodReminderDelta() {
		return foodReminderDelta;
	}
	@Override
	public void setFoodReminderDelta(long foodReminderDelta) {
		this.foodReminderDelta = foodReminderDelta;
	}
	@Override
	public RepeatType getRepeatType() {
		return repeatType;
	}
	@Override
	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}
	@Override
	public Period getRepeatDimension() {
		return repeatDimension;
	}
	@Override
	public void setRepeatDimension(Period repeatDimension) {
		this.repeatDimension = repeatDimension;
	}
	@Override
	public int getRepeatDimensionInterval() {
		return repeatDimensionInterval;
	}
	@Override
	public void setRepeatDimensionInterval(int repeatDimensionInterval) {
		this.repeatDimensionInterval = repeatDimensionInterval;
	}
	@Override
	public int getRepeatCount() {
		return repeatCount;
	}
	@Override
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	@Override
	public long getRepeatDate() {
		return repeatDate;
	}
	@Override
	public void setRepeatDate(long repeatDate) {
		this.repeatDate = repeatDate;
	}
	public GregorianCalendar getPausemode_startpause() {
		return pausemode_startpause;
	}
	public GregorianCalendar getModifiedDate() {
		return modified_date;
	}
	public void setModifiedDate(GregorianCalendar modifieddate) {
		this.modified_date = modifieddate;
	}
	public GregorianCalendar getLastPillEvent() {
		return lastPillEvent;
	}
	public void setLastPillEvent(GregorianCalendar lastpillevent) {
		this.lastPillEvent = lastpillevent;
	}
	public GregorianCalendar getCurrentActivityBegin() {
		return currentActivityBegin;
	}
	/**
	 * readFromParcel can leave this field null when the parcel held 0, hence the re-creation.
	 * Otherwise the existing calendar is changed in place, so callers holding it from
	 * getCurrentActivityBegin see the new time.
	 */
	public void setCurrentActivityBegin(long currentActivityBegin) {
		if (this.currentActivityBegin==null) this.currentActivityBegin=new GregorianCalendar();
		this.currentActivityBegin.setTimeInMillis(currentActivityBegin);
	}
	
	
	public void setEndOfCourse(GregorianCalendar end) {
		this.dateEndOFCourse=end;
	}
	
	public GregorianCalendar getEndOfCourse() {
		return dateEndOFCourse;
	}
	
	
	/**
	 * Field order here must match readFromParcel exactly, because the parcel carries no field
	 * names; adding or moving a field needs the same change on both sides.
	 */
	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		
		// Writes the shared static day ranges, which the reading side copies into its own statics.
		dest.writeInt(SchemeItemProperties.FullDayStartInMinutes);
		dest.writeInt(SchemeItemProperties.FullDayEndInMinutes);
		dest.writeInt(SchemeItemProperties.DayLightStartInMinutes);
		dest.writeInt(SchemeItemProperties.DayLightEndInMinutes);
				
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(markerColor);
		dest.writeString(markerImage);
		dest.writeString(description);
		dest.writeInt(state.getId());
		
		dest.writeLong(schemestartdate);
		dest.writeInt(durationType.getId());
		dest.writeInt(durationDimension.getId());
		dest.writeLong(durationEndDate);
		dest.writeInt(durationCount);
		dest.writeInt(recurrenceType.getId());
		// The whole weekday set is packed into one int by WeekDays.encode and unpacked by
		// WeekDays.decode.
		dest.writeInt(WeekDays.encode(recurrenceWeekDays));
		dest.writeInt(recurrenceDimension.getId());
		dest.writeInt(recurrenceInterval);
		dest.writeInt(dailyEventsCount);
		dest.writeInt(hourlyEventsPeriod);
		dest.writeInt(typeOfdaytime.getId());
		dest.writeInt(dependencyType.getId());
		dest.writeLong(schemeID);
		// The boolean travels as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(foodReminder ? 1 : 0);
		dest.writeLong(foodReminderDelta);
		dest.writeInt(repeatType.getId());
		dest.writeInt(repeatDimension.getId());
		dest.writeInt(repeatDimensionInterval);
		dest.writeInt(repeatCount);
		dest.writeLong(repeatDate);
		// 0 stands for null in each of these five timestamps, so a calendar set exactly to the
		// epoch would read back as null.
		if (pausemode_startpause!=null)
			dest.writeLong(pausemode_startpause.getTimeInMillis());
		else
			dest.writeLong(0);
		if (modified_date!=null)
			dest.writeLong(modified_date.getTimeInMillis());
		else
			dest.writeLong(0);
		if (lastPillEvent!=null)
			dest.writeLong(lastPillEvent.getTimeInMillis());
		else
			dest.writeLong(0);
		if (currentActivityBegin!=null)
			dest.writeLong(currentActivityBegin.getTimeInMillis());
		else
			dest.writeLong(0);
		
		if (dateEndOFCourse!=null)
			dest.writeLong(dateEndOFCourse.getTimeInMillis());
		else
			dest.writeLong(0);
		
		// Writing has a side effect: a missing settings object is created and kept on this
		// instance.
		if (this.weekTimesSettings==null) this.weekTimesSettings = new WeekTimesSettings(1);
		
		this.weekTimesSettings.writeToParcel(dest, flags);
		
		dest.writeInt(this.rememberHash);
		// The nested collection writes itself here, so its own format sits between rememberHash
		// and the dose fields.
		this.schemeMap.writeToParcel(dest, flags);
		
		dest.writeInt(doseWhole);
		dest.writeInt(doseNumerator);
		dest.writeInt(doseDenominator);
		dest.writeFloat(dosageValue);
		dest.writeString(dosageUnit);
	}
	
	@Override
	public void readFromParcel(android.os.Parcel source) {
		// Every field set in this block is overwritten below. The fresh calendars exist so each
		// non-zero timestamp can be set into its own object, while 0 replaces the calendar with
		// null.
		this.schemestartdate =  System.currentTimeMillis();
		this.repeatDate = System.currentTimeMillis(); 
		this.modified_date = new GregorianCalendar();
		this.pausemode_startpause =  new GregorianCalendar();
		this.lastPillEvent =  new GregorianCalendar();
		this.currentActivityBegin = new GregorianCalendar();
		this.dateEndOFCourse = new GregorianCalendar();

		// Overwrites process-wide statics, so reading any scheme changes the day ranges seen by
		// all others.
		SchemeItemProperties.FullDayStartInMinutes = source.readInt();
		SchemeItemProperties.FullDayEndInMinutes  = source.readInt();
		SchemeItemProperties.DayLightStartInMinutes = source.readInt();
		SchemeItemProperties.DayLightEndInMinutes = source.readInt();
				
		id = source.readLong();
		title = source.readString();
		markerColor = source.readString();
		markerImage = source.readString();
		description= source.readString();
		// Each enum is rebuilt from the int id written by getId(), through the enum's
		// valueOf(int).
		state = SchemeState.valueOf(source.readInt());
		
		schemestartdate = source.readLong();
		durationType = DurationType.valueOf(source.readInt());
		durationDimension = Period.valueOf(source.readInt());
		durationEndDate = source.readLong();
		durationCount = source.readInt();
		recurrenceType = RecurrenceType.valueOf(  source.readInt());
		recurrenceWeekDays = WeekDays.decode(source.readInt());
		recurrenceDimension = Period.valueOf( source.readInt());
		recurrenceInterval = source.readInt();
		dailyEventsCount = source.readInt();
		hourlyEventsPeriod = source.readInt();
		typeOfdaytime = DayLightTime.valueOf(source.readInt());
		dependencyType=DependencyType.valueOf(source.readInt());
		schemeID = source.readLong();
		// Any stored value other than 1 reads as false.
		foodReminder = (source.readInt() == 1);
		foodReminderDelta = source.readLong();
		repeatType = RepeatType.valueOf( source.readInt());
		repeatDimension = Period.valueOf(source.readInt());
		repeatDimensionInterval = source.readInt();
		repeatCount = source.readInt();
		repeatDate = source.readLong();
		long temp = source.readLong();
		
		// A temp of 0 drops the pre-made calendar to null; any other value becomes its time in
		// milliseconds.
		if (temp!=0)
			pausemode_startpause.setTimeInMillis(temp);
		else
			pausemode_startpause =null;
		
		temp = source.readLong();
		if (temp!=0)
			modified_date.setTimeInMillis(temp);
		else
			modified_date=null;
		
		temp = source.readLong();
		if (temp!=0)
			lastPillEvent.setTimeInMillis(temp);
		else
			lastPillEvent=null;
		
		
		temp = source.readLong();
		if (temp!=0)
			currentActivityBegin.setTimeInMillis(temp);
		else
			currentActivityBegin=null;
		
		
		temp = source.readLong();
		if (temp!=0)
			dateEndOFCourse.setTimeInMillis(temp);
		else
			dateEndOFCourse=null;
	
		// Nested objects are read in the same order writeToParcel wrote them: week settings, hash,
		// then activity collection.
		this.weekTimesSettings = new WeekTimesSettings(source);
		this.rememberHash = source.readInt();
		this.schemeMap =  new SchemeItemActivityCollection(source);
		// The collection is linked back to this scheme right after being built; the cast requires
		// this instance to be a SchemeItem.
		this.schemeMap.setSchemeItem((SchemeItem)this);
		
		this.doseWhole = source.readInt();
		this.doseNumerator = source.readInt();
		this.doseDenominator = source.readInt();
		this.dosageValue = source.readFloat();
		this.dosageUnit = source.readString();
		
	}
	
	@Override
	public void turnPauseMode() {
		// если приостанавливаем, значит все строим с нуля потом
		
		com.soldarel.pill.log.Log.d("SchemeItem","turnPauseMode: schemeID:"+title);
		// The state changes in memory before any storage check, so the scheme reads as Paused even
		// when the accessor is null or a call fails.
		this.state = SchemeState.Paused;
		if (this.state == SchemeState.Paused)
	  {
	
	    	// The pause start is recorded as now; turnActiveMode later counts MissedInPause pills
	    	// from this moment.
	    	this.pausemode_startpause = new GregorianCalendar();
	    	try {
			if (SchemeItem.dataStorageAccessor!=null){
		    		// Removes pills from the current time on, persists the scheme with change
		    		// events, then drops the cached copy. The cache is cleared last, so a reload
		    		// sees the stored data.
		    		SchemeItem.dataStorageAccessor.deletePillsFrom(this.id,new GregorianCalendar().getTimeInMillis(),false);
		    		SchemeItem.dataStorageAccessor.updateScheme((SchemeItem)this,true);
		    		SchemeItem.clearCache(this.id);
		    }	
			 
			} catch (RemoteException e) {
				// A RemoteException is only logged; the in-memory state and pause start keep their
				// new values.
				Log.d(this.getClass().getName(),e.getMessage());
				e.printStackTrace();
			}
	    
	  }
	};
	@Override
	public void turnActiveMode() {
		com.soldarel.pill.log.Log.d("SchemeItem","turnActiveMode: schemeID:"+title);
		this.state =SchemeState.Active;
	    if (this.state == SchemeState.Active)
	    {
	    	try {

	    		long countMissedInPauseEvents = 0;
	    		// With no pause start recorded, the count stays 0 and the else branch below clears
	    		// the pause start.
	    		if (SchemeItem.dataStorageAccessor!=null){
		    		if (getPausemode_startpause()!=null)
		    			countMissedInPauseEvents = SchemeItem.dataStorageAccessor.getCountPillTimeByStatusPeriod(
		    					this.id, PillStatus.MissedInPause.getId(), this.getPausemode_startpause().getTimeInMillis(), new GregorianCalendar().getTimeInMillis());

		    		// Only when some pills were missed during the pause do both dates move to the
		    		// current time rounded by CommonSchemeItemHelper to a RoundTimeEventsInMinutes
		    		// slot.
		    		if (countMissedInPauseEvents>0) {
		    			// resume from the current time rounded up to the next slot
		    			GregorianCalendar data = new GregorianCalendar();
		    			CommonSchemeItemHelper.roundTimeOnlyPlus(data, SchemeItem.RoundTimeEventsInMinutes);
					    	this.modified_date = data;
					    	// modified_date and pausemode_startpause now point to the same
					    	// calendar object, so changing one changes the other.
					    	this.pausemode_startpause = data;
				    } else
				    	this.pausemode_startpause = null;
					    	
						    	
			    	
					    	// Whichever branch ran, future pills are deleted from now and the
					    	// scheme is saved with events, so the schedule is rebuilt from this
					    	// point.
					    	SchemeItem.dataStorageAccessor.deletePillsFrom(this.id, new GregorianCalendar().getTimeInMillis(),false);
					        SchemeItem.dataStorageAccessor.updateScheme((SchemeItem)this,true);
					        SchemeItem.clearCache(this.id);
			    }
	    		} catch (RemoteException e) {
	    			Log.d(this.getClass().getName(),e.getMessage());
	    			e.printStackTrace();
	    		}
	    	
	    				
	    }
	};
	@Override
	public void turnCompletedMode() {
		com.soldarel.pill.log.Log.d("SchemeItem","turnCompletedMode");
		// Completed is set in memory first, so it holds even if the accessor is null.
		this.state =SchemeState.Completed;
		try {
			
			if (SchemeItem.dataStorageAccessor!=null){
				com.soldarel.pill.log.Log.d("SchemeItem","turnCompletedMode: schemeID:"+title);
					
				// Only Active and Delayed pills from now on are deleted; pills in other statuses
				// stay stored.
				SchemeItem.dataStorageAccessor.deletePillsFromByStatus(this.id, new GregorianCalendar().getTimeInMillis(), PillStatus.Active.getId(), false);
				SchemeItem.dataStorageAccessor.deletePillsFromByStatus(this.id, new GregorianCalendar().getTimeInMillis(), PillStatus.Delayed.getId(), false);
				
			    // Active pills that remain are then turned into Missed ones before the scheme is
			    // saved.
			    SchemeItem.dataStorageAccessor.convertActivePillsToMissed(this.id,false);
		    			this.getLastPillEvent();

				SchemeItemActivity lastActivity = ((SchemeItem)this).getSchemeMap().getSchemePeriodOrNext(((SchemeItem)this).getTheOrigin().getTimeInMillis());
				
				  if (lastActivity!=null) 
		    			lastActivity.getEndCalendar();
			    		
				  
				// предположим, что дата окончании курса - текущая дата
				  GregorianCalendar endOfCourseDate = new GregorianCalendar();
				  // The course end is set to the moment of completion.
				  this.setEndOfCourse(endOfCourseDate);
	    		
				   // The save passes false, then a Deleted event is fired explicitly for this id
				   // before the cache is cleared.
				   SchemeItem.dataStorageAccessor.updateScheme((SchemeItem)this,false);
				   CommonDataAccessor.fireEvent(EventChangeType.Deleted, this.id);
				   SchemeItem.clearCache(this.id);
					
				
			}
		} catch (RemoteException e) {
			Log.d(this.getClass().getName(),e.getMessage());
			e.printStackTrace();
		}
	};
	@Override
	public void turnDeletedMode() {
		com.soldarel.pill.log.Log.d("SchemeItem","turnDeletedMode: schemeID:"+title);
		// The state changes before the accessor check, as in the other turn*Mode methods.
		this.state =SchemeState.Deleted;
		try {
			if (SchemeItem.dataStorageAccessor!=null){
				   // Unlike the other delete calls in this class, this one passes true as its last
				   // argument.
				   SchemeItem.dataStorageAccessor.deletePillsFrom(this.id, new GregorianCalendar().getTimeInMillis(), true);
			    		
			    		SchemeItem.dataStorageAccessor.convertActivePillsToMissed(this.id,false); 
			    		
			    			this.getLastPillEvent();
				    	// предположим, что дата окончании курса - текущая дата
						  GregorianCalendar endOfCourseDate = new GregorianCalendar();
						  // As in turnCompletedMode, the course end is set to now and the scheme
						  // is saved without events, then a Deleted event is fired and the cache
						  // is cleared.
						  this.setEndOfCourse(endOfCourseDate);
				    		
				    	SchemeItem.dataStorageAccessor.updateScheme((SchemeItem)this,false);
			    		
			    		CommonDataAccessor.fireEvent(EventChangeType.Deleted, this.id);
			    		SchemeItem.clearCache(this.id);
	    			
	    		}
		} catch (RemoteException e) {
			Log.d(this.getClass().getName(),e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void reActivateScheme() {
		// Only logs; it changes neither state nor storage.
		com.soldarel.pill.log.Log.d("SchemeItem","reActivateScheme: schemeID:"+title);
		
	}
	public void UpdateLastPillEventDB() {
		
		try {
				if (SchemeItem.dataStorageAccessor!=null){
					// Persists through modifyScheme rather than updateScheme, deletes no pills and
					// clears no cache.
					SchemeItem.dataStorageAccessor.modifyScheme((SchemeItem)this,false);
				}
		} catch (RemoteException e) {
			Log.d(this.getClass().getName(),e.getMessage());
			e.printStackTrace();
		}
	}
	
	/* Функция обновления данных тура и пилюль в БД
	 */
	@Override
	public void UpdateInToDB(boolean fireEvent) {
	 Log.d(this.getClass().getName(),"UpdateInToDB");
	   try {
		if (SchemeItem.dataStorageAccessor!=null){
			// от начала текущего события тура
			  SchemeItem.dataStorageAccessor.deletePillsFrom(this.id, ((SchemeItem)this).getTheOrigin().getTimeInMillis(),false);
		      SchemeItem.dataStorageAccessor.updateScheme((SchemeItem)this,fireEvent);
		      
		      SchemeItem.clearCache(this.id);
		}
	} catch (RemoteException e) {
		Log.d(this.getClass().getName(),e.getMessage());
		e.printStackTrace();
	}
	}
	@Override
	public void AddInToDB(boolean fireEvent) {
		 try {
				if (SchemeItem.dataStorageAccessor!=null){
			    	// The id returned by storage replaces this.id, and the cache is cleared under
			    	// that new id. With no accessor the id stays as it was.
			    	this.id = SchemeItem.dataStorageAccessor.addScheme((SchemeItem)this,fireEvent);
			    	SchemeItem.clearCache(this.id);
			    }	
			   
			} catch (RemoteException e) {
				Log.d(this.getClass().getName(),e.getMessage());
				e.printStackTrace();
			}
	    
	};

	@Override
	public boolean isSchemeIsFinished(boolean allowUpdateStatus) {
		// Stays false when the accessor is null, when repeating is not Never, when the duration is
		// Always, or when a RemoteException comes before it is set.
		boolean ret = false;
		
		try {
			if (SchemeItem.dataStorageAccessor!=null){
				if (this.getRepeatType()!=RepeatType.Never) {
					ret = false;
				} else {
					// Если повторения бесконечное
					if (this.getDurationType() == DurationType.Always) {
						ret = false;
					} else {
					
							GregorianCalendar origin = ((SchemeItem)this).getTheOrigin();
							SchemeItemActivity activity = ((SchemeItem)this).getSchemeMap().getSchemePeriodOrNext(origin.getTimeInMillis());

							// With no activity at or after the origin, the scheme is finished. An
							// Active scheme is completed here whether or not allowUpdateStatus is
							// set.
							if (activity == null)
							{
								if (this.state == SchemeState.Active) 
									this.turnCompletedMode();
								
								ret = true;
							} else {
								
								// проверим кол-но событий в в текущем периоде
								
									long countPillsAccepted = SchemeItem.dataStorageAccessor.getCountPillTimeByStatusPeriodByOriginalTime(
											this.id, PillStatus.Accepted.getId(), activity.getBegin(),activity.getEnd() );
									
									// The Active count is only logged and does not affect the
									// result.
									long countPillsActive = SchemeItem.dataStorageAccessor.getCountPillTimeByStatusPeriodByOriginalTime(
											this.id, PillStatus.Active.getId(), activity.getBegin(),activity.getEnd() );
	
									// Пропущенные события завершаем
									long countPillsMissed = SchemeItem.dataStorageAccessor.getCountPillTimeByStatusPeriodByOriginalTime(
											this.id, PillStatus.Missed.getId(), activity.getBegin(),activity.getEnd() );
	
										long reservedPillsToScheme =  ((SchemeItem)this).getTotalPills();
										
										com.soldarel.pill.log.Log.d("SchemeItem", "is finished: schemeID:"+title+", activity begin: "+activity.getBeginCalendar().getTime()+", end:"+activity.getEndCalendar().getTime());
										com.soldarel.pill.log.Log.d("SchemeItem", "is finished: schemeID:"+title+", countPillsAccepted:"+countPillsAccepted+", countPillsMissed:"+countPillsMissed+", countPillsActive:"+countPillsActive+", reservedPillsToScheme:"+reservedPillsToScheme);
										// Missed pills count as done. Example: getTotalPills() 8,
										// with 5 accepted and 3 missed, gives 8 <= 8, so finished;
										// with 2 missed it is 7, so not finished.
										countPillsAccepted += countPillsMissed;
										
										if (reservedPillsToScheme <= countPillsAccepted) {
											ret = true;
										}
									
	
								// Only with updates allowed does the state follow the result:
								// Active becomes Completed when finished, and Completed returns to
								// Active through turnActiveMode when not.
								if (allowUpdateStatus)
								{	
									// bring the scheme state in line with the result
									if (ret) {
										if (this.state == SchemeState.Active) 
											this.turnCompletedMode();
										
									} else {
										

										if (this.state == SchemeState.Completed)
										{
											this.turnActiveMode();
									
										}	
										
									}
									
								} else {
									com.soldarel.pill.log.Log.d("SchemeItem", "updates disabled");
								}
							}
				}
			}
			}
		} catch (RemoteException e) {
			Log.d(this.getClass().getName(),e.getMessage());
			e.printStackTrace();
		}

		return ret;
	}
	@Override
	public String getImageResource() {
		// Joins the value SchemeItemImages gives for markerImage, an underscore, and the colour; a
		// null colour is appended as the text "null" by string concatenation.
		return SchemeItemImages.getValueByName(this.markerImage)+"_"+this.markerColor;
	}
	
	/**
	 * Same as the instance method, but takes the image name and colour as arguments, so no scheme
	 * object is needed.
	 */
	public static String getImageResource(String markerImage,String markerColor) {
		return SchemeItemImages.getValueByName(markerImage)+"_"+markerColor;
	}
	@Override
	public int getDoseWhole() {
		return doseWhole;
	}
	@Override
	public void setDoseWhole(int doseWhole) {
		this.doseWhole = doseWhole;
	}
	@Override
	public int getDoseNumerator() {
		return doseNumerator;
	}
	@Override
	public void setDoseNumerator(int doseNumerator) {
		this.doseNumerator = doseNumerator;
	}
	@Override
	public int getDoseDenominator() {
		return doseDenominator;
	}
	@Override
	public void setDoseDenominator(int doseDenominator) {
		this.doseDenominator = doseDenominator;
	}
	@Override
	public float getDosageValue() {
		return dosageValue;
	}
	@Override
	public void setDosageValue(float dosageValue) {
		this.dosageValue = dosageValue;
	}
	@Override
	public String getDosageUnit() {
		return dosageUnit;
	}
	@Override
	public void setDosageUnit(String dosageUnit) {
		this.dosageUnit = dosageUnit;
	}
}
