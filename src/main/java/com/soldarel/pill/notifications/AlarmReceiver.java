/*
 * Turns a one-time alarm broadcast into a pill reminder for the doses due at that moment.
 * onReceive passes only the one-time alarm action to onAlarmReceived. That method holds a wake
 * lock, reads the due time from the extras and schedules the next alarms. It then counts the
 * Active and Delayed events at that exact time through the shared AlarmSession accessor. When any
 * are due, it posts a notification and writes the same text to every home-screen widget.
 * createInfoNotification is static so AlarmService can post the same notification on a boot start.
 */
package com.soldarel.pill.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.widget.WidgetInfo;

import java.text.DateFormat;
import java.text.Format;
import java.util.GregorianCalendar;

/**
 * Package-private, with no state of its own; AlarmService creates and registers it at runtime, and
 * it reads data only through AlarmSession.DataAccessor.
 */
class AlarmReceiver extends BroadcastReceiver
{
	public AlarmReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(getClass().getName(), "call onReceive(" + context.toString() + "," + intent.toString() + ")");
		
		// AlarmService also registers this receiver for the accept and cancel actions, but those
		// intents fall through here and nothing happens.
		if ("com.soldarel.pills.intents.onetimealarm".equals(intent.getAction()))
		{
			onAlarmReceived(context, intent);
		}
	}
	
	private void onAlarmReceived(Context context, Intent intent)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running through the remote queries and the
		// notification; the finally block releases it on every exit, including the early returns.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
		
		AppSettings settings = new AppSettings(context);
		
		try
		{
			wl.acquire(); 
			
			// Without extras the bundle branch is skipped, so no alarms are rescheduled and
			// nothing is shown.
			long pillTime = 0;
			Bundle b = intent.getExtras();
			
			if (b != null)
			{
				Object pillTimeExtra;
				try
				{
					// Reading an extra unparcels the bundle, which can throw; the alarm is then
					// dropped without rescheduling.
					pillTimeExtra = b.get("pillTime");
				}
				catch (RuntimeException e)
				{
					Log.w(getClass().getName(), "Unreadable pillTime extra");
					return;
				}
				
				// The pill time may arrive either as a calendar or as milliseconds
				if (pillTimeExtra instanceof GregorianCalendar)
					pillTime = ((GregorianCalendar)pillTimeExtra).getTimeInMillis();
				else if (pillTimeExtra instanceof Long)
					pillTime = (Long)pillTimeExtra;
				else
				{
					Log.w(getClass().getName(), "Missing or unsupported pillTime extra");
					return;
				}
				
                // SchemeItem is pointed at the shared accessor before scheduling, because the
                // receiver can run in a fresh process state.
                SchemeItem.setDataStorageAccesor(AlarmSession.DataAccessor);
                // The next alarms are set before the count, so the chain continues even when no
                // dose turns out to be due at this time.
                CommonAlarmServiceHelper.createNextAlarms(settings.getRepeatCount());
				
                long countPillsInPeriod = 0;
				try {
					// Start and end are both pillTime, so only events at exactly that instant are
					// counted. If the second call throws, the first count still stands: 2 from the
					// first call means the notification is still shown.
					countPillsInPeriod += AlarmSession.DataAccessor.getCountPillTimeByStatusPeriod(-1, PillStatus.Active.getId(), pillTime, pillTime);
					countPillsInPeriod += AlarmSession.DataAccessor.getCountPillTimeByStatusPeriod(-1, PillStatus.Delayed.getId(), pillTime, pillTime);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                if (countPillsInPeriod > 0)
                {
                    Format formatter = DateFormat.getTimeInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
                    // The ticker shows the current time when the alarm fires, not pillTime.
                    String msgStr = (context.getString(R.string.ui_get_pill_notification) + " " + formatter.format(System.currentTimeMillis()));
                    
                    String eventContent = "";
                    PillEventCollection pills;
					try {
						pills = AlarmSession.DataAccessor.getAllPillEventsByPeriod(-1, pillTime, pillTime);
						
	                    // Scheme names of due events are joined with ", " and the trailing
	                    // separator is cut, so "A, B, " becomes "A, B". If the query throws, the
	                    // content stays empty but the notification is still posted.
	                    for (PillEventItem item : pills)
	                    {
	                        if (item.pillStatus == PillStatus.Active || item.pillStatus == PillStatus.Delayed)
	                            eventContent += item.schemeName + ", ";
	                    }
	
	                    if (eventContent.endsWith(", "))
	                        eventContent = eventContent.substring(0, eventContent.length() - 2);
	                } catch (RemoteException e) {
						e.printStackTrace();
					}
	
					StringUtils su = new StringUtils(context);
	
					String eventName = StringUtils.asUpperCaseFirstChar(su.stringEventsBuilder(1, "", StringUtils.Padej.Default));
	
	                createInfoNotification(context, msgStr, eventName, eventContent, pillTime);
	                // The widget shows the ticker line and the scheme names on two lines.
	                updateWidgetInfo(context, msgStr + "\n" + eventContent);
                }
			}
		}
		finally
		{
			wl.release();
		}
	}
	
	/**
	 * Tapping opens MainActivity with EventDate and boot=true. FLAG_CANCEL_CURRENT with the fixed
	 * request code 1 replaces the previous PendingIntent, so the extras always match the latest
	 * alert. If reading the sound setting fails, uri stays null and no sound is set.
	 */
	public static void createInfoNotification(Context context, String ticker, String title, String content, long eventTime)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("EventDate", eventTime);
		intent.putExtra("boot", true);
		intent.setClass(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AppSettings settings = new AppSettings(context);
		Uri uri = null;
		
		try
		{
			uri = settings.getNotificationSound();
		}
		catch (Exception e)
		{
			
		}
		
		// The trial package uses its own notification icon
        int iconID = R.drawable.ic_stat_notify;
		PackageManager pm = context.getPackageManager();
		// If the package lookup fails, the default icon is kept.
		try
		{
		     PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		     
		     if ((pi.packageName.matches("com.soldarel.pill.trial")))
		     {
		    	 iconID = R.drawable.ic_stat_notify_trial;
		     }
		} 
		  catch(PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// Vibration waits 1000 ms, vibrates 300 ms, then pauses 1000 ms; the green light is on
		// 1000 ms and off 3000 ms. Auto-cancel removes the alert when tapped.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(iconID)
				.setTicker(ticker)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setWhen(eventTime)
				.setContentTitle(title)
				.setVibrate(new long[] { 1000, 300, 1000 })
				.setContentText(content)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setLights(Color.GREEN, 1000, 3000);
		
		if (uri != null)
		{
			nb.setSound(uri);
		}
		
		Notification notification = nb.build();
		
		// The fixed id 0 makes each alert replace the previous one, and it is the id
		// AlarmService.clearNotifications cancels.
		nm.notify(0, notification);
	}
	
	/**
	 * Every WidgetInfo instance gets the same text; with no widgets the loop does nothing.
	 */
	void updateWidgetInfo(Context context, CharSequence text)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
        ComponentName thisWidget = new ComponentName(context, WidgetInfo.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w(this.getClass().toString(), "Direct " + String.valueOf(allWidgetIds.length));
        
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(
            context.getPackageName(),
                    R.layout.widget);
            
            // Set the text
            remoteViews.setTextViewText(R.id.textViewWidgetTime, text);
            
            Intent intent = new Intent(context, WidgetInfo.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            
            // All widgets share one PendingIntent (request code 0). FLAG_UPDATE_CURRENT refreshes
            // its id list, so a tap broadcasts an update for every current widget.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.textViewWidgetTime, pendingIntent);
            
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
	}
}
