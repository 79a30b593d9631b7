/*
 * Background service that keeps pill alarms scheduled. onCreate starts and binds the model
 * service, then returns. When the connection arrives, the remote accessor is stored in
 * AlarmSession. The receivers are registered, the schemes are loaded, and CreateAlarms schedules
 * alarms and joins the CommonDataAccessor listeners. After that, each scheme change reaches
 * handleUpdateSchemeEvent, which reschedules, and for deletions first cancels that scheme's alarms
 * and its notification. isBootStart must be set by onStartCommand or onBind before the connection
 * arrives for the boot-time notification to be posted. onDestroy undoes the binding, receivers and
 * listener.
 */
package com.soldarel.pill.notifications;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.soldarel.pill.log.ExceptionHandler;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.sqllite.SQLiteBroadcastReceiver;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

import java.text.DateFormat;
import java.text.Format;
import java.util.Date;

public class AlarmService extends Service implements UpdateSchemeListener
{
    /**
     * Static, so serviceRunning can be checked without binding; true from onCreate until
     * onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * Read only in CreateAlarms, which runs once the connection is established.
     */
    private boolean isBootStart = false;
    /**
     * Created in onServiceConnected, so null until the model service connects; onDestroy relies on
     * that.
     */
    private AlarmReceiver mAlarmReceiver;
    private SQLiteBroadcastReceiver mSQLiteChangesReceiver;
    private int repeatCount = 0;

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.i("AlarmService", "Service connection established");

			// that's how we get the client side of the IPC connection
			AlarmSession.DataAccessor = IRemoteAccessorCollectorAPI.Stub.asInterface(service);
	                
			SchemeItem.setDataStorageAccesor(AlarmSession.DataAccessor);
			
	        // Receivers are registered only once AlarmSession.DataAccessor is set, because
	        // AlarmReceiver queries through it.
	        mAlarmReceiver = new AlarmReceiver();
	        
	    	IntentFilter fi = new IntentFilter();
	    	fi.addAction("com.soldarel.pills.intents.onetimealarm");
	    	fi.addAction("com.soldarel.pills.intents.accept");
	    	fi.addAction("com.soldarel.pills.intents.cancel");
	    	
	    	registerReceiver(mAlarmReceiver, fi);
	    	
	        mSQLiteChangesReceiver = new SQLiteBroadcastReceiver();
	        
	    	IntentFilter filt = new IntentFilter();
	    	filt.addAction("com.soldarel.pills.sqllite.intents.add.sqlite.schemes");
	    	filt.addAction("com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes");
	    	filt.addAction("com.soldarel.pills.sqllite.intents.remove.sqlite.schemes");
	    	filt.addAction("com.soldarel.pills.sqllite.intents.update.sqlite.schemes");
	    	filt.addAction("com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes");
	    	filt.addAction("com.soldarel.pills.sqllite.intents.refresh.clear.cache");

	    	registerReceiver(mSQLiteChangesReceiver, filt);
			
			try
			{
				// using the client side of the IPC connection
				AlarmSession.DataAccessor.loadSchemes();
				CreateAlarms();
			}
			catch (RemoteException e)
			{
				Log.e("AlarmService", "Failed test", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only logs; AlarmSession.DataAccessor keeps the old proxy.
			Log.i("AlarmService", "Service connection closed");
		}
	};
	
	/**
	 * Uses the repeatCount read in onCreate. On a boot start it also alerts for the latest event
	 * time still holding due doses. The ticker formats pillTime here, unlike AlarmReceiver, which
	 * uses the current time.
	 */
	void CreateAlarms()
	{
		Log.i(getClass().getName(), "call CreateAlarms() isBootStart = " + Boolean.toString(isBootStart));
		
		CommonAlarmServiceHelper.serviceContext = getApplicationContext();
		SchemeItem.setDataStorageAccesor(AlarmSession.DataAccessor);
		// Registering here ties scheme-change callbacks to a live accessor; onDestroy removes the
		// listener.
		CommonDataAccessor.addEventListener(this);
		
		/*
		 * Create alarms; on boot start also notify about pending events
		 */
    	
        CommonAlarmServiceHelper.createNextAlarms(repeatCount);
        
        if (isBootStart)
        {
			try
			{
		        // Start and end both equal this time, so only events at that exact instant are
		        // counted and listed.
		        long pillTime = AlarmSession.DataAccessor.getMaxLastPillEventTime();
				
				long countPillsInPeriod = 0;
				countPillsInPeriod += AlarmSession.DataAccessor.getCountPillTimeByStatusPeriod(-1, PillStatus.Active.getId(), pillTime, pillTime);
				countPillsInPeriod += AlarmSession.DataAccessor.getCountPillTimeByStatusPeriod(-1, PillStatus.Delayed.getId(), pillTime, pillTime);
				
		        if (countPillsInPeriod > 0)
		        {
		            Format formatter = DateFormat.getTimeInstance(DateFormat.SHORT, getApplicationContext().getResources().getConfiguration().locale);
		            String msgStr = (getApplicationContext().getString(R.string.ui_get_pill_notification) + " " + formatter.format(new Date(pillTime)));
					
					String eventContent = "";
					PillEventCollection pills;
					try
					{
						pills = AlarmSession.DataAccessor.getAllPillEventsByPeriod(-1, pillTime, pillTime);
						
		                for (PillEventItem item : pills)
		                {
		                    if (item.pillStatus == PillStatus.Active || item.pillStatus == PillStatus.Delayed)
		                        eventContent += item.schemeName + ", ";
		                }
		
		                if (eventContent.endsWith(", "))
		                    eventContent = eventContent.substring(0, eventContent.length() - 2);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
			
					StringUtils su = new StringUtils(getApplicationContext());
					
					String eventName = StringUtils.asUpperCaseFirstChar(su.stringEventsBuilder(1, "", StringUtils.Padej.Default));
					
					AlarmReceiver.createInfoNotification(getApplicationContext(), msgStr, eventName, eventContent, pillTime);
		        }
	        }
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
        }
	}

	@Override
	public void handleUpdateSchemeEvent(EventChangeType type, long schemeID)
	{
		Log.i(getClass().getName(), "call handleUpdateSchemeEvent(" + type.toString() + "," + schemeID + ")");
		// Re-read on every change so an edited repeat setting applies to the next rescheduling.
		repeatCount = new AppSettings(getApplicationContext()).getRepeatCount();
		
		// Only Deleted cancels alarms and clears notifications, then sets the next alarm of the
		// schemes left. Every other listed type reschedules, and any type not listed is ignored.
		if (type == EventChangeType.Deleted)
		{
			Log.d("AlarmService", "handleUpdateSchemeEvent - Deleted");
			// Alarms of the deleted scheme are cancelled before rescheduling, so none of them
			// survive the new schedule.
			CommonAlarmServiceHelper.cancelAlarm(AlarmSession.DataAccessor, getApplicationContext(), schemeID);
	        clearNotifications(schemeID);
	        CommonAlarmServiceHelper.createNextAlarms(repeatCount);
		}
		
		if (type == EventChangeType.Updated)
		{
			Log.d("AlarmService", "handleUpdateSchemeEvent - Updated");
	        CommonAlarmServiceHelper.createNextAlarms(repeatCount);
		}
		
		if (type == EventChangeType.Added)
		{
			Log.d("AlarmService", "handleUpdateSchemeEvent - Added");
	        CommonAlarmServiceHelper.createNextAlarms(repeatCount);
		}
		
		if (type == EventChangeType.UpdatePill)
		{
			Log.d("AlarmService", "handleUpdateSchemeEvent - UpdatePill");
	        CommonAlarmServiceHelper.createNextAlarms(repeatCount);
		}
	}
	
	void clearNotifications(long schemeID)
	{
		Log.i(getClass().getName(), "call handleUpdateSchemeEvent(" + schemeID + ")");
		
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The pill alert is posted with id 0 (createInfoNotification); a removed scheme's doses
        // are no longer due, and doses of other schemes still due are alerted again by their bells.
        manager.cancel(0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The extra defaults to true, so any start intent without "boot" counts as a boot start. A
		// false extra or a null intent leaves the flag unchanged.
		if (intent != null && intent.getBooleanExtra("boot", true))
			isBootStart = true;
		
		// START_STICKY has the system recreate the service after it is killed, redelivering a null
		// intent.
		return AlarmService.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i("AlarmService", "call onBind(" + intent.toString() + ")");

		if (intent != null)
			isBootStart = intent.getBooleanExtra("boot", true);
		
		return null;
	}
	
	@Override
	public void onRebind (Intent intent){
		super.onRebind(intent);
	}

	public static boolean serviceRunning()
	{
		return isRunning;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		isRunning = true;
		
		Log.i(getClass().getName(), "call onCreate()");

		ExceptionHandler.register(getApplicationContext(), "http://trace.example/trace/trace.php");
		
		// Create binding here;
		Intent intentModelService = new Intent("com.soldarel.pills.service.PillModelService");
		intentModelService.setPackage(getPackageName());
		startService(intentModelService);
		bindService(intentModelService, serviceConnection, Context.BIND_AUTO_CREATE);
		
		AppSettings settings = new AppSettings(getApplicationContext());
		// repeatCount is read here and again on every scheme change, as the receiver reads it on
		// every alarm.
		repeatCount = settings.getRepeatCount();
	}

	@Override
	public void onDestroy()
	{
		Log.i(getClass().getName(), "call onDestroy()");
		
		super.onDestroy();
		
		// Unbind service here
		unbindService(serviceConnection);
        // The receivers exist only after a successful connection. If the connection never
        // happened, these fields are null and there is nothing to unregister.
        if (mSQLiteChangesReceiver != null)
        	unregisterReceiver(mSQLiteChangesReceiver);
        if (mAlarmReceiver != null)
        	unregisterReceiver(mAlarmReceiver);
		// Matches the addEventListener in CreateAlarms, so no changes reach a destroyed service.
		CommonDataAccessor.removeEventListener(this);
		
		isRunning = false;
	}
}
