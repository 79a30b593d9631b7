/*
 * An Android bound service that gives clients access to stored medication schemes, their daily
 * event times and pill events through a binder stub. Each remote call is handed to one of the
 * sub-accessors held by a single CommonDataAccessor. Along the way, millisecond timestamps become
 * calendars and integer status ids become PillStatus values. onCreate registers a receiver for the
 * SQLite change broadcasts, opens the accessor, subscribes the service to scheme update events and
 * gives the stub to SchemeItem. onDestroy undoes the receiver, listener and service steps. The
 * listener callback re-runs the finish check on schemes after update or refresh events.
 */
package com.soldarel.pill.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import com.soldarel.pill.log.ExceptionHandler;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.WeekTimesSettings;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.model.alarm.DoseItem;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.sqllite.SQLiteBroadcastReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements UpdateSchemeListener so that CommonDataAccessor can call back into
 * handleUpdateSchemeEvent when a scheme or its pills change.
 */
public class PillModelService extends Service implements UpdateSchemeListener{
	/**
	 * Created in onCreate, which Android runs before onBind, so every stub method reached through
	 * a binding sees it set.
	 */
	private CommonDataAccessor accessor;
	private SQLiteBroadcastReceiver mSQLiteChangesReceiver = null;
	
	@Override
	public IBinder onBind(Intent intent) {

		// Only this exact action gets the stub. Any other action, or an intent with no action,
		// makes equals return false, so the client gets a null binder and no connection.
		if("com.soldarel.pills.service.PillModelService".equals(intent.getAction())){
			Log.i(PillModelService.class.getName(), "context = " + getApplicationContext());
			Log.i(PillModelService.class.getName(), "load schmes " + intent );
			return dataAccessor;
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(PillModelService.class.getName(), "onCreate");
		
       //BroadCastReceiver on SQLite Update
		// Intent filter for the scheme change broadcasts
	       mSQLiteChangesReceiver = new SQLiteBroadcastReceiver();
	       // One filter carries the six scheme and cache actions, so a single receiver instance
	       // handles all of them.
	       IntentFilter filterSQLiteChangesReceiver = new IntentFilter();
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.add.sqlite.schemes");
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes");
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.remove.sqlite.schemes");
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.update.sqlite.schemes");
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes");
	       filterSQLiteChangesReceiver.addAction("com.soldarel.pills.sqllite.intents.refresh.clear.cache");
	       // The receiver stays registered for the whole service lifetime. onDestroy must
	       // unregister it, or Android reports a leaked receiver.
	       registerReceiver(mSQLiteChangesReceiver, filterSQLiteChangesReceiver);

	  	  ExceptionHandler.register(getApplicationContext(), "http://crash-reports.example/trace/trace.php");

           // The accessor is opened before the service adds itself as a listener, so any event
           // that reaches handleUpdateSchemeEvent finds accessor already set.
           accessor = new CommonDataAccessor(getApplicationContext());
           accessor.openSqlLiteService(true);
           // The listener list is reached through a static call, so it outlives this instance.
           // onDestroy removes the service again so the dead service is not kept and called.
           CommonDataAccessor.addEventListener(this);

           // dataAccessor is a final field set by its initializer when the service object is
           // constructed, so it is already non-null here.
           SchemeItem.setDataStorageAccesor(dataAccessor);
	       
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(PillModelService.class.getName(), "onDestroy");
		// Undoes the steps from onCreate: unsubscribe first, then drop the broadcast receiver,
		// then close the accessor's SQLite service.
		CommonDataAccessor.removeEventListener(this);
		unregisterReceiver(mSQLiteChangesReceiver);
		accessor.closeSqlLiteService();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Runs when all clients have unbound. It closes only the SQLite handle, while onDestroy
		// closes the SQLite service. The super call returns Service's default result.
		accessor.closeSqlLite();
		return super.onUnbind(intent);
	}

	/**
	 * Binder stub handed out by onBind and also given to SchemeItem in onCreate. Its methods do no
	 * work of their own; each one forwards to a sub-accessor of accessor.
	 */
	private final IRemoteAccessorCollectorAPI.Stub dataAccessor = new IRemoteAccessorCollectorAPI.Stub() {

		@Override
		public SchemeItemsCollection getSchemes() {
			Log.i(this.getClass().getName(), "getSchemes");
			// Copies the accessor's result into a new SchemeItemsCollection, so the caller gets
			// that type and not the accessor's own collection object. The other list getters
			// follow the same pattern.
			SchemeItemsCollection res = new SchemeItemsCollection();
			res.addAll(accessor.accessorSchemes.getSchemes());
			return res;
		}

		@Override
		public SchemeItemsCollection getActiveSchemes() {
			SchemeItemsCollection res = new SchemeItemsCollection();
			res.addAll(accessor.accessorSchemes.getActiveSchemes());
			return res;
		}

		@Override
		public SchemeItemsCollection getRunningSchemes() {
			SchemeItemsCollection res = new SchemeItemsCollection();
			res.addAll(accessor.accessorSchemes.getRunningSchemes());
			return res;
		}

		@Override
		public void truncateSchemes() throws RemoteException {
			accessor.truncateSchemes();		
		}

		@Override
		public long addScheme(SchemeItem item, boolean fireEvent) {
			// Returns whatever id the scheme accessor gives for the new row. fireEvent is passed
			// on unchanged, here and in the other mutating calls.
			return accessor.accessorSchemes.addScheme(item, fireEvent);
		}

		@Override
		public void addDailyEvents(SchemeItem item, long schemeID) {
			accessor.accessorWeekTimesSettings.addDailyEvents(item, schemeID);
		}

		@Override
		public int deleteDailyEvents(long schemeID) {
			return accessor.accessorWeekTimesSettings.deleteDailyEvents(schemeID);
		}

		@Override
		public void loadSchemes() {
			accessor.accessorSchemes.loadSchemes();
		}

		@Override
		public SchemeItem getSchemeById(long schemeId) {
			return accessor.accessorSchemes.getSchemeById(schemeId);
		}

		@Override
		public WeekTimesSettings getDailyEvents(long schemeID, int dailyEventsCount) {
			return accessor.accessorWeekTimesSettings.getDailyEvents(schemeID, dailyEventsCount);
		}

		@Override
		public int getDailyEvent(int schemeID, int eventNo) {
			return accessor.accessorWeekTimesSettings.getDailyEvent(schemeID, eventNo);
		}

		@Override
		public int modifyScheme(SchemeItem item, boolean fireEvent) throws RemoteException {
			accessor.accessorSchemes.modifyScheme(item, fireEvent);
			// The accessor's result is not used, so callers always get 0 whatever happened.
			return 0;
		}

		@Override
		public void deleteScheme(long schemeId, boolean fireEvent) throws RemoteException {
			accessor.accessorSchemes.deleteScheme(schemeId, fireEvent);
		}

		@Override
		public long getLastPillEventTime(long schemeId) throws RemoteException {
			return accessor.accessorSchemes.getLastPillEventTime(schemeId);
		}

		@Override
		public long getCurrentActivity(long schemeId) throws RemoteException {
			return accessor.accessorSchemes.getCurrentActivity(schemeId);
		}

		@Override
		public SchemeItemsCollection getNotRemovedSchemes() {
			SchemeItemsCollection res = new SchemeItemsCollection();
			res.addAll(accessor.accessorSchemes.getNotRemovedSchemes());
			return res;
		}

		@Override
		public long getMaxLastPillEventTime() throws RemoteException {
			return accessor.accessorSchemes.getMaxLastPillEventTime();
		}

		@Override
		public PillEventCollection getMissedPillEvents(long toDate) {
	  	       // Turns the epoch-millisecond argument into a calendar in the device's default time
	  	       // zone, the form the pill event accessor takes. Every other long date argument in
	  	       // this stub that becomes a calendar is converted the same way.
	  	       GregorianCalendar cal = new GregorianCalendar();
		       cal.setTimeInMillis(toDate);
			PillEventCollection res = new PillEventCollection();
			res.addAll(accessor.accessorPillEvents.getMissedPillEvents(cal));
			return res;
		}

		@Override
		public long getMissedPillCount(long toDate) throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(toDate);
			return accessor.accessorPillEvents.getMissedPillCount(cal1);
		}

		@Override
		public SchemeItemsCollection getRemovedSchemes() throws RemoteException {
			SchemeItemsCollection res = new SchemeItemsCollection();
			res.addAll(accessor.accessorSchemes.getRemovedSchemes());
			return res;
		}

		@Override
		public int deletePills(long schemeID, boolean fireEvent) {
			// Calls the same accessor method as deletePillsFrom but passes null instead of a start
			// calendar.
			return accessor.accessorPillEvents.deletePillsFrom(schemeID, null, fireEvent);
		}

		@Override
		public int deletePillsFrom(long schemeID, long fromDate, boolean fireEvent) {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
			return accessor.accessorPillEvents.deletePillsFrom(schemeID, cal1, fireEvent);
		}

		@Override
		public void deletePillsFromByStatus(long schemeID, long fromDate, int statusID, boolean fireEvent) throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
			  // The integer status id becomes a PillStatus before the call, and the void accessor
			  // call's result is not returned.
			  accessor.accessorPillEvents.deletePillsFromByStatus(schemeID, cal1, PillStatus.valueOf(statusID), fireEvent);
		}

		@Override
		public int deletePillsPeriod(long schemeID, long fromDate, long toDate, boolean fireEvent) {
	  	       // Both ends of the period become their own calendar. For example, fromDate 0 and
	  	       // toDate 86400000 give calendars one day apart.
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
	  	       GregorianCalendar cal2 = new GregorianCalendar();
		       cal2.setTimeInMillis(toDate);
			return accessor.accessorPillEvents.deletePillsPeriod(schemeID, cal1, cal2, fireEvent);
		}

		@Override
		public int deleteActivePillsPeriod(long schemeID, long fromDate, long toDate, boolean fireEvent) throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
	  	       GregorianCalendar cal2 = new GregorianCalendar();
		       cal2.setTimeInMillis(toDate);
			return accessor.accessorPillEvents.deleteActivePillsPeriod(schemeID, cal1, cal2, fireEvent);
		}

		@Override
		public boolean isPillEventExists(PillEventItem pillEventInfo) {
			return accessor.accessorPillEvents.isPillEventExists(pillEventInfo);
		}

		@Override
		public long addPillEventInfo(PillEventItem pillInfo, boolean fireEvent) {
			return accessor.accessorPillEvents.addPillEventInfo(pillInfo, fireEvent);
		}

		@Override
		public long addPillEvents(PillEventCollection pillEvItems, boolean fireEvent) throws RemoteException {
			return accessor.accessorPillEvents.addPillEvents(pillEvItems, fireEvent);
		}

		@Override
		public int updatePillEventInfo(PillEventItem pillInfo, boolean fireEvent) {
			return accessor.accessorPillEvents.updatePillEventInfo(pillInfo, fireEvent);
		}

		@Override
		public PillEventItem getPillEventInfo(PillEventItem pillEventInfo) {
			return accessor.accessorPillEvents.getPillEventInfo(pillEventInfo);
		}

		@Override
		public PillEventItem getPillEventByID(long id) {
			return accessor.accessorPillEvents.getPillEventByID(id);
		}

		@Override
		public long getCountPills(long schemeID) throws RemoteException {
			return accessor.accessorPillEvents.getCountPills(schemeID);
		}

		@Override
		public String[] loadPillNames() throws RemoteException {
			return accessor.accessorPillNames.loadPillNames();
		}

		@Override
		public PillEventCollection getAllPillEventsByPeriodByOriginalTime(long schemeID, long fromDate, long toDate)
				throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
	  	       GregorianCalendar cal2 = new GregorianCalendar();
		       cal2.setTimeInMillis(toDate);
	 
			return accessor.accessorPillEvents.getAllPillEventsByPeriodByOriginalTime(schemeID, cal1, cal2);
		}

		@Override
		public PillEventCollection getAllPillEventsByPeriod(long schemeID, long fromDate, long toDate)
				throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
	  	       GregorianCalendar cal2 = new GregorianCalendar();
		       cal2.setTimeInMillis(toDate);

			return accessor.accessorPillEvents.getAllPillEventsByPeriod(schemeID, cal1, cal2);
		}

		@Override
		public PillEventCollection getAllPillEventsByPeriodWithNot(String schemeID, long fromDate, long toDate) throws RemoteException {
	  	       GregorianCalendar cal1 = new GregorianCalendar();
		       cal1.setTimeInMillis(fromDate);
	  	       GregorianCalendar cal2 = new GregorianCalendar();
		       cal2.setTimeInMillis(toDate);
			
			return accessor.accessorPillEvents.getAllPillEventsByPeriodWithNot(schemeID, cal1, cal2);
		}

		@Override
		public long getCountPillTimeByStatusPeriod(long schemeID, int statusID,
				long fromDate, long toDate) throws RemoteException {
			// Unlike the period queries above, the date bounds are passed on as raw milliseconds,
			// and only the status id is converted.
			return accessor.accessorPillEvents.getCountPillTimeByStatusPeriod(schemeID, PillStatus.valueOf(statusID), fromDate, toDate);
		}

		@Override
		public long getCountPillTimeByStatusPeriodByOriginalTime(long schemeID,
				int statusID, long fromDate, long toDate) throws RemoteException {
			return accessor.accessorPillEvents.getCountPillTimeByStatusPeriodByOriginalTime(schemeID, PillStatus.valueOf(statusID), fromDate, toDate);
		}

		@Override
	    public PillEventCollection getPillsByStatus(long schemeID, int pillStatusID) throws RemoteException {
			PillEventCollection res = new PillEventCollection();
			res.addAll(accessor.accessorPillEvents.getPillsByStatus(schemeID, PillStatus.valueOf(pillStatusID)));
			return res;
	    }
		
		@Override
		public DoseItem getDosePillEvents(long schemeID, int status) throws RemoteException {
			// The status is passed on as a plain int, not converted to PillStatus as in
			// getPillsByStatus.
			return accessor.accessorPillEvents.getDosePillEvents(schemeID, status);
		}

		@Override
		public long getCountPillsByDate(
				long schemeID,				 
				long fromDate,
				long toDate
			) throws RemoteException{
			  	       GregorianCalendar cal1 = new GregorianCalendar();
				       cal1.setTimeInMillis(fromDate);
			  	       GregorianCalendar cal2 = new GregorianCalendar();
				       cal2.setTimeInMillis(toDate);

				return accessor.accessorPillEvents.getCountPillsByDate(schemeID, cal1, cal2);
			
		}

		@Override
		public long getLastPills(long schemeID) {
			return accessor.accessorPillEvents.getLastPills(schemeID);
		}

		@Override
		public long getLastPillsByStatus(long schemeID, int pillStatusID) {
			return accessor.accessorPillEvents.getLastPillsByStatus(schemeID, PillStatus.valueOf(pillStatusID));
		}

		@Override
		public void updatePills(
				PillEventCollection pillEventCollection,
				int statusid,
				boolean fireEvent
			) throws RemoteException {
			// The whole collection and a single status id go to the accessor in one call.
			accessor.accessorPillEvents.updatePills(pillEventCollection, statusid, fireEvent);
		}

		@Override
		public void updateScheme(SchemeItem schemeItem, boolean fireEvent)
				throws RemoteException {
			accessor.accessorSchemes.updateScheme(schemeItem, fireEvent);
		}

		@Override
		public long getMissedPillDateStart(long schemeID, long toDate) {
  	       GregorianCalendar cal1 = new GregorianCalendar();
	       cal1.setTimeInMillis(toDate);

			// The accessor returns a calendar, and only its epoch milliseconds cross the binder.
			return accessor.accessorPillEvents.getMissedPillDateStart(schemeID, cal1).getTimeInMillis();
		}

		@Override
		public void convertActivePillsToMissed(long schemeID, boolean fireEvent) throws RemoteException {
			accessor.accessorPillEvents.convertActivePillsToMissed(schemeID, fireEvent);			
		}

		@Override
		public PillEventCollection getMissedPillEventsByScheme(long schemeID, long toDate) throws RemoteException {
	  	       GregorianCalendar cal = new GregorianCalendar();
		       cal.setTimeInMillis(toDate);
			PillEventCollection res = new PillEventCollection();
			res.addAll(accessor.accessorPillEvents.getMissedPillEventsByScheme(schemeID, cal));
			return res;
		}

		@Override
		public PillEventItem getNextAlarm(long schemeID, long  sysnow) {
		       // Uses Calendar.getInstance, which gives a calendar for the default locale and time
		       // zone, and then sets it to the caller's time.
		       Calendar calendar = Calendar.getInstance();
		       calendar.setTimeInMillis(sysnow);
			return accessor.accessorPillEvents.getNextAlarm(schemeID, calendar);
		}

		@Override
		public PillEventItem getDelayedPill(long schemeID, long fromDate,
				long toDate) throws RemoteException {
			// The period bounds stay in milliseconds here, with no calendar conversion.
			return accessor.accessorPillEvents.getDelayedPill(schemeID, fromDate, toDate);
		}
	};

	@Override
	public void handleUpdateSchemeEvent(EventChangeType eventChangeType, long schemeID) {
    	Log.i("CommonDataAccessor " + PillModelService.class.getSimpleName(), 
    			"fireEvent " + eventChangeType.toString() + " for scheme " + schemeID );		
		SchemeItem si;
		
		switch (eventChangeType){
		
		// After a scheme update, the scheme is looked up again by id. The check runs only if the
		// scheme still exists and is not already Completed. For example, an update to scheme 5
		// whose state is Completed does nothing.
		case Updated:
	    	si = accessor.accessorSchemes.getSchemeById(schemeID);
    		if(si != null && si.state != SchemeState.Completed)
    			si.isSchemeIsFinished(true);
			break;
		// A pill update takes the same path as Updated, because a changed pill can also end the
		// scheme.
		case UpdatePill:
	    	si = accessor.accessorSchemes.getSchemeById(schemeID);
    		if(si != null && si.state != SchemeState.Completed)
    			si.isSchemeIsFinished(true);
			break;
		// A refresh checks every loaded scheme, but only those whose state is Active. Null entries
		// and schemes in any other state are skipped. Event types with no case here do nothing.
		case Refresh:
	    	for(SchemeItem sh :  accessor.accessorSchemes.getSchemes())
	    	{
	        	if(sh != null && sh.state == SchemeState.Active)
	        		sh.isSchemeIsFinished(true);
	    	}
		}		
	}

}
