/*
 * Schedules, cancels and clears the dose reminder alarms. createNextAlarms reads the schemes
 * through AlarmSession.DataAccessor and records each open scheme's past doses and next dose. It
 * stores the Active or Delayed events and hands the earliest upcoming dose to addAlarm, which sets
 * one broadcast bell at that time plus repeat bells 270000 ms apart. Each bell's PendingIntent
 * request code is its time in milliseconds cast to int, so the cancel methods rebuild the same
 * action and codes to find the bells. serviceContext must be set before createNextAlarms runs, and
 * alarmTime passes the last scheduled time from addAlarm to cancelAllAlarms.
 */
package com.soldarel.pill.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.soldarel.pill.Session;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class CommonAlarmServiceHelper {
	  /**
	   * Extra key whose Boolean.TRUE value marks a broadcast as one of these bells.
	   */
	  private static final String ONE_TIME = "onetime";
	  /**
	   * Context used by addAlarm to reach AlarmManager and to build PendingIntents; it must be
	   * non-null before createNextAlarms or addAlarm runs.
	   */
	  public  static Context serviceContext;
	  /** The time of the event whose bells addAlarm set last; cancelAllAlarms cancels them. */
	  private static long alarmTime;

	  
	  /**
	   * Sets bell 0 at newEventDate and bells 1..repeatsCount at newEventDate + i*270000 ms, all
	   * carrying the same intent.
	   */
	  private static void addAlarm(Class<?> cls, PillEventItem pillEventItem,
	      int repeatsCount) {
	    Log.i("com.soldarel.pills.notifications.CommonAlarmServiceHelper", "call addAlarm(" + cls.toString()
	        + "," + pillEventItem.getHash() + "," + repeatsCount + ")");
	    Log.i("com.soldarel.pills.notifications.CommonAlarmServiceHelper", "call addAlarm newEventDate = "
	        + SimpleDateFormat.getTimeInstance().format(pillEventItem.newEventDate));
	    AlarmManager am = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pi;
	    // The cancel methods rebuild an intent with this same action, because PendingIntent
	    // matching compares the action and the request code but not the extras.
	    Intent intent = new Intent();
	    intent.setAction("com.soldarel.pills.intents.onetimealarm");
	    intent.putExtra(ONE_TIME, Boolean.TRUE);
	    intent.putExtra("pillTime", pillEventItem.newEventDate);
	    GregorianCalendar now = new GregorianCalendar();
	    // Remembered so that cancelAllAlarms can later rebuild these request codes.
	    alarmTime = pillEventItem.newEventDate;
	    
	      // Create a new PendingIntent and add it to the AlarmManager
	    
	      // first bell at the event time
	    pi = PendingIntent.getBroadcast(serviceContext, (int)pillEventItem.newEventDate,
	          intent,  PendingIntent.FLAG_CANCEL_CURRENT );
	      // set
	    am.set(AlarmManager.RTC_WAKEUP, pillEventItem.newEventDate, pi);
	    Log.d("com.soldarel.pill.notifications.CommonAlarmServiceHelper", "addAlarm bell # " +0+ " sets to time: "
	        + SimpleDateFormat
	                        .getTimeInstance().format(pillEventItem.newEventDate));
	    //Create bells :)
	    for (int i = 1; i <= repeatsCount; i++) {
	      
	      		// repeated bells every 270000 ms (4.5 minutes)
	      		long addedTime = 270000*i;
	      		// Only repeats already in the past are skipped; bell 0 is always set. Example:
	      		// event at 8:00:00 and now 8:06 gives bell 1 (8:04:30) skipped and bell 2
	      		// (8:09:00) set.
	      		if (now.getTimeInMillis()<=(pillEventItem.newEventDate+addedTime)){
	      		// The request code is the bell time cast to int, so each bell gets its own
	      		// PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
	      		pi = PendingIntent.getBroadcast(serviceContext, (int)(pillEventItem.newEventDate
	      		        +addedTime), intent,  PendingIntent.FLAG_CANCEL_CURRENT );
	        // set
	      	am.set(AlarmManager.RTC_WAKEUP, (pillEventItem.newEventDate+addedTime), pi);
	      	Log.d("com.soldarel.pill.notifications.CommonAlarmServiceHelper", "addAlarm bell # "
	      	        + i + " sets to time: " + SimpleDateFormat
	                  .getTimeInstance().format((pillEventItem.newEventDate+addedTime)));
	      		}
	      		
	    }
	    
	  }

	  /**
	   * Returns true only when the earliest upcoming dose across all schemes lies after the start
	   * of the current minute. Bells are set for that dose only.
	   */
	  public static boolean createNextAlarms(int repeatsCount) {

	    Log.i("com.soldarel.pills.notifications.CommonAlarmServiceHelper",
	        "call createNextAlarms(" + repeatsCount + ")");
	    boolean result = false;
	    GregorianCalendar nowTime = new GregorianCalendar();
	    GregorianCalendar	fromTimePillEvent = new GregorianCalendar();
	    PillEventCollection collectionToStore;
	    PillEventItem earliestAlarm = null;
	    Log.i("CommonAlarmServiceHelper", " createNextAlarms 1 stage");
	    collectionToStore = new PillEventCollection();
	    SchemeItemsCollection scs = null;
	    try {
	      // If this call throws, scs stays null, nothing is stored or scheduled, and false is
	      // returned.
	      scs = AlarmSession.DataAccessor.getSchemes();
	    } catch (RemoteException e1) {
	      e1.printStackTrace();
	    }
	    if (scs != null) {
	      for (SchemeItem schemeItem : scs) {

	    	if (schemeItem.state == SchemeState.Completed || schemeItem.state == SchemeState.Deleted)continue;
	        fromTimePillEvent = schemeItem.getTheOrigin();
	        
	        PillEventCollection pills = new PillEventCollection();
	        // Merges the doses computed from the scheme with those already stored for origin..now,
	        // then reduces them to unique events.
	        pills.addAll(schemeItem.getPillsByPeriod(fromTimePillEvent, nowTime));
	        try {
	          pills.addAll(AlarmSession.DataAccessor.getAllPillEventsByPeriod(
	              schemeItem.id, fromTimePillEvent.getTimeInMillis(), nowTime
	                      .getTimeInMillis()));
	          pills.trimToUniquePills();
	        } catch (RemoteException e) {
	          e.printStackTrace();
	        }
	        long maxPillTimeForScheme = 0;
	        if (pills.size() > 0) {
	        	
	          PillEventItem lastEvent = pills.get(0);
	          if (pills.size() > 1)
	            lastEvent = pills.get(pills.size() - 1);
	          // Takes the scheme period that holds the list's last event in list order, not the
	          // latest dose found below.
	          if (schemeItem.getSchemeMap().getSchemePeriod(lastEvent.eventDate) != null)
	            schemeItem.setCurrentActivityBegin(schemeItem.getSchemeMap()
	                    .getSchemePeriod(lastEvent.eventDate).getBegin());


	          // Hourly schemes take the latest eventDate, other schemes the latest newEventDate;
	          // doses after now (a paused scheme lists its whole days) are skipped: the last dose kept
	          // is never after now.
	          for (int i = 0; i < pills.size(); i++) {
	            if (pills.get(i).eventDate > nowTime.getTimeInMillis())
	              continue;
	            if (schemeItem.getTypeOfdayTime() == DayLightTime.Hourly) {
	              if (maxPillTimeForScheme < pills.get(i).eventDate)
	                maxPillTimeForScheme = pills.get(i).eventDate;
	            } else {
	              if (maxPillTimeForScheme < pills.get(i).newEventDate)
	                maxPillTimeForScheme = pills.get(i).newEventDate;
	            }
	          }
	          // If every listed dose is after now, the maximum stays 0 and the last pill event is
	          // set from 0 ms.
	          schemeItem.setLastPillEvent(CommonSchemeItemHelper
	                  .millsToCalendar(maxPillTimeForScheme));
	          schemeItem.UpdateLastPillEventDB();
	        	
	          collectionToStore.addAll(pills);
	        }
	        // skip events that are already due and find the first one in the future
	        GregorianCalendar c = new GregorianCalendar();
	        PillEventItem nextAlarm;
	        // Walks forward until a dose whose newEventDate is after nowTime is found. Example: a
	        // 9:00 dose at 9:30 moves c to 9:00:01, and the next query returns the dose after it.
	        do{
	        nextAlarm = schemeItem.getNextPillEvent(c);

	        if (nextAlarm != null&&nextAlarm.newEventDate<=nowTime.getTimeInMillis())
	        	{
	        	// The search restarts one second after the skipped event's eventDate, while the
	        	// loop test uses newEventDate.
	        	c.setTimeInMillis(nextAlarm.eventDate);
	        	c.add(Calendar.SECOND, 1);
	        	}
	        }while((nextAlarm != null)&&(nextAlarm.newEventDate<=nowTime.getTimeInMillis())) ;
	        if (nextAlarm != null) {
	        	
	      
	        	// Keeps the upcoming dose with the smallest newEventDate across all schemes; on a
	        	// tie the earlier scheme wins.
	        	if (earliestAlarm == null)
	          earliestAlarm = nextAlarm;
	        	else
	        	  { 
	        	if (nextAlarm.newEventDate<earliestAlarm.newEventDate)
	            earliestAlarm = nextAlarm;
	        	  }
	        
	      
	      
	        	// Adds this scheme's next event, so each scheme's next event is stored.
	        	collectionToStore.add(nextAlarm);
	      }
	    }
	      try {
	    	  
	    	  Log.d("CommonAlarmServiceHelper", "addPillEvents");
	    	    // Only Active or Delayed events are written; a RemoteException stops the writing
	    	    // of the events left in the list.
	    	    for (PillEventItem pi : collectionToStore) {
	    	      if (pi.pillStatus == PillStatus.Active||(pi.pillStatus == PillStatus.Delayed))
	    	            AlarmSession.DataAccessor.addPillEventInfo(pi, false);
	    	    }
	      }catch (RemoteException e) {
	        e.printStackTrace();
	      }
	      if (earliestAlarm != null){
	    	  // Compares with now rounded down to the whole minute. Example: at 10:07:42 the limit
	    	  // is 10:07:00, so a dose at 10:07:30 still counts as upcoming.
	    	  if (earliestAlarm.newEventDate>(System.currentTimeMillis()/60000)*60000)
	    	  result = true;
	    	  // When the dose is not upcoming, it gets bell 0 only, with no repeats.
	    	  if (!result)repeatsCount=0;
	    	  addAlarm(AlarmReceiver.class, earliestAlarm, repeatsCount);
	      }

	    }
	    return result;
	  }
	  
	  /**
	   * Returns true as soon as any not-removed scheme yields an Active or Delayed event at the
	   * latest stored last-pill-event time.
	   */
	  public static boolean hasActualPillEvents(){
		  SchemeItemsCollection scs = new SchemeItemsCollection();
		  GregorianCalendar eventTime = new GregorianCalendar();
		    try {
		      // If the first call throws, scs stays empty and the result is false. If the second
		      // throws, eventTime stays at the current time.
		      scs = Session.DataAccessor.getNotRemovedSchemes();
		      long millis = Session.DataAccessor.getMaxLastPillEventTime();
		      eventTime.setTimeInMillis(millis);
		  }catch (RemoteException e) {
		    e.printStackTrace();
		}
		    ArrayList<PillEventItem> pillEvents = new ArrayList<PillEventItem>( );
		    for (SchemeItem scheme : scs) {
		    	pillEvents.clear();
		    	
		        // The same instant is passed as both the millisecond value and the calendar.
		        pillEvents.addAll(scheme.getPillsByPeriodWithBD(eventTime.getTimeInMillis(), eventTime));
		    	for(PillEventItem pi : pillEvents) {
		    		if (pi.pillStatus == PillStatus.Active||(pi.pillStatus == PillStatus.Delayed))
		    			return true;
		    	}
		    }
		    return false;
	  }
	  
	  /**
	   * Removes every notification this app has posted, not only the alarm ones.
	   */
	  public static void clearNotifications(Context context){
	    Log.i("com.soldarel.pills.notifications.CommonAlarmServiceHelper","call clearNotifications()");
	    NotificationManager mNotificationManager = (NotificationManager) context
	        .getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancelAll();
	  }

  /**
   * Cancels bells 0..MAX_REPEAT_ALARMS for a dose whose bell 0 was keyed by pillTime, using the
   * same time-to-request-code rule as addAlarm.
   */
  public static void cancelAlarmByTime(Context context, long pillTime, boolean clearNotifs) {
    if (clearNotifs) clearNotifications(context);
    Intent intent = new Intent();
    intent.setAction("com.soldarel.pills.intents.onetimealarm");
    for (int i = 0; i <= Session.MAX_REPEAT_ALARMS; i++) {
      long addedTime = 270000*i;
      // Flags 0 return the matching PendingIntent if one exists, so cancel removes the bell that
      // addAlarm set.
      PendingIntent sender = PendingIntent.getBroadcast(context, (int) (pillTime+addedTime), intent, 0);
      AlarmManager alarmManager = (AlarmManager) context
          .getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(sender);
      Log.d("CommonAlarmServiceHelper", "cancelAlarmByTime bell # " + i+" canceled in time:"+SimpleDateFormat.getTimeInstance().format(pillTime+addedTime));
    }
  }

	  /**
	   * Clears all notifications, then cancels the bells keyed from alarmTime. Bells from an
	   * earlier addAlarm call in this process are not reached.
	   */
	  public static void cancelAllAlarms(Context context){
		    clearNotifications(context);
		      // addAlarm keys its bells by their times, and only the next event's bells are set.
		      cancelAlarmByTime(context, alarmTime, false);
		      Log.d("CommonAlarmServiceHelper", "cancelNextAlarmByTime bell # canceled !!!");
		    }
		  
		  /**
		   * Cancels the bells of a scheme's next dose from now, then deletes its Active and
		   * MissedInPause events from now on. With a null da, nothing is cancelled or deleted.
		   */
		  public static void cancelAlarm(IRemoteAccessorCollectorAPI da, Context context, long schemeid) {
		    
                Log.i("com.soldarel.pills.notifications.CommonAlarmServiceHelper",
                    "call cancelAlarm(" + schemeid + ")");
                Intent intent = new Intent();
                intent.setAction("com.soldarel.pills.intents.onetimealarm");
                if (da != null) {
                  try {
                    SchemeItem sItem = da.getSchemeById(schemeid);
                    if (sItem != null) {
                      GregorianCalendar date = new GregorianCalendar();
                      // The dose is looked up from the current time, so its newEventDate has to
                      // equal the time addAlarm used for the bells to be found.
                      PillEventItem pItem = sItem.getNextPillEvent(date);
                      if (pItem != null) {
                              
                      long millis = pItem.newEventDate;
                        for (int i = 0; i <= Session.MAX_REPEAT_ALARMS; i++) {
                          long addedTime = 270000*i;
                          PendingIntent sender = PendingIntent.getBroadcast(context, (int) (millis+addedTime),
                      	      intent, 0);
                      	  AlarmManager alarmManager = (AlarmManager) context
                      	        .getSystemService(Context.ALARM_SERVICE);
                      	  alarmManager.cancel(sender);
                      	  Log.d("CommonAlarmServiceHelper", "cancelAlarm bell # " + i + " canceled in time:"+SimpleDateFormat.getTimeInstance().format(millis+addedTime));
                        }
                      
                      }
                      
                }

              } catch (RemoteException e) {

                e.printStackTrace();
              }
	    
	    
        }
        // Runs even when the lookup above failed or found no scheme.
        if (da != null) {
        try {
          Calendar cal = Calendar.getInstance();
          // The scheme id is narrowed to int for the accessor; the false flag is passed unchanged
          // to both deletions.
          da.deletePillsFromByStatus((int)schemeid,cal.getTimeInMillis(),PillStatus.Active.getId(),false);
          da.deletePillsFromByStatus((int)schemeid,cal.getTimeInMillis(),PillStatus.MissedInPause.getId(),false);
        } catch (RemoteException e) {
          
          e.printStackTrace();
        }
        }
	  }
}
