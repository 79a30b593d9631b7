/*
 * Keeps an in-memory map of scheme rows from the pill_schemes SQLite table, keyed by row id, and
 * writes each add, update, modify and delete through to that table using the connection owned by
 * the shared CommonDataAccessor. Each public write opens the connection, calls a private SQL
 * helper that wraps its statement in a transaction, closes the connection and then may fire a
 * change event. The list and lookup methods read only the map, so loadSchemes must run before they
 * can see stored rows. Per-scheme daily time settings are kept in step through
 * accessorWeekTimesSettings on insert, update, delete and load.
 */
package com.soldarel.pill.model.accessor;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.DependencyType;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.model.WeekTimesSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class AccessorSchemes {
	private static final String TABLE_NAME = "pill_schemes";
	/**
	 * Cache of schemes keyed by table _id. loadSchemes refills it, and add, update, modify and
	 * delete each change it. Deleted schemes stay in it with state Deleted. It is package-visible,
	 * so other classes in this package can read it directly.
	 */
	final HashMap<Long, SchemeItem> loadedShcemes = new HashMap<Long, SchemeItem>();
	private final  CommonDataAccessor accessor;
	
	AccessorSchemes(final CommonDataAccessor accessor)
	{
		this.accessor = accessor;
	}
	
	/**
	 * The map is cleared before the reload, so ids no longer in the table drop out of the cache.
	 * SQLgetAllSchemes returns an empty list rather than null on failure, so a failed load leaves
	 * the cache empty.
	 */
	public void loadSchemes(){
		this.accessor.openSqlLite(false);
		loadedShcemes.clear();
		ArrayList<SchemeItem> loaded = SQLgetAllSchemes();
		if (loaded!=null){
			for (SchemeItem item: loaded){
				loadedShcemes.put(item.id, item);
			}
		}
		this.accessor.closeSqlLite();
	}

	/**
	 * Returns a fresh list, so callers can add to it or remove from it without touching the cache.
	 * The SchemeItem objects themselves are shared. Order follows HashMap iteration, not id order.
	 */
	public ArrayList<SchemeItem> getSchemes() {
		ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		for (SchemeItem item:loadedShcemes.values()){
			res.add(item);
		}
		return res;
	}

	/**
	 * Excludes only the Deleted state, so Active, Paused and any other state are all included.
	 */
	public ArrayList<SchemeItem> getNotRemovedSchemes() {
		ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		for (SchemeItem item:loadedShcemes.values()){
			if (item.state != SchemeState.Deleted)
				res.add(item);
		}
		return res;
	}

	public ArrayList<SchemeItem> getRemovedSchemes() {
		ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		for (SchemeItem item:loadedShcemes.values()){
			if (item.state == SchemeState.Deleted)
				res.add(item);
		}
		return res;
	}
	
	/**
	 * Applies the same test as getNotRemovedSchemes, so both return the same set of schemes.
	 */
	public ArrayList<SchemeItem> getActiveSchemes() {
		ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		for (SchemeItem item:loadedShcemes.values()){
			if (item.state!= SchemeState.Deleted)
				res.add(item);
		}
		return res;
	}
	
	/**
	 * Unlike getActiveSchemes, this keeps only the Active state, so Paused schemes are left out.
	 */
	public ArrayList<SchemeItem> getRunningSchemes() {
		ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		for (SchemeItem item:loadedShcemes.values()){
			if (item.state==SchemeState.Active)
				res.add(item);
		}
		return res;
	}

	public SchemeItem getSchemeById(final long schemeId)
	{
		// Returns null for an id that is not cached, including before loadSchemes has run.
		return (loadedShcemes.containsKey(schemeId)?loadedShcemes.get(schemeId):null);
	}

	/**
	 * SQLaddSchemeItem sets item.id itself and stores the daily events. The item is cached under
	 * whatever id the insert produced, so a failed insert caches it under -1 (the Android insert
	 * error result) or 0 (thrown exception). The Added event fires while the connection is still
	 * open.
	 */
	public long addScheme(SchemeItem item, boolean fireEvent) {
		this.accessor.openSqlLite(true);
		long newId = SQLaddSchemeItem(item);
		item.id = newId;
		loadedShcemes.put(newId, item);
		if (fireEvent){
			CommonDataAccessor.fireEvent(EventChangeType.Added, item);
		}
		this.accessor.closeSqlLite();
		return newId;
	}
	
	/**
	 * The cache is updated before the SQL write, so it holds the new values even if the update
	 * changes no row. Daily events are rebuilt by deleting them and adding them again after the
	 * connection is closed. calculate is called after the Updated event is fired.
	 */
	public void updateScheme(SchemeItem item, boolean fireEvent) {
		Log.d(getClass().getName(), "updateScheme:"+item.getDescriptionObject());
		loadedShcemes.put(item.id, item);
		this.accessor.openSqlLite(true);
		SQLupdateSchemeItem(item);
		this.accessor.closeSqlLite();
		this.accessor.accessorWeekTimesSettings.deleteDailyEvents(item.id);
		this.accessor.accessorWeekTimesSettings.addDailyEvents(item,item.id);
		if (fireEvent){
			CommonDataAccessor.fireEvent(EventChangeType.Updated, item);
		}
        item.calculate();
	}
	
	/**
	 * Writes the same columns as updateScheme but leaves the daily events alone. It fires
	 * ClearCache instead of Updated, and calls calculate only when fireEvent is true.
	 */
	public void modifyScheme(SchemeItem item, boolean fireEvent) {
		Log.d(getClass().getName(), "modifyScheme:"+item.getDescriptionObject());
		loadedShcemes.put(item.id, item);
		this.accessor.openSqlLite(true);
		SQLmodifySchemeItem(item);
		this.accessor.closeSqlLite();
		if (fireEvent)
        {
			CommonDataAccessor.fireEvent(EventChangeType.ClearCache, item);
            item.calculate();
        }
	}
	
	/**
	 * Returns the newest pill time across running or paused schemes, or 0 when no event qualifies.
	 */
	public long getMaxLastPillEventTime(){
		this.accessor.openSqlLite(true);
		long res = SQLgetMaxLastPillEventTime();
		this.accessor.closeSqlLite();
		return res;
	}
	
	/**
	 * Returns the stored currentActivityBegin in milliseconds. It returns 0 both for a missing row
	 * and for an unset value, because null dates are saved as 0.
	 */
	public long getCurrentActivity(long schemeId) {
		this.accessor.openSqlLite(true);
		long res = SQLgetCurrentActivity(schemeId);
		this.accessor.closeSqlLite();
		return res;
	}
	
	/**
	 * Returns the stored lastPillEvent in milliseconds. As with getCurrentActivity, 0 means either
	 * no row or no value.
	 */
	public long getLastPillEventTime(long schemeId){
		this.accessor.openSqlLite(true);
		long res = SQLgetLastPillEventTime(schemeId);
		this.accessor.closeSqlLite();
		return res;
	}
	
	/**
	 * The scheme must be in the cache; otherwise scheme is null and setting its state throws. The
	 * table row is removed, but the cached item is kept and marked Deleted. Pill events from now
	 * on are deleted and active ones become missed, all before the connection is closed and before
	 * the Deleted event fires.
	 */
	public void deleteScheme(final long schemeId, final boolean fireEvent) {
		this.accessor.openSqlLite(true);
		SchemeItem scheme = loadedShcemes.get(schemeId);
		// Besides the row, this also removes the scheme's daily events through
		// accessorWeekTimesSettings.
		SQLremoveSchemeItem(schemeId);
		scheme.state = SchemeState.Deleted;
		loadedShcemes.put(schemeId, scheme);
		this.accessor.accessorPillEvents.deletePillsFrom(schemeId,new GregorianCalendar(), fireEvent);
		this.accessor.accessorPillEvents.convertActivePillsToMissed(schemeId,fireEvent);
		this.accessor.closeSqlLite();

		if (fireEvent) CommonDataAccessor.fireEvent(EventChangeType.Deleted, scheme);
		
		
	}	
	
	/**
	 * Maps every column from the item for both insert and update. Calendar fields are stored as
	 * epoch milliseconds, with 0 when null. SQLprocessCursor turns 0 back into null, so a null
	 * lastPillEvent is saved as 0 and loads as null again.
	 */
	private ContentValues makeSchemeItemClass(SchemeItem item){
		ContentValues cv = new ContentValues();
		cv.put("title", item.title);
		cv.put("state", item.state.getId());
		cv.put("description", item.description);
		cv.put("startdate", item.getStartdate());
		cv.put("markercolor", item.markerColor);
		cv.put("markerimage", item.markerImage);
		cv.put("durationType",item.getDurationType().getId());
		cv.put("durationDimension",item.getDurationDimension().getId());
		cv.put("durationEndDate", item.getDurationEndDate());
		cv.put("durationCount", item.getDurationCount());
		
		cv.put("recurrenceType", item.getRecurrenceType().getId());
		// The weekday set is packed into one int column here and unpacked with WeekDays.decode
		// when rows are read.
		cv.put("recurrenceWeekDays", WeekDays.encode(item.getRecurrenceWeekDays()));
		cv.put("recurrenceDimension", item.getRecurrenceDimension().getId());
		cv.put("recurrenceInterval", item.getRecurrenceInterval());
		cv.put("hourlyEventsPeriod", item.getHourlyEventsPeriod());
		cv.put("dailyEventsCount", item.getDailyEventsCount());
		cv.put("typeOfdayTime", item.getTypeOfdayTime().getId());
		cv.put("dependencyType", item.getDependencyType().getId());
		cv.put("schemeID", item.getSchemeID());
		// The boolean is stored as an integer, and the load treats any nonzero value as true.
		cv.put("foodReminder", item.isFoodReminder());
		cv.put("foodReminderDelta", item.getFoodReminderDelta());

		cv.put("repeatType",item.getRepeatType().getId());
		cv.put("repeatDimension",item.getRepeatDimension().getId());
		cv.put("repeatDimensionInterval",item.getRepeatDimensionInterval());
		cv.put("repeatCount",item.getRepeatCount());
		cv.put("doseWhole",item.getDoseWhole());
		cv.put("doseNumerator",item.getDoseNumerator());
		cv.put("doseDenominator",item.getDoseDenominator());
		cv.put("dosageValue",item.getDosageValue());
		cv.put("dosageUnit",item.getDosageUnit());
		cv.put("repeatDate",item.getRepeatDate());
		if (item.getPausemode_startpause()!=null)
			cv.put("pausemode_startpause",item.getPausemode_startpause().getTimeInMillis());
		else
			cv.put("pausemode_startpause",0);
		if (item.getModifiedDate()!=null)
			cv.put("modified_date",item.getModifiedDate().getTimeInMillis());
		else
			cv.put("modified_date",0);
		if (item.getLastPillEvent()!=null) {
			cv.put("lastPillEvent",item.getLastPillEvent().getTimeInMillis());
            Log.d("makeSchemeItemClass","save LastPillEvent = "+item.getLastPillEvent().getTime());
        }
		else
			cv.put("lastPillEvent", 0);
		if (item.getCurrentActivityBegin()!=null){
			cv.put("currentActivityBegin", item.getCurrentActivityBegin().getTimeInMillis());
            Log.d("makeSchemeItemClass","save currentActivityBegin = "+item.getCurrentActivityBegin().getTime());
        }
		else
			cv.put("currentActivityBegin", 0);
		if (item.getEndOfCourse()!=null)
			cv.put("endDate",item.getEndOfCourse().getTimeInMillis());
		else
			cv.put("endDate",0);
			
		return cv;
	}
	
	
	/**
	 * Only the insert is inside the transaction. addDailyEvents runs afterwards with rowID even
	 * when the insert failed, in which case rowID is 0 after an exception or -1 from insert's
	 * error result.
	 */
	private long SQLaddSchemeItem(final SchemeItem item) {
		long rowID = 0;
		this.accessor.dbSQL.db.beginTransaction();
		try {
			rowID = this.accessor.dbSQL.db.insert(TABLE_NAME, null, makeSchemeItemClass(item));
			Log.d(getClass().getCanonicalName(), "SQLaddSchemeItem");
			item.id = rowID;
			// Without this call, endTransaction rolls the insert back.
			this.accessor.dbSQL.db.setTransactionSuccessful();
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally 
		{
			this.accessor.dbSQL.db.endTransaction();
		}
		this.accessor.accessorWeekTimesSettings.addDailyEvents(item,rowID);
		return rowID;
	}
	
	/**
	 * Matches the row by _id and returns the number of rows changed. That count is 0 when no row
	 * has that id or when the update throws, because the exception is caught here.
	 */
	private int SQLupdateSchemeItem(SchemeItem item){
		Log.d(getClass().getCanonicalName(), "SQLupdateSchemeItem id"+item.id);
		int rowsCount = 0;
		this.accessor.dbSQL.db.beginTransaction();
		try {
			Log.d(getClass().getCanonicalName(), "SQLupdateSchemeItem item"+item.getDescriptionObject());
			rowsCount = this.accessor.dbSQL.db.update(TABLE_NAME, this.makeSchemeItemClass(item), "_id = ?", new String[] {""+item.id});
			this.accessor.dbSQL.db.setTransactionSuccessful();
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally 
		{
			this.accessor.dbSQL.db.endTransaction();
		}
		Log.d(getClass().getCanonicalName(), "SQLupdateSchemeItem id="+item.id+"count = "+rowsCount);
		return rowsCount;
	}


	
	
	/**
	 * Performs the same write as SQLupdateSchemeItem but without the logging. Callers rely on it
	 * to change only the pill_schemes row.
	 */
	private int SQLmodifySchemeItem(SchemeItem item){
		int rowsCount = 0;
		this.accessor.dbSQL.db.beginTransaction();
		try {
			rowsCount = this.accessor.dbSQL.db.update(TABLE_NAME, this.makeSchemeItemClass(item), "_id = ?", new String[] {""+item.id});
			this.accessor.dbSQL.db.setTransactionSuccessful();
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally 
		{
			this.accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}

	/**
	 * deleteDailyEvents runs after the transaction ends, whether or not the delete succeeded.
	 */
	private int SQLremoveSchemeItem(long deleteId) {
		int rowsCount = 0;
		this.accessor.dbSQL.db.beginTransaction();
		try {
			rowsCount = this.accessor.dbSQL.db.delete(TABLE_NAME, "_id = ?", new String[] {""+deleteId});
			this.accessor.dbSQL.db.setTransactionSuccessful();
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally 
		{
			this.accessor.dbSQL.db.endTransaction();
		}
		this.accessor.accessorWeekTimesSettings.deleteDailyEvents(deleteId);
		return rowsCount;
	}	
	
	/**
	 * Joins events to their schemes and keeps only events of Active or Paused schemes at or before
	 * now, newest first, limited to one row. For example, with events at 09:00 and 21:00 and the
	 * time now 12:00, the result is the 09:00 time.
	 */
	private long SQLgetMaxLastPillEventTime(){

		long res = 0;
		  Cursor c = this.accessor.dbSQL.db.rawQuery("select pill_events.newPillTime as last from pill_events "+
				  " INNER JOIN pill_schemes ON (pill_schemes._id = pill_events.schemeID) "+
				  " where pill_schemes.state IN (?,?) and pill_events.newPillTime <= ? ORDER BY pill_events.newPillTime DESC LIMIT 1"
				  , new String[]{""+SchemeState.Active.getId(),""+SchemeState.Paused.getId(),""+(new GregorianCalendar()).getTimeInMillis()});
		  // moveToFirst is false for an empty result, so res stays 0.
		  if (c.moveToFirst()) {
			  res = c.getLong(c.getColumnIndex("last"));
		  }
		  c.close();
		  return res;
	}
	
	private long SQLgetCurrentActivity(long schemeID){

		long res = 0;
		  Cursor c = this.accessor.dbSQL.db.rawQuery("select currentActivityBegin from pill_schemes where _id = ?"
				  , new String[]{""+schemeID});
		  if (c.moveToFirst()) {
			  res = c.getLong(c.getColumnIndex("currentActivityBegin"));
		  }
		  c.close();
		  return res;
	}
	
	private long SQLgetLastPillEventTime(long schemeID){

		long res = 0;
		  Cursor c = this.accessor.dbSQL.db.rawQuery("select lastPillEvent from pill_schemes where _id = ?"
				  , new String[]{""+schemeID});
		  if (c.moveToFirst()) {
			  res = c.getLong(c.getColumnIndex("lastPillEvent"));
		  }
		  c.close();
		  return res;
	}
	
	/**
	 * Builds one SchemeItem per row, looking up each column by name. Enum columns hold the ids
	 * written by makeSchemeItemClass and are turned back into enums through each type's
	 * valueOf(int).
	 */
	private ArrayList<SchemeItem> SQLprocessCursor(Cursor c) {
		ArrayList<SchemeItem> result = new ArrayList<SchemeItem>();
		if (c.moveToFirst()) {
			  do {
				  int id=c.getInt(c.getColumnIndex("_id"));
				  String title = c.getString(c.getColumnIndex("title"));
				  String markerColor = c.getString(c.getColumnIndex("markercolor"));
				  String markerImage = c.getString(c.getColumnIndex("markerimage"));
				  String description = c.getString(c.getColumnIndex("description"));
				  SchemeState state = SchemeState.valueOf(c.getInt(c.getColumnIndex("state")));
				  
				  long startdate = c.getLong(c.getColumnIndex("startdate"));
				  DurationType  durationType = DurationType.valueOf(c.getInt(c.getColumnIndex("durationType")));
				  Period durationDimension = Period.valueOf(c.getInt(c.getColumnIndex("durationDimension")));
				  long durationEndDate = c.getLong(c.getColumnIndex("durationEndDate"));
				  int durationCount = c.getInt(c.getColumnIndex("durationCount"));
				  RecurrenceType recurrenceType = RecurrenceType.valueOf(c.getInt(c.getColumnIndex("recurrenceType")));
				  EnumSet<WeekDays> recurrenceWeekDays = WeekDays.decode(c.getInt(c.getColumnIndex("recurrenceWeekDays")));				  
				  
				  Period recurrenceDimension = Period.valueOf(c.getInt(c.getColumnIndex("recurrenceDimension")));
				  int recurrenceInterval = c.getInt(c.getColumnIndex("recurrenceInterval"));
				  int hourlyEventsPeriod = c.getInt(c.getColumnIndex("hourlyEventsPeriod"));
				  int dailyEventsCount = c.getInt(c.getColumnIndex("dailyEventsCount"));
				  DayLightTime typeOfdaytime = DayLightTime.valueOf(c.getInt(c.getColumnIndex("typeOfdayTime")));
				  DependencyType dependencyType = DependencyType.valueOf(c.getInt(c.getColumnIndex("dependencyType")));
				  int schemeID = c.getInt(c.getColumnIndex("schemeID"));
				  boolean foodReminder = false;
				  if (c.getInt(c.getColumnIndex("foodReminder"))!=0) foodReminder=true;
				  // Read with getInt and widened to long, although the value was written from a
				  // long getter.
				  long foodReminderDelta = c.getInt(c.getColumnIndex("foodReminderDelta"));

				  
				  RepeatType repeatType = RepeatType.valueOf(c.getInt(c.getColumnIndex("repeatType")));
				  Period repeatDimension = Period.valueOf(c.getInt(c.getColumnIndex("repeatDimension")));
				  int repeatDimensionInterval = c.getInt(c.getColumnIndex("repeatDimensionInterval"));
				  int repeatCount = c.getInt(c.getColumnIndex("repeatCount"));
				  long repeatDate = c.getLong(c.getColumnIndex("repeatDate"));
				  int doseWhole = c.getInt(c.getColumnIndex("doseWhole"));
				  int doseNumerator = c.getInt(c.getColumnIndex("doseNumerator"));
				  int doseDenominator = c.getInt(c.getColumnIndex("doseDenominator"));
				  float dosageValue = c.getFloat(c.getColumnIndex("dosageValue"));
				  String dosageUnit = c.getString(c.getColumnIndex("dosageUnit"));
				  
				  
				  // a stored value of 0 means the date is not set
				  GregorianCalendar modified_date = new GregorianCalendar();
				  // Each calendar is created with the current time and then either set from the
				  // stored milliseconds or replaced by null.
				  GregorianCalendar pausemode_startpause = new GregorianCalendar();
				  GregorianCalendar lastPillEvent = new GregorianCalendar();
				  GregorianCalendar currentActivityBegin = new GregorianCalendar();
                  GregorianCalendar endDate = new GregorianCalendar();
				  
				  long tmp = c.getLong(c.getColumnIndex("modified_date"));
				  if (tmp!=0)
					  modified_date.setTimeInMillis(tmp);
				  else
					  modified_date = null;
				  
				  tmp = c.getLong(c.getColumnIndex("pausemode_startpause"));
				  if (tmp!=0)
					  pausemode_startpause.setTimeInMillis(tmp);
				  else
					  pausemode_startpause = null;

				  tmp = c.getLong(c.getColumnIndex("lastPillEvent"));
				  if (tmp!=0)
					  lastPillEvent.setTimeInMillis(tmp);
				  else
					  lastPillEvent = null;
				  				  
				  tmp = c.getLong(c.getColumnIndex("currentActivityBegin"));
				  if (tmp!=0)
					  currentActivityBegin.setTimeInMillis(tmp);
				  else
					  currentActivityBegin = null;
				  
				  tmp = c.getLong(c.getColumnIndex("endDate"));
				  if (tmp!=0)
					  endDate.setTimeInMillis(tmp);
				  	else
					  endDate = null;
				  
				  SchemeItem si = new SchemeItem(id,title,markerColor,markerImage,description, 
						  state, startdate, durationType, durationDimension,durationEndDate, durationCount, 
						  recurrenceType, recurrenceWeekDays, recurrenceDimension, recurrenceInterval, hourlyEventsPeriod,dailyEventsCount,typeOfdaytime,dependencyType, 
						  schemeID,foodReminder,foodReminderDelta,repeatType,repeatDimension,repeatDimensionInterval,repeatCount,repeatDate,pausemode_startpause,
						  modified_date,
						  currentActivityBegin, 
						  lastPillEvent,
                          endDate,
                          doseWhole,doseNumerator,doseDenominator,dosageValue,dosageUnit);
				  // The loaded settings replace the item's weekTimesSettings only when at least
				  // one entry comes back. Otherwise the value set by the constructor stays.
				  WeekTimesSettings events = this.accessor.accessorWeekTimesSettings.getDailyEvents(id, dailyEventsCount);
				  	if (events.size()>0) si.weekTimesSettings = events;
				  
				  result.add(si);
                  // calculate runs only after the item's week time settings have been attached.
                  si.calculate();
			  } while (c.moveToNext());
	 }		  
	 c.close();
	 return result;
	
	}
	
	
	  /**
	   * Queries every column of every row. On an exception, res is still the empty list created
	   * above, so callers get no schemes rather than a partial list.
	   */
	  private ArrayList<SchemeItem> SQLgetAllSchemes() {
		  ArrayList<SchemeItem> res = new ArrayList<SchemeItem>();
		  this.accessor.dbSQL.db.beginTransaction();
		  try {
	  			Cursor c = accessor.dbSQL.db.query(TABLE_NAME, null, null, null, null, null, null);
	  			
	  			res = SQLprocessCursor(c);
	  			this.accessor.dbSQL.db.setTransactionSuccessful();
		  }
		  
		  catch (Exception e) 
		  {
			  e.printStackTrace();
			  Log.e(getClass().getName(), e.getMessage());
		  }
		  finally
		  {
			  
			  this.accessor.dbSQL.db.endTransaction();
		  }
		 return res;
	}	
	     
}
