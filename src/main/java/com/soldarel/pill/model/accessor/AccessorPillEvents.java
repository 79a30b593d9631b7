/*
 * Reads and writes rows of the pill_events table, where each row is one scheduled dose with its
 * original time (pillTime), shifted time (newPillTime), status id, index and dose fraction. Most
 * public methods follow the same shape: open the shared connection through the CommonDataAccessor
 * (writable or read-only), run one private SQL helper against accessor.dbSQL.db, close the
 * connection, and for some writes then fire a change notification carrying either a scheme id or 0
 * for a full Refresh. The private helpers never open or close the connection themselves, so they
 * may only run between openSqlLite and closeSqlLite. Every write runs in its own transaction and
 * logs and swallows exceptions, returning a default value instead.
 */
package com.soldarel.pill.model.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.alarm.DoseItem;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Accessor for pill events
 */

public class AccessorPillEvents {

	/**
	 * Shared owner of the database handle (dbSQL.db), the open/close calls, the static event
	 * dispatch and the in-memory scheme map that getNextAlarm reads.
	 */
	private final CommonDataAccessor accessor;

	/**
	 * Package-private, so only code in this package can create the accessor; all database work
	 * goes through the accessor passed here.
	 */
	AccessorPillEvents(CommonDataAccessor accessor){
		this.accessor = accessor;
	}

	/**
	 * Inserts one event and, when fireEvent is set, notifies listeners with UpdatePill for the
	 * item's scheme. The notification fires only after the connection is closed. Returns the new
	 * row id, or -1 when the insert was ignored or failed.
	 */
	public long addPillEventInfo(PillEventItem item, boolean fireEvent) {
		accessor.openSqlLite(true);
		long rowId = SQLaddPillEventInfo(item);
		accessor.closeSqlLite();
		if(fireEvent)
			CommonDataAccessor.fireEvent(EventChangeType.UpdatePill, item.schemeID);
		return rowId;
	}

	/**
	 * Batch insert in which only items with eventID 0 are written. When fireEvent is set, a
	 * Refresh with scheme id 0 is fired instead of a per-scheme UpdatePill, because the batch may
	 * span several schemes.
	 */
	public long addPillEvents(PillEventCollection items, boolean fireEvent) {
		accessor.openSqlLite(true);
		long insertedCount = SQLaddPillEventsInfo(items);
		accessor.closeSqlLite();
		if(fireEvent)
			CommonDataAccessor.fireEvent(EventChangeType.Refresh, 0L);
		return insertedCount;
	}

	/**
	 * Fills the passed item from the stored row that matches its schemeID and original eventDate,
	 * and returns that same object. If no row matches, the item comes back unchanged, with its
	 * eventID as it was.
	 */
	public PillEventItem getPillEventInfo(PillEventItem item) {
		accessor.openSqlLite(false);
		item = SQLgetPillEventInfo(item);
		accessor.closeSqlLite();
		return item;
	}

	/**
	 * Writes through insert-or-replace: an item with a known eventID overwrites its row, and an
	 * item with eventID 0 becomes a new row. Returns the row id narrowed to int, or 0 when the
	 * write failed.
	 */
	public int updatePillEventInfo(PillEventItem item, boolean fireEvent) {
		accessor.openSqlLite(true);
		int rowId = SQLupdatePillEventInfo(item);
		accessor.closeSqlLite();
		if(fireEvent)
			CommonDataAccessor.fireEvent(EventChangeType.UpdatePill, item.schemeID);
		return rowId;
	}


	/**
	 * Events of every scheme that are still Delayed or Active and whose shifted time is at or
	 * before toDate; these are the ones treated as missed.
	 */
	public ArrayList<PillEventItem> getMissedPillEvents(GregorianCalendar toDate) {
		accessor.openSqlLite(false);
		ArrayList<PillEventItem> list = SQLgetMissedPillEvents(toDate);
		accessor.closeSqlLite();
		return list;
	}

	/**
	 * Same missed-event rule as getMissedPillEvents, limited to one scheme.
	 */
	public ArrayList<PillEventItem> getMissedPillEventsByScheme(long schemeID,  GregorianCalendar toDate) {
		accessor.openSqlLite(false);
		ArrayList<PillEventItem> list = SQLgetMissedPillEventsByScheme(schemeID, toDate);
		accessor.closeSqlLite();
		return list;
	}

	/**
	 * Counts the rows that getMissedPillEvents would return, without loading them.
	 */
	public long getMissedPillCount(GregorianCalendar toDate)
	{
		accessor.openSqlLite(false);
		long tmp = SQLgetMissedPillCount(toDate);
		accessor.closeSqlLite();
		return tmp;
	}


	/**
	 * Earliest shifted time among the scheme's Active or Delayed events. When there are none, the
	 * helper yields 0 and the calendar keeps its construction value, which is the current time.
	 */
	public GregorianCalendar getMissedPillDateStart(long schemeID, GregorianCalendar toDate)
	{
		GregorianCalendar res;
		accessor.openSqlLite(false);
		long startTime = SQLgetMissedPillStartDate(schemeID);
		accessor.closeSqlLite();
		res = new GregorianCalendar();
		// 0 is the helper's marker for no matching row, so it must not be applied as an epoch
		// time.
		if (startTime != 0) {
		res.setTimeInMillis(startTime);
		}
		return res;
	}

	/**
	 * With a null fromDate, every event of the scheme is deleted. Otherwise only events whose
	 * shifted time is strictly after fromDate are removed. Returns the number of deleted rows, or
	 * 0 on failure.
	 */
	public int deletePillsFrom(long schemeID, GregorianCalendar fromDate, boolean fireEvent)
	{
		int rowsCount;
		accessor.openSqlLite(true);
		if (fromDate == null)
			rowsCount = SQLdeletePillEventInfo(schemeID);
		else
			rowsCount = SQLdeletePillEventInfo(schemeID, fromDate);
		accessor.closeSqlLite();
		return rowsCount;
	}

	/**
	 * Deletes the scheme's events of one status whose shifted time is strictly after fromDate.
	 * fromDate is dereferenced inside the helper, so unlike deletePillsFrom it has no null branch.
	 */
	public void deletePillsFromByStatus(long schemeID, GregorianCalendar fromDate, PillStatus status, boolean fireEvent)
	{
		accessor.openSqlLite(true);
		SQLdeletePillEventInfoByStatus(schemeID, fromDate, status);
		accessor.closeSqlLite();
	}

	/**
	 * Deletes events whose shifted time lies inside the inclusive range. A null fromDate is
	 * replaced by new GregorianCalendar(1970,1,1); because months are zero-based, that is 1
	 * February 1970 local time, so the range reaches back to that date.
	 */
	public int deletePillsPeriod(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate, boolean fireEvent)
	{
		int rowsCount;
		accessor.openSqlLite(true);
		if (fromDate == null)
			rowsCount = SQLdeletePillEventInfo(schemeID, new GregorianCalendar(1970,1,1), toDate);
		else
			rowsCount = SQLdeletePillEventInfo(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return rowsCount;
	}

	/**
	 * Deletes the scheme's events whose indexPill equals eventNo and whose shifted time is at or
	 * after fromDate. A null fromDate uses the same 1970 lower bound as deletePillsPeriod.
	 */
	public int deletePillsbyEventNo(long schemeID, GregorianCalendar fromDate, int eventNo)
	{
		int rowsCount;
		accessor.openSqlLite(true);
		if (fromDate == null)
			rowsCount = SQLdeletePillEventInfoByEventNo(schemeID, eventNo, new GregorianCalendar(1970,1,1));
		else
			rowsCount = SQLdeletePillEventInfoByEventNo(schemeID, eventNo, fromDate);
		accessor.closeSqlLite();
		return rowsCount;
	}

	/**
	 * Like deletePillsPeriod, but the helper only removes rows whose status id is at most 1.
	 */
	public int deleteActivePillsPeriod(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate, boolean fireEvent)
	{
		int rowsCount;
		accessor.openSqlLite(true);
		if (fromDate == null)
			rowsCount = SQLdeleteActivePillEventInfo(schemeID, new GregorianCalendar(1970,1,1), toDate);
		else
			rowsCount = SQLdeleteActivePillEventInfo(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return rowsCount;
	}

	/**
	 * Marks every Active or Delayed event of the scheme as Missed, whatever its time, then fires a
	 * Refresh if requested.
	 */
	public void convertActivePillsToMissed(long schemeID, boolean fireEvent)
	{
		accessor.openSqlLite(true);
		SQLconvertActivePillsToMissed(schemeID);
		accessor.closeSqlLite();
		if(fireEvent)
			CommonDataAccessor.fireEvent(EventChangeType.Refresh, 0L);
	}


	/**
	 * Existence is checked by scheme id and original time (pillTime), not by row id, so an item
	 * that was never inserted can be tested before addPillEventInfo.
	 */
	public boolean isPillEventExists(PillEventItem eventItem)
	{
		int rows;
		accessor.openSqlLite(false);
		rows = SQLgetPillEventsCount(eventItem);
		accessor.closeSqlLite();
		return rows > 0;
	}

	/**
	 * Returns null when no row has that id.
	 */
	public PillEventItem getPillEventByID(long eventID)
	{
		accessor.openSqlLite(false);
		PillEventItem res;
		res = SQLgetPillEventsById(eventID);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Collects the eventIDs into one comma-separated list and sets all of those rows to the raw
	 * status id in a single statement. For example, events 12, 15 and 20 give "12, 15, 20".
	 */
	public void updatePills(PillEventCollection collection, int status,boolean fireEvent)
	{
		String listIdString = "";
		for (PillEventItem s : collection)
		{
			// Adds the separator only between ids, so the list has no leading or trailing comma.
			if (listIdString.length() > 0)
				listIdString += ", ";
			listIdString += s.eventID;
		}
		accessor.openSqlLite(true);
		Log.i("updatePills", listIdString);
		SQLupdatePills(listIdString, status);
		accessor.closeSqlLite();
		if (fireEvent)
			CommonDataAccessor.fireEvent(EventChangeType.Refresh, 0L);
	}

	/**
	 * Counts events of one status whose shifted time falls within the inclusive millisecond range.
	 * Scheme id 0 returns 0, and -1 counts across all schemes.
	 */
	public long getCountPillTimeByStatusPeriod(long schemeID, PillStatus status, long fromDate, long toDate)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetCountPillTimeByStatusPeriod(schemeID, status.getId(), fromDate, toDate);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Same count, but filtered on the original pillTime instead of newPillTime. A dose that was
	 * moved into or out of the range is therefore counted where it was first scheduled.
	 */
	public long getCountPillTimeByStatusPeriodByOriginalTime(long schemeID, PillStatus status, long fromDate, long toDate)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetCountPillTimeByStatusPeriodByOriginalTime(schemeID, status.getId(), fromDate, toDate);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Latest shifted time for the scheme, or 0 when it has no events, because MAX over no rows is
	 * NULL and is read as 0.
	 */
	public long getLastPills(long schemeID)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetLastPill(schemeID);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Latest shifted time among the scheme's events with that status, or 0 when none match.
	 */
	public long getLastPillsByStatus(long schemeID, PillStatus status)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetLastPillByStatus(schemeID, status.getId());
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * All events of the scheme with the given status. The query has no ORDER BY, so callers must
	 * not rely on the order.
	 */
	public PillEventCollection getPillsByStatus(long schemeID, PillStatus status)
	{
		PillEventCollection res;
		accessor.openSqlLite(false);
		res = SQLgetPillsByStatus(schemeID, status.getId());
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Sum of the dose fractions of the scheme's events with the given raw status id; the helper
	 * holds the arithmetic.
	 */
	public DoseItem getDosePillEvents(long schemeID, int status)
	{
		DoseItem res;
		accessor.openSqlLite(false);
		res = SQLgetDosePillEvents(schemeID, status);
		accessor.closeSqlLite();
		return res;
	}


	/**
	 * Same range query as getAllPillEventsByPeriod for a single scheme, but the scheme id arrives
	 * as a String. Both dates must be non-null because they are logged before any other step.
	 */
	public PillEventCollection getAllPillEventsByPeriodWithNot(String schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		Log.i("AlarmService", "getAllPillEventsByPeriodWithNot: " + fromDate.getTime() + ", " + toDate.getTime());
		accessor.openSqlLite(false);
		PillEventCollection result = SQLgetAllPillEventsByPeriodWithNot(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return result;
	}

	/**
	 * Events whose shifted time lies in the inclusive range. Scheme id 0 gives an empty
	 * collection. Both dates are dereferenced for logging, so neither may be null.
	 */
	public PillEventCollection getAllPillEventsByPeriod(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		Log.i("AlarmService", "getAllPillEventsByPeriod: " + fromDate.getTime() + ", " + toDate.getTime());
		accessor.openSqlLite(false);
		PillEventCollection result = SQLgetAllPillEventsByPeriod(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return result;
	}

	/**
	 * Unlike getAllPillEventsByPeriod, an event is included if either its original or its shifted
	 * time is inside the range, so a dose moved out of the period still appears.
	 */
	public PillEventCollection getAllPillEventsByPeriodByOriginalTime (long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		accessor.openSqlLite(false);
		PillEventCollection result = SQLgetAllPillEventsByPeriodByOriginalTime(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return result;
	}

	// finds the next alarm of the scheme that is not earlier than the given date
	public PillEventItem getNextAlarm(long schemeID, Calendar date)
	{
		// Works on a copy, so the caller's calendar stays unchanged while the search position
		// advances.
		GregorianCalendar dateTmp = (GregorianCalendar) date.clone();
		accessor.openSqlLite(false);
		PillEventItem nextEvent = null;
		// The search uses only the in-memory loaded schemes, not the table. A scheme missing from
		// that map yields the -1 placeholder, and the connection is still opened and closed around
		// the call.
		if (accessor.accessorSchemes.loadedShcemes.containsKey(schemeID))
		{
			SchemeItem scheme = accessor.accessorSchemes.loadedShcemes.get(schemeID);
			// Each pass asks the scheme for the next event from dateTmp, then moves dateTmp 1 ms
			// past that event's original time so the same event is not returned again. The loop
			// ends at the first event whose shifted time is at or after the requested date, or
			// when the scheme returns null. Example: for a request at 10:00, an event at 08:00
			// shifted to 09:00 fails the check because 09:00 < 10:00, so dateTmp becomes
			// 08:00:00.001 and the scheme is asked again.
			do
			{
				Log.i("CommonAlarmServiceHelper", " getNextAlarm1 ID=" + schemeID + ", from time " + date.getTimeInMillis()+ " !! " + date.getTime());
				nextEvent = scheme.getNextPillEvent(dateTmp);
				if (nextEvent == null)
					break;
				dateTmp.setTimeInMillis(nextEvent.eventDate);
				dateTmp.add(Calendar.MILLISECOND, 1 );
			}
			while (nextEvent.newEventDate < date.getTimeInMillis());
		}
		accessor.closeSqlLite();
		// Callers receive a non-null placeholder with eventID -1 instead of null when nothing was
		// found.
		if (nextEvent == null)
		{
			nextEvent = new PillEventItem();
			nextEvent.eventID = -1;
		}
		return nextEvent;
	}


	/**
	 * Count of all stored events of the scheme, of any status.
	 */
	public long getCountPills(long schemeID)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetCountPill(schemeID);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Counts the scheme's events whose shifted time is in the inclusive range, leaving out
	 * MissedInPause events.
	 */
	public long getCountPillsByDate(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		long res;
		accessor.openSqlLite(false);
		res = SQLgetCountPillByDate(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Earliest Delayed event of the scheme by shifted time within the inclusive millisecond range,
	 * or null if none exists.
	 */
	public PillEventItem getDelayedPill(long schemeID, long fromDate, long toDate)
	{
		PillEventItem res;
		accessor.openSqlLite(false);
		res = SQLgetDelayedPill(schemeID, fromDate, toDate);
		accessor.closeSqlLite();
		return res;
	}


	/**
	 * Single insert in its own transaction using CONFLICT_IGNORE: a row that clashes with a table
	 * constraint leaves the existing row as it is, and the insert reports -1 instead of a row id.
	 * _id is not put, so SQLite assigns it.
	 */
	private long SQLaddPillEventInfo(PillEventItem item) {
		// Stays -1 when an exception skips the insert.
		long rowID = -1;
		accessor.dbSQL.db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("schemeID", item.schemeID);
			cv.put("schemeName", item.schemeName);
			cv.put("pillTime", item.eventDate);
			cv.put("newPillTime", item.newEventDate);
			cv.put("indexPill", item.indexPills);
			// The status is stored as its numeric id. Readers map it back with PillStatus.valueOf.
			cv.put("status", item.pillStatus.getId());
			cv.put("markerColor", item.markerColor);
			cv.put("markerImage", item.markerImage);
			cv.put("doseWhole", item.doseWhole);
			cv.put("doseNumerator", item.doseNumerator);
			cv.put("doseDenominator", item.doseDenominator);
			cv.put("dosageValue", item.dosageValue);
			cv.put("dosageUnit", item.dosageUnit);
			Log.d(getClass().getName(), "SQLaddPillEventInfo: cv.toString() = " + cv.toString());
			rowID = accessor.dbSQL.db.insertWithOnConflict("pill_events", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			// Without this call, endTransaction in the finally block rolls the insert back.
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowID;
	}

	/**
	 * One transaction covers the whole batch, so after any exception none of the new rows are
	 * kept. Unlike the single insert, this uses CONFLICT_REPLACE, so a new row that clashes with
	 * an existing one replaces it.
	 */
	private long SQLaddPillEventsInfo(PillEventCollection items) {
		// This is a count of insert attempts, not confirmed rows; 0 when the batch is rolled back.
		int countInserted = 0;
		long insertedID;
		// A single ContentValues is reused and cleared before each item, so no column from the
		// previous item carries over into the next insert.
		ContentValues cv = new ContentValues();
		Log.d(getClass().getName(), "SQLaddPillEventsInfo items size = " + items.size());
		items.printToLog();
		accessor.dbSQL.db.beginTransaction();
		try {
			for (PillEventItem item : items)
			{
				// only events that are not stored yet
				if (item.eventID == 0)
				{
					cv.clear();
					cv.put("schemeID", item.schemeID);
					Log.d(getClass().getName(), "item.schemeID = " + item.schemeID);
					cv.put("schemeName", item.schemeName);
					cv.put("pillTime", item.eventDate);
					cv.put("newPillTime", item.newEventDate);
					cv.put("indexPill", item.indexPills);
					cv.put("status", item.pillStatus.getId());
					Log.d(getClass().getName(), "item.status = " + item.pillStatus.toString());
					cv.put("markerColor", item.markerColor);
					cv.put("markerImage", item.markerImage);
					cv.put("doseWhole", item.doseWhole);
					cv.put("doseNumerator", item.doseNumerator);
					cv.put("doseDenominator", item.doseDenominator);
					cv.put("dosageValue", item.dosageValue);
					cv.put("dosageUnit", item.dosageUnit);
					Log.d(getClass().getName(), "SQLaddPillEventsInfo: cv.toString() = " + cv.toString());
					insertedID = accessor.dbSQL.db.insertWithOnConflict("pill_events", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					// Counts each attempt without checking insertedID.
					countInserted++;
					Log.d(getClass().getName(), "pillid=" + insertedID + "; countInserted = " + countInserted);

				}
			}
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), e.getMessage());
			countInserted = 0;
		}
		finally {
			accessor.dbSQL.db.endTransaction();
		}
		return countInserted;
	}


	/**
	 * The update is an insert with CONFLICT_REPLACE. With a nonzero eventID, _id is included, so
	 * SQLite deletes the conflicting row and writes a full new one with the same _id. With eventID
	 * 0, _id is left out and a fresh row is created.
	 */
	private int SQLupdatePillEventInfo(PillEventItem item) {
		int rowId = 0;
		ContentValues cv = new ContentValues();
		// eventID 0 marks an item that is not yet stored, the same convention the batch insert
		// uses.
		if (item.eventID != 0)
			cv.put("_id", item.eventID);
		cv.put("schemeID", item.schemeID);
		cv.put("schemeName", item.schemeName);
		cv.put("pillTime", item.eventDate);
		cv.put("newPillTime", item.newEventDate);
		cv.put("indexPill", item.indexPills);
		cv.put("status", item.pillStatus.getId());
		cv.put("markerColor", item.markerColor);
		cv.put("markerImage", item.markerImage);
		cv.put("doseWhole", item.doseWhole);
		cv.put("doseNumerator", item.doseNumerator);
		cv.put("doseDenominator", item.doseDenominator);
		cv.put("dosageValue", item.dosageValue);
		cv.put("dosageUnit", item.dosageUnit);

		accessor.dbSQL.db.beginTransaction();
		try {
			// Narrows the row id to int. If an exception skips this line, the method returns 0.
			rowId = (int) accessor.dbSQL.db.insertWithOnConflict("pill_events", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowId;
	}



	/**
	 * Looks the row up by scheme and original time rather than by _id, and copies the stored
	 * columns onto the given item. If several rows match, each one overwrites the item in turn and
	 * the last one wins. schemeName, markerColor and markerImage are not read back.
	 */
	private PillEventItem SQLgetPillEventInfo(PillEventItem item) {
		long eventDate = item.eventDate;
		Cursor c = accessor.dbSQL.db.query("pill_events", 	null, 
				"schemeID = ? and " + 
				"pillTime = ?", 
				new String[] { "" + item.schemeID, "" + item.eventDate }, 
				null, null, null);

		if (c.moveToFirst()) {
			do {
				c.getLong(c.getColumnIndex("newPillTime"));
				item.newEventDate = c.getLong(c.getColumnIndex("newPillTime"));
				item.eventDate = c.getLong(c.getColumnIndex("pillTime"));
				item.pillStatus = PillStatus.valueOf(c.getInt(c.getColumnIndex("status")));
				item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
				item.eventID = c.getLong(c.getColumnIndex("_id"));
				item.doseWhole = c.getInt(c.getColumnIndex("doseWhole"));
				item.doseNumerator = c.getInt(c.getColumnIndex("doseNumerator"));
				item.doseDenominator = c.getInt(c.getColumnIndex("doseDenominator"));
				item.dosageValue = c.getFloat(c.getColumnIndex("dosageValue"));
				item.dosageUnit = c.getString(c.getColumnIndex("dosageUnit"));
			} while (c.moveToNext());
		}
		c.close();
		return item;
	}


	/**
	 * Builds a new item from the row with this _id. _id is assigned after construction because the
	 * constructor has no parameter for it.
	 */
	private PillEventItem SQLgetPillEventsById(long id)
	{
		PillEventItem result = null;

		Cursor c = accessor.dbSQL.db.query(	"pill_events",
				null,
				"_id = ?",
				new String[] { "" + id },
				null, null, null);

		if (c.moveToFirst()) {
			do {
				PillEventItem item = new PillEventItem(
						c.getLong(c.getColumnIndex("pillTime")),
						c.getLong(c.getColumnIndex("newPillTime")),
						c.getLong(c.getColumnIndex("schemeID")),
						c.getString(c.getColumnIndex("schemeName")),
						PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
						c.getString(c.getColumnIndex("markerColor")),
						c.getString(c.getColumnIndex("markerImage")),
						c.getInt(c.getColumnIndex("doseWhole")),
						c.getInt(c.getColumnIndex("doseNumerator")),
						c.getInt(c.getColumnIndex("doseDenominator")),
						c.getFloat(c.getColumnIndex("dosageValue")),
						c.getString(c.getColumnIndex("dosageUnit")),
						c.getInt(c.getColumnIndex("indexPill")));
				item.eventID = c.getLong(c.getColumnIndex("_id"));
				result = item;
				Log.d(getClass().getName(), "SQLgetPillEventsById:" + result.eventID);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	// sums the doses as fractions over the common denominator 362880
	private DoseItem SQLgetDosePillEvents(long schemeID, int statusId)
	{
		DoseItem result = new DoseItem();

		// Each row becomes doseWhole*362880 + doseNumerator*(362880/doseDenominator) units. The
		// sum divided by 362880 gives the whole doses, and the remainder is the numerator over
		// 362880. Example: rows of 1 1/2 and 1/4 give 544320 + 90720 = 635040, so doseWhole is 1
		// and doseNumerator is 272160 of 362880. The inner division is integer division, so the
		// result is exact only when the denominator divides 362880.
		String sql =  "select sum(362880 * doseWhole +  doseNumerator * (362880 / doseDenominator)) / 362880 doseWhole, " +
				"sum(362880 * doseWhole +  doseNumerator * (362880 / doseDenominator)) % 362880 doseNumerator, " +
				"362880 doseDenominator " +
				"from pill_events where schemeID = ? and status = ?";


		try {
			Cursor c = accessor.dbSQL.db.rawQuery(sql, new String[] {"" +  schemeID, "" + statusId});
			// An aggregate without GROUP BY always returns one row. With no matching events its
			// sums are NULL, which the SQLite cursor reads as 0.
			if (c.moveToFirst())
			{
				do {
					result.doseWhole = c.getInt(c.getColumnIndex("doseWhole"));
					result.doseNumerator = c.getInt(c.getColumnIndex("doseNumerator"));
					result.doseDenominator = c.getInt(c.getColumnIndex("doseDenominator"));

				} while (c.moveToNext());
			}
			c.close();	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(),e.getMessage());
		}
		return result;
	}



	// events of the scheme whose shifted time falls in the period
	private PillEventCollection SQLgetAllPillEventsByPeriodWithNot(String schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		PillEventCollection result = new PillEventCollection();

		if( schemeID != "") {
			// Both bounds are inclusive and are compared against newPillTime in epoch
			// milliseconds.
			String sql =  "select * from pill_events" +
					" where schemeID = ?" +
					" and (newPillTime >= ? and newPillTime <= ?)";
			Cursor c = accessor.dbSQL.db.rawQuery(sql,
					new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis()});

			if (c.moveToFirst()) {
				do {
					PillEventItem item = new PillEventItem(
							c.getLong(c.getColumnIndex("pillTime")),
							c.getLong(c.getColumnIndex("newPillTime")),
							c.getLong(c.getColumnIndex("schemeID")),
							c.getString(c.getColumnIndex("schemeName")),
							PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
							c.getString(c.getColumnIndex("markerColor")),
							c.getString(c.getColumnIndex("markerImage")),
							c.getInt(c.getColumnIndex("doseWhole")),
							c.getInt(c.getColumnIndex("doseNumerator")),
							c.getInt(c.getColumnIndex("doseDenominator")),
							c.getFloat(c.getColumnIndex("dosageValue")),
							c.getString(c.getColumnIndex("dosageUnit")),
							c.getInt(c.getColumnIndex("indexPill")));
					item.eventID = c.getLong(c.getColumnIndex("_id"));
					result.add(item);
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}

	// events whose shifted time falls in the period; schemeID -1 means all existing schemes
	private PillEventCollection SQLgetAllPillEventsByPeriod(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		PillEventCollection result = new PillEventCollection();
		// Scheme id 0 returns an empty collection without querying.
		if(schemeID != 0)
		{
			Cursor c;
			String sql;

			// The all-schemes branch uses an INNER JOIN, so it keeps only events whose schemeID
			// still has a row in pill_schemes and drops any others.
			if (schemeID != -1)
			{
				sql =  "select * from pill_events" +
						" where schemeID = ?" +
						" and (newPillTime >= ? and newPillTime <= ?)";
				c = accessor.dbSQL.db.rawQuery(sql, new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis()});
			}
			else
			{
				sql =  "select pill_events.* "+
						"from pill_events "+
						"INNER JOIN pill_schemes ON (pill_schemes._id = pill_events.schemeID) "+
						"where (newPillTime >= ? and newPillTime <= ?)";

				c = accessor.dbSQL.db.rawQuery(sql, new String[] {"" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis()});
			}

			// Each row maps the same way as in the other readers: the 13-argument constructor
			// first, then _id.
			if (c.moveToFirst())
			{
				do {
					PillEventItem item = new PillEventItem(
							c.getLong(c.getColumnIndex("pillTime")),
							c.getLong(c.getColumnIndex("newPillTime")),
							c.getLong(c.getColumnIndex("schemeID")),
							c.getString(c.getColumnIndex("schemeName")),
							PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
							c.getString(c.getColumnIndex("markerColor")),
							c.getString(c.getColumnIndex("markerImage")),
							c.getInt(c.getColumnIndex("doseWhole")),
							c.getInt(c.getColumnIndex("doseNumerator")),
							c.getInt(c.getColumnIndex("doseDenominator")),
							c.getFloat(c.getColumnIndex("dosageValue")),
							c.getString(c.getColumnIndex("dosageUnit")),
							c.getInt(c.getColumnIndex("indexPill")));
					item.eventID = c.getLong(c.getColumnIndex("_id"));
					result.add(item);
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}



	// events whose original or shifted time falls in the period; schemeID -1 means all existing schemes
	private PillEventCollection SQLgetAllPillEventsByPeriodByOriginalTime(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		PillEventCollection result = new PillEventCollection();
		if(schemeID != 0)
		{
			Cursor c;
			String sql;

			if (schemeID != -1)
			{
				// The two ranges are joined by OR, so the bound values are passed twice, first for
				// pillTime and then for newPillTime, matching the placeholder order.
				sql =  "select * from pill_events" +
						" where schemeID = ?" +
						" and ((pillTime >= ? and pillTime <= ? ) " +
						"or (newPillTime >= ? and newPillTime <= ? ))";
				c = accessor.dbSQL.db.rawQuery(sql, new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis(),
						"" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis()});
			}
			else
			{
				sql =  "select pill_events.* "+
						"from pill_events "+
						"INNER JOIN pill_schemes ON (pill_schemes._id = pill_events.schemeID) "+
						"where ((pillTime >= ? and pillTime <= ?) "+ "or (newPillTime >= ? and newPillTime <= ? ))";
				c = accessor.dbSQL.db.rawQuery(sql, new String[] {"" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis(),
						"" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis()});
			}

			if (c.moveToFirst())
			{
				do {
					PillEventItem item = new PillEventItem(
							c.getLong(c.getColumnIndex("pillTime")),
							c.getLong(c.getColumnIndex("newPillTime")),
							c.getLong(c.getColumnIndex("schemeID")),
							c.getString(c.getColumnIndex("schemeName")),
							PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
							c.getString(c.getColumnIndex("markerColor")),
							c.getString(c.getColumnIndex("markerImage")),
							c.getInt(c.getColumnIndex("doseWhole")),
							c.getInt(c.getColumnIndex("doseNumerator")),
							c.getInt(c.getColumnIndex("doseDenominator")),
							c.getFloat(c.getColumnIndex("dosageValue")),
							c.getString(c.getColumnIndex("dosageUnit")),
							c.getInt(c.getColumnIndex("indexPill")));
					item.eventID = c.getLong(c.getColumnIndex("_id"));
					item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
					result.add(item);
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}


	private ArrayList<PillEventItem> SQLgetMissedPillEvents(GregorianCalendar toDate) {
		ArrayList<PillEventItem> result = new ArrayList<PillEventItem>();
		// Both status ids are bound as separate placeholders of the IN list, and the time bound is
		// inclusive.
		Cursor c = accessor.dbSQL.db.query("pill_events",
				null,
				"status in (?, ?) and " +
						"newPillTime <= ? ",
				new String[]{"" + PillStatus.Delayed.getId(), "" + PillStatus.Active.getId(), "" + toDate.getTimeInMillis() },
				null, null, null);
		if (c.moveToFirst()) {
			do {
				PillEventItem item = new PillEventItem(
						c.getLong(c.getColumnIndex("pillTime")),
						c.getLong(c.getColumnIndex("newPillTime")),
						c.getLong(c.getColumnIndex("schemeID")),
                        c.getString(c.getColumnIndex("schemeName")),
						PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
                        c.getString(c.getColumnIndex("markerColor")),
                        c.getString(c.getColumnIndex("markerImage")),
                        c.getInt(c.getColumnIndex("doseWhole")),
                        c.getInt(c.getColumnIndex("doseNumerator")),
                        c.getInt(c.getColumnIndex("doseDenominator")),
                        c.getFloat(c.getColumnIndex("dosageValue")),
                        c.getString(c.getColumnIndex("dosageUnit")),
						c.getInt(c.getColumnIndex("indexPill")));
				item.eventID = c.getLong(c.getColumnIndex("_id"));
				item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
				result.add(item);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}


	private ArrayList<PillEventItem> SQLgetMissedPillEventsByScheme(long schemeID, GregorianCalendar toDate) {
		ArrayList<PillEventItem> result = new ArrayList<PillEventItem>();
		// The placeholder order is Delayed, Active, time bound, then scheme id, and the argument
		// array must keep that order.
		Cursor c = accessor.dbSQL.db.query("pill_events",
				null,
				"status in (?, ?) and " +
						"newPillTime <= ?  and schemeID = ?",
				new String[]{"" + PillStatus.Delayed.getId(), "" + PillStatus.Active.getId(), "" + toDate.getTimeInMillis(), "" + schemeID },
				null, null, null);
		if (c.moveToFirst()) {
			do {
				PillEventItem item = new PillEventItem(
						c.getLong(c.getColumnIndex("pillTime")),
						c.getLong(c.getColumnIndex("newPillTime")),
						c.getLong(c.getColumnIndex("schemeID")),
						c.getString(c.getColumnIndex("schemeName")),
						PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
						c.getString(c.getColumnIndex("markerColor")),
						c.getString(c.getColumnIndex("markerImage")),
						c.getInt(c.getColumnIndex("doseWhole")),
						c.getInt(c.getColumnIndex("doseNumerator")),
						c.getInt(c.getColumnIndex("doseDenominator")),
						c.getFloat(c.getColumnIndex("dosageValue")),
						c.getString(c.getColumnIndex("dosageUnit")),
						c.getInt(c.getColumnIndex("indexPill")));
				item.eventID = c.getLong(c.getColumnIndex("_id"));
				item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
				result.add(item);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	private long SQLgetMissedPillCount(GregorianCalendar toDate)
	{
		long result;
		// count() always yields exactly one row, so moveToFirst needs no check here.
		Cursor c = accessor.dbSQL.db.rawQuery("select count(_id) as count from " +
				"pill_events where " +
				"status in (?, ?) and " +
				"newPillTime <= ? ",
				new String[]{"" + PillStatus.Delayed.getId(), "" + PillStatus.Active.getId(), "" + toDate.getTimeInMillis() });
		c.moveToFirst();
		result = c.getLong(c.getColumnIndex("count"));
		c.close();
		return result;
	}

	// get first found delayed pill between fromDate and toDate ordered by time
	private PillEventItem SQLgetDelayedPill(long schemeID, long fromDate, long toDate)
	{
		PillEventItem item = null;
		Cursor c = accessor.dbSQL.db.rawQuery("select * from " +
				"pill_events" +
				" where " +
				"status in (?)" +
				" and " +
				"schemeID = ? and " +
				"newPillTime >= ? and " +
				"newPillTime <= ? ORDER BY newPillTime LIMIT 1",
				new String[]{"" + PillStatus.Delayed.getId(),
						"" + schemeID,
						"" + fromDate,
						"" + toDate });
		// Without a match, item stays null and is returned as null.
		if (c.moveToFirst()) {
			item = new PillEventItem(
					c.getLong(c.getColumnIndex("pillTime")),
					c.getLong(c.getColumnIndex("newPillTime")),
					c.getLong(c.getColumnIndex("schemeID")),
					c.getString(c.getColumnIndex("schemeName")),
					PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
					c.getString(c.getColumnIndex("markerColor")),
					c.getString(c.getColumnIndex("markerImage")),
					c.getInt(c.getColumnIndex("doseWhole")),
					c.getInt(c.getColumnIndex("doseNumerator")),
					c.getInt(c.getColumnIndex("doseDenominator")),
					c.getFloat(c.getColumnIndex("dosageValue")),
					c.getString(c.getColumnIndex("dosageUnit")),
					c.getInt(c.getColumnIndex("indexPill")));
			item.eventID = c.getLong(c.getColumnIndex("_id"));
			item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
		}
		c.close();
		return item;
	}


	/**
	 * Has no time filter, so every Active or Delayed event of the scheme becomes Missed, including
	 * those scheduled later than now.
	 */
	private void SQLconvertActivePillsToMissed(long schemeID) {
		accessor.dbSQL.db.beginTransaction();
		try {
			Cursor c = accessor.dbSQL.db.rawQuery("update pill_events set status" +
					" = ? where status in (?, ?) and schemeID" + 
					" = ?", new String[] {"" + PillStatus.Missed.getId(), "" + PillStatus.Delayed.getId(), "" + PillStatus.Active.getId(), "" + schemeID});

			// rawQuery runs the UPDATE only when the cursor is moved, so moveToFirst is what
			// actually applies the change, even though no rows come back.
			c.moveToFirst();
			c.close();
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
	}



	private long SQLgetLastPill(long schemeID)
	{
		Cursor c = accessor.dbSQL.db.rawQuery("select MAX(newPillTime) as lastPill from " +
				"pill_events where " +
				"schemeID = ?",
				new String[] {"" + schemeID});
		c.moveToFirst();
		// getLong on the NULL that MAX returns over no rows gives 0, so 0 means the scheme has no
		// events.
		long res = c.getLong(c.getColumnIndex("lastPill"));
		c.close();
		return res;
	}


	private long SQLgetLastPillByStatus(long schemeID, int statusId)
	{
		Cursor c = accessor.dbSQL.db.rawQuery("select MAX(newPillTime" +
				") as lastPill from pill_events" +
				" where schemeID = ? and status = ?",
				new String[] {"" +  schemeID , "" + statusId});
		c.moveToFirst();
		// As in SQLgetLastPill, 0 means no event of that status exists for the scheme.
		long res = c.getLong(c.getColumnIndex("lastPill"));
		c.close();
		return res;
	}

	private PillEventCollection SQLgetPillsByStatus(long schemeID, int statusId)
	{
		PillEventCollection result = new PillEventCollection();
		// Returns the rows in whatever order SQLite yields them.
		Cursor c = accessor.dbSQL.db.rawQuery("select * from pill_events" +
				" where schemeID = ? and status = ?",
				new String[] {"" +  schemeID , "" + statusId});
		if(c.moveToFirst())
		{
			do
			{
				PillEventItem item = new PillEventItem(
						c.getLong(c.getColumnIndex("pillTime")),
						c.getLong(c.getColumnIndex("newPillTime")),
						c.getLong(c.getColumnIndex("schemeID")),
						c.getString(c.getColumnIndex("schemeName")),
						PillStatus.valueOf(c.getInt(c.getColumnIndex("status"))),
						c.getString(c.getColumnIndex("markerColor")),
						c.getString(c.getColumnIndex("markerImage")),
						c.getInt(c.getColumnIndex("doseWhole")),
						c.getInt(c.getColumnIndex("doseNumerator")),
						c.getInt(c.getColumnIndex("doseDenominator")),
						c.getFloat(c.getColumnIndex("dosageValue")),
						c.getString(c.getColumnIndex("dosageUnit")),
						c.getInt(c.getColumnIndex("indexPill")));
				item.eventID = c.getLong(c.getColumnIndex("_id"));
				item.indexPills = c.getInt(c.getColumnIndex("indexPill"));
				result.add(item);

			} while (c.moveToNext());
		}
		c.close();
		return result;
	}


	private long SQLgetCountPill(long schemeID)
	{
		Cursor c = accessor.dbSQL.db.rawQuery("select count(_id) as count from " +
				"pill_events where " +
				"schemeID = ?",
				new String[] {"" + schemeID });
		c.moveToFirst();
		long res = c.getLong(c.getColumnIndex("count"));
		c.close();
		return res;
	}

	/**
	 * Uses inclusive bounds on newPillTime and excludes MissedInPause through a single-value NOT
	 * IN.
	 */
	private long SQLgetCountPillByDate(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate)
	{
		Cursor c = accessor.dbSQL.db.rawQuery("select count(_id) as count from pill_events where schemeID = ? and newPillTime >= ? and "
				+ "newPillTime <= ? and status not in (?)",
				new String[] {	"" + schemeID,
						"" + fromDate.getTimeInMillis(),
						"" + toDate.getTimeInMillis(),
						"" + PillStatus.MissedInPause.getId()});
		c.moveToFirst();
		long res = c.getLong(c.getColumnIndex("count"));
		c.close();
		return res;
	}


	/**
	 * Counts the scheme's events with one raw status id. Like the other counts, it always returns
	 * a single row.
	 */
	private long SQLgetCountPillByStatus(long schemeID, int statusId) {
		Cursor c = accessor.dbSQL.db.rawQuery("select count(_id) as count from " +
				"pill_events where " +
				"schemeID = ? and status = ?",
				new String[] {"" + schemeID , "" + statusId});
		c.moveToFirst();
		long res = c.getLong(c.getColumnIndex("count"));
		c.close();
		return res;
	}


	// schemeID 0 means no scheme, -1 means all schemes
	private long SQLgetCountPillTimeByStatusPeriod(long schemeID, int statusId, long startTime, long endTime)
	{
		long count = 0;
		Cursor c;
		// Scheme id 0 returns 0 without running a query.
		if(schemeID == 0)
			return count;
		// The -1 branch drops the scheme filter, so the count covers every scheme and does not
		// join pill_schemes.
		if (schemeID == -1) {
			c = accessor.dbSQL.db.rawQuery("select count(_id) as count from pill_events where status = ? and newPillTime >= ? and newPillTime <= ? ",
					new String[] {"" + statusId, "" + startTime, "" + endTime});
			} else {
			c = accessor.dbSQL.db.rawQuery("select count(_id) as count from pill_events where schemeID = ? and status = ? and newPillTime >= ? and newPillTime <= ? ",
					new String[] {"" + schemeID, "" + statusId, "" + startTime, "" + endTime});
			}
		c.moveToFirst();
		count = c.getLong(c.getColumnIndex("count"));
		c.close();
		return count;
	}

	private long SQLgetCountPillTimeByStatusPeriodByOriginalTime(long schemeID, int statusId, long startTime, long endTime)
	{
		long count = 0;
		Cursor c;
		if(schemeID == 0)
			return count;
		// Same branching as the shifted-time count, but the bounds apply to pillTime.
		if (schemeID == -1) {
			c = accessor.dbSQL.db.rawQuery("select count(_id) as count from pill_events where status = ? and pillTime >= ? and pillTime <= ? ",
					new String[] {"" + statusId, "" + startTime, "" + endTime});
		} else {
			c = accessor.dbSQL.db.rawQuery("select count(_id) as count from pill_events where schemeID = ? and status = ? and pillTime >= ? and pillTime <= ? ",
					new String[] {"" + schemeID, "" + statusId, "" + startTime, "" + endTime});
		}
		c.moveToFirst();
		count = c.getLong(c.getColumnIndex("count"));
		c.close();
		return count;
	}

	private int SQLgetPillEventsCount(PillEventItem item)
	{
		// count(*) has no alias, so its value is read from column 0 directly.
		Cursor c = accessor.dbSQL.db.rawQuery("select count(*) from pill_events where schemeID = ? and pillTime = ?",
				new String[] {"" + item.schemeID, "" + item.eventDate });
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		return result;
	}

	/**
	 * Deletes every event of the scheme and returns the delete count, or 0 on failure.
	 */
	private int SQLdeletePillEventInfo(long schemeID) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			rowsCount = accessor.dbSQL.db.delete("pill_events", 
					"schemeID = ? ", new String[] {"" + schemeID});
			Log.i(getClass().getName(), "SQLdeletePillEventInfo:" + schemeID + ", affected:" + rowsCount);
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}


	private int SQLdeletePillEventInfo(long schemeID, GregorianCalendar checkDate) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			// The bound is strict, so an event exactly at checkDate is kept.
			rowsCount = accessor.dbSQL.db.delete("pill_events", 
					"schemeID = ? and " +
							"newPillTime > ?",
					new String[] {"" + schemeID, "" + checkDate.getTimeInMillis() }); 
			Log.i(getClass().getName(), "SQLdeletePillEventInfo:" + schemeID + ", checkDate:" + checkDate.getTime() + ", affected:" + rowsCount);
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}

	private int SQLdeletePillEventInfoByEventNo(long schemeID, int eventNo, GregorianCalendar fromDate) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			// The lower bound is inclusive here, unlike the strict bound used when deleting from a
			// date.
			rowsCount = accessor.dbSQL.db.delete("pill_events",
					"schemeID = ? and " +
							"newPillTime >= ? and " +
							"indexPill = ?",
					new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + eventNo });
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}

	private int SQLdeletePillEventInfoByStatus(long schemeID, GregorianCalendar checkDate, PillStatus status) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			Log.i(getClass().getName(), "SQLdeletePillEventInfoByStatus:" + schemeID + ", checkDate:" + checkDate.getTime() + ", status:" + status.toString());
			// The bound is strict, and the status is matched by its numeric id.
			rowsCount = accessor.dbSQL.db.delete("pill_events", 
					"schemeID = ? and " +
							"newPillTime > ? and status = ?",
					new String[] {"" + schemeID, "" + checkDate.getTimeInMillis(), "" + status.getId()});
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}


	private int SQLdeletePillEventInfo(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			Log.i(getClass().getName(), "SQLdeletePillEventInfo:" + schemeID + ", fromDate:" + fromDate.getTime() + ", toDate:" + toDate.getTime());
			// Both ends of the range are inclusive.
			rowsCount = accessor.dbSQL.db.delete("pill_events", 
					"schemeID = ? and " +
							"newPillTime >= ? and " +
							"newPillTime <= ?",
					new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis() });
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}

	private int SQLdeleteActivePillEventInfo(long schemeID, GregorianCalendar fromDate, GregorianCalendar toDate) {
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try {
			Log.i(getClass().getName(), "SQLdeletePillEventInfo:" + schemeID + ", fromDate:" + fromDate.getTime() + ", toDate:" + toDate.getTime());
			// Same inclusive range as the plain period delete, plus the literal condition
			// status<=1, which is written into the SQL rather than bound.
			rowsCount = accessor.dbSQL.db.delete("pill_events",
					"schemeID = ? and " +
							"newPillTime >= ? and " +
							"newPillTime <= ? and " +
							"status<=1",
					new String[] {"" + schemeID, "" + fromDate.getTimeInMillis(), "" + toDate.getTimeInMillis() });
			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}

	private long SQLgetMissedPillStartDate(long schemeID)
	{
		long res = 0;
		// The status ids are joined with ", " and placed into the SQL text, and schemeID is
		// concatenated as a number, so the empty argument array matches the lack of placeholders.
		Object[] statusCodes = {PillStatus.Active.getId(), PillStatus.Delayed.getId()};
		String statuses = TextUtils.join(", ", statusCodes);

		Cursor c = accessor.dbSQL.db.rawQuery("select MIN(newPillTime) from pill_events where " +
				"status in ( " + statuses + " ) and schemeID = " + schemeID, new String[] {});
				// MIN over no rows is NULL and is read as 0, which getMissedPillDateStart treats
				// as no date.
				if(c.moveToFirst())
							res = c.getLong(0);
				c.close();
				return res;
	}


	private void SQLupdatePills(String listIdString, int status)
	{
		// Logs the exact statement, including the id list, before it runs.
		Log.i(getClass().getName(), "updatePills "+"update pill_events set status" +
				" = " + status + " where _id in (" + listIdString + ")");

		accessor.dbSQL.db.beginTransaction();
		try {
			// Both values are concatenated into the statement text rather than bound, so
			// listIdString must be the comma-separated numeric list that updatePills builds.
			Cursor c = accessor.dbSQL.db.rawQuery("update pill_events set status" +
					" = " + status + " where _id in (" + listIdString + ")", new String[] {});

			// As in SQLconvertActivePillsToMissed, moving the cursor is what makes the UPDATE run.
			c.moveToFirst();
			c.close();

			accessor.dbSQL.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), e.getMessage());
		} finally {
			accessor.dbSQL.db.endTransaction();
		}
	}


}
