/*
 * Holds the SQLite connection shared by the per-table accessors and relays scheme changes as
 * broadcasts and listener calls. The constructor stores the Context in a static field and builds
 * the four table accessors, passing itself so they all use its dbSQL. The connection is
 * reference-counted: openSqlLiteService creates it on the first open, and closeSqlLiteService
 * closes it when the count returns to zero. fireEvent turns a change type into a broadcast through
 * Intents using the static context, and receiveEvent hands a change to every registered listener.
 */
package com.soldarel.pill.model.accessor;

import android.content.Context;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.Intents;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.sqllite.SQLiteAccessor;

import java.util.ArrayList;
import java.util.List;

/* 
 Класс для доступа к данным
*/

public class CommonDataAccessor
{
	public final static String PATHTOTRACEPOST = "http://tracehost.example/trace/trace.php";	

	/**
	 * Listeners are shared by every instance. Add, remove and receiveEvent are all synchronized on
	 * the class; receiveEvent walks a copy, so a listener may add or remove one while it handles
	 * an event.
	 */
	private final static List<UpdateSchemeListener> _listeners = new ArrayList<UpdateSchemeListener>();

	public static synchronized void addEventListener(UpdateSchemeListener listener) {
		_listeners.add(listener);
	}

	public static synchronized void removeEventListener(UpdateSchemeListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Reads changedItem.id for every type except Refresh and Notified, which send 0, so
	 * changedItem must be non-null for the other types.
	 */
	public static synchronized void fireEvent(EventChangeType type, SchemeItem changedItem) {
		switch(type)
		{
			case Added:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.add.sqlite.schemes", changedItem.id);
			break;
			case Deleted:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.remove.sqlite.schemes", changedItem.id);
			break;
			case Updated:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.update.sqlite.schemes", changedItem.id);
			break;
			case Refresh:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes", 0);
			break;
			case UpdatePill:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes", changedItem.id);
			break;
			case ClearCache:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.refresh.clear.cache", changedItem.id);
			break;
			case Notified:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.intents.onetimealarm", 0);
			break;
			default:
				// do nothing
				break;
		}
	}

	/**
	 * Uses the same mapping but takes the id directly; ClearCache has no case here and sends
	 * nothing.
	 */
	public static synchronized void fireEvent(EventChangeType type, long schemeID) {

		Log.i("CommonDataAccessor", "fireEvent " + type.toString() + " for scheme " + schemeID);
		switch(type)
		{
			case Added:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.add.sqlite.schemes", schemeID);
			break;
			case Deleted:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.remove.sqlite.schemes", schemeID);
			break;
			case Updated:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.update.sqlite.schemes", schemeID);
			break;
			case Refresh:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes", 0);
			break;
			case UpdatePill:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes", schemeID);
			break;
			case Notified:
				Intents.sendBroadcastCategoryScheme(context, "com.soldarel.pills.intents.onetimealarm", 0);
			break;
			default:
				// do nothing
			break;
		}
	}

	/**
	 * Listeners run synchronously on the calling thread, in the order they were added, while the
	 * class lock is held.
	 */
	public static synchronized void receiveEvent(EventChangeType type, long changedItemID) {

		Log.i("CommonDataAccessor", "receiveEvent " + type.toString() + " for scheme " + changedItemID);
		for (UpdateSchemeListener listener : new ArrayList<UpdateSchemeListener>(_listeners)){
			listener.handleUpdateSchemeEvent(type, changedItemID);
		}
	}

	/**
	 * Static and overwritten by each constructor call, so the static fireEvent methods use the
	 * Context of the most recently built accessor and need one to have been built first.
	 */
	public static Context context;

	SQLiteAccessor dbSQL;
	/**
	 * Number of opens not yet closed; calls to openSqlLiteService and closeSqlLiteService must
	 * pair up.
	 */
	private int countOpenedDB = 0;

	// Наборы аксессоров для разных таблиц в базе.
	public AccessorSchemes accessorSchemes = null;
	public AccessorPillEvents accessorPillEvents = null;
	public AccessorWeekTimesSettings accessorWeekTimesSettings = null;
	public AccessorPillNames accessorPillNames =  null;
	
	public CommonDataAccessor(Context context)
	{
		
		CommonDataAccessor.context = context;
		accessorSchemes = new AccessorSchemes(this);
		accessorPillEvents = new AccessorPillEvents(this);
		accessorWeekTimesSettings = new AccessorWeekTimesSettings(this);
		accessorPillNames = new AccessorPillNames(this);
	}

	public void load()
	{
		openSqlLite(true);
		accessorSchemes.loadSchemes();
		closeSqlLite();
	}

	// Ничего не делает: базу открывает openSqlLiteService.
	public void openSqlLite(boolean isWritteble)
	{
	}

	// Ничего не делает: базу закрывает closeSqlLiteService.
	public void closeSqlLite()
	{
	}

	/**
	 * Only the first open creates the SQLiteAccessor, so its isWritteble flag applies to every
	 * nested user. For example, opening with false and then with true leaves the count at 2 on a
	 * connection opened with false.
	 */
	public void openSqlLiteService(boolean isWritteble)
	{
		countOpenedDB++;
		if (countOpenedDB == 1)
		{
			Log.i(getClass().getName(), "openSqlLite");
			dbSQL = new SQLiteAccessor(context, isWritteble);
		}
	}

	/**
	 * Closes only when the count reaches 0; with a count of 2, the first call just drops it to 1.
	 */
	public void closeSqlLiteService()
	{
		countOpenedDB--;
		if (countOpenedDB == 0)
		{
			Log.i(getClass().getName(), "closeSqlLite");
			dbSQL.Close();
		}
	}

	/**
	 * Empties the schemes, events and daily events tables in one transaction. If any statement
	 * throws, the error is logged and the transaction rolls back, and the schemes are still
	 * reloaded in finally.
	 */
	public void truncateSchemes()
	{
		openSqlLite(true);
		
		try
		{
			dbSQL.db.beginTransaction();

			Log.d(getClass().getName(), "truncate pill_schemes");
			dbSQL.db.execSQL("DELETE FROM pill_schemes WHERE 1=1");

			Log.d(getClass().getName(), "truncate pill_events");
			dbSQL.db.execSQL("DELETE FROM pill_events WHERE 1=1");

			Log.d(getClass().getName(), "truncate daily_events");
			dbSQL.db.execSQL("DELETE FROM daily_events WHERE 1=1");

			// The ids come from getSchemes before the reload in finally, and the Deleted
			// broadcasts go out before the transaction is committed.
			for (SchemeItem item : accessorSchemes.getSchemes())
			{
				fireEvent(EventChangeType.Deleted, item.id);
			}

			dbSQL.db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(getClass().getName(), "Exception on "+e.getMessage());
		}
		finally
		{
			dbSQL.db.endTransaction();
			accessorSchemes.loadSchemes();
		}
		closeSqlLite();
	}
}
