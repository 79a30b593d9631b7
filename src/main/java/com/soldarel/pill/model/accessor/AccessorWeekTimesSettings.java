/*
 * Reads, inserts and deletes the daily_events rows that hold a scheme's weekly dose times, using
 * the connection that CommonDataAccessor keeps in dbSQL. Each public method wraps a private SQL
 * method, and most of them bracket the call with openSqlLite and closeSqlLite. The private methods
 * query accessor.dbSQL.db directly, so that connection must already be open. Rows are matched only
 * by schemeID, and there is no update: a scheme's rows can only be deleted together or inserted.
 */
package com.soldarel.pill.model.accessor;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.WeekTimesSettings;

/* 
 Класс для хранения и редактирования расписаний x pills *.db - SQLLite
*/

public class AccessorWeekTimesSettings
{
	private final CommonDataAccessor accessor;
	private static final String TABLE_DAILY_EVENTS = "daily_events";
	
	AccessorWeekTimesSettings(CommonDataAccessor accessor)
	{
		this.accessor = accessor;
	}

	/**
	 * An unknown scheme yields an empty, sorted WeekTimesSettings rather than null.
	 */
	public WeekTimesSettings getDailyEvents(long schemeID, int dailyEventsCount)
	{
		accessor.openSqlLite(false);
		WeekTimesSettings res = SQLgetDailyEvents(schemeID, dailyEventsCount);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * The int schemeID is widened to long for the lookup.
	 */
	public int getDailyEvent(int schemeID, int eventNo)
	{
		accessor.openSqlLite(false);
		int res = SQLgetDailyEvent(schemeID, eventNo);
		accessor.closeSqlLite();
		return res;
	}

	public int deleteDailyEvents(long schemeID)
	{
		accessor.openSqlLite(true);
		int res = SQLdeleteDailyEvents(schemeID);
		accessor.closeSqlLite();
		return res;
	}

	/**
	 * Does not call openSqlLite or closeSqlLite, so dbSQL must already be open.
	 */
	public void addDailyEvents(SchemeItem item, long schemeID)
	{
		SQLaddDailyEvents(item, schemeID);
	}

	private void SQLaddDailyEvents(SchemeItem item, long schemeID)
	{
		WeekTimesSettings events = item.weekTimesSettings;
		// All rows go in one transaction. If an insert throws, the error is logged and swallowed,
		// setTransactionSuccessful is skipped, and endTransaction rolls back every row inserted by
		// this call.
		accessor.dbSQL.db.beginTransaction();
		try
		{
			// A null weekTimesSettings inserts nothing and still commits an empty transaction.
			if (events != null)
			{
				int count = events.size();
				for (int i = 0; i < count; i++)
				{
					int time = events.get(i).time;
					int eventNo = events.get(i).eventNo;
					int weekDay = events.get(i).weekDay;
					ContentValues cv = new ContentValues();
					cv.put("schemeID", schemeID);
					cv.put("eventNo", eventNo);
					cv.put("weekDay", weekDay);
					cv.put("eventTime", time);
					// The dose fields come from the scheme item, so, for example, three time
					// settings give three rows that differ only in eventNo, weekDay and eventTime.
					cv.put("doseWhole", item.getDoseWhole());
					cv.put("doseNumerator", item.getDoseNumerator());
					cv.put("doseDenominator", item.getDoseDenominator());
					cv.put("dosageValue", item.getDosageValue());
					cv.put("dosageUnit", item.getDosageUnit());
					cv.put("description", "");
					accessor.dbSQL.db.insert(TABLE_DAILY_EVENTS, null, cv);
				}
			}
			accessor.dbSQL.db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally
		{
			accessor.dbSQL.db.endTransaction();
		}
	}

	private WeekTimesSettings SQLgetDailyEvents(long schemeID, int dailyEventsCount)
	{
		TimeSetting item = null;
		WeekTimesSettings result = new WeekTimesSettings(0);
		Cursor cursor;
		String[] selectionArgs = new String[] { schemeID + "" };
		cursor = accessor.dbSQL.db.query(TABLE_DAILY_EVENTS, null, "schemeID = ?", selectionArgs, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				item = new TimeSetting(cursor.getInt(cursor.getColumnIndex("eventNo")), cursor.getInt(cursor.getColumnIndex("weekDay")), cursor.getInt(cursor.getColumnIndex("eventTime")),

				cursor.getInt(cursor.getColumnIndex("doseWhole")), cursor.getInt(cursor.getColumnIndex("doseNumerator")), cursor.getInt(cursor.getColumnIndex("doseDenominator")),

				cursor.getFloat(cursor.getColumnIndex("dosageValue")), cursor.getString(cursor.getColumnIndex("dosageUnit")));
				result.add(item);
			}
			while (cursor.moveToNext());
		}
		result.trimToSize();
		// The query has no ORDER BY; the order comes from sortTimes.
		result.sortTimes();
		cursor.close();
		return result;
	}

	/**
	 * Filters on eventNo in Java, not in SQL, and keeps looping after a match. If several rows
	 * share an eventNo (one per weekDay, say), the last row the cursor returns wins. With no match
	 * it returns 0, which looks the same as a stored time of 0.
	 */
	private int SQLgetDailyEvent(long schemeID, int eventNo)
	{
		int res = 0;
		Cursor cursor;
		String[] selectionArgs = new String[] { schemeID + "" };
		cursor = accessor.dbSQL.db.query(TABLE_DAILY_EVENTS, null, "schemeID = ?", selectionArgs, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				if (eventNo == cursor.getInt(cursor.getColumnIndex("eventNo")))
				{
					res = cursor.getInt(cursor.getColumnIndex("eventTime"));
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return res;
	}

	/**
	 * Deletes all of the scheme's rows and returns how many were removed. If delete throws,
	 * rowsCount stays 0 and endTransaction rolls the deletion back.
	 */
	private int SQLdeleteDailyEvents(long schemeID)
	{
		int rowsCount = 0;
		accessor.dbSQL.db.beginTransaction();
		try
		{
			rowsCount = accessor.dbSQL.db.delete(TABLE_DAILY_EVENTS, "schemeID = ?", new String[] { schemeID + "" });
			accessor.dbSQL.db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(getClass().getName(), e.getMessage());
		}
		finally
		{
			accessor.dbSQL.db.endTransaction();
		}
		return rowsCount;
	}
}
