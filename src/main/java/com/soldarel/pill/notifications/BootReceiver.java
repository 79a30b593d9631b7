package com.soldarel.pill.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the alarm service after the device starts, so the alarms are set again and a dose left
 * open is alerted.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action reaching this receiver is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// setClass makes the intent explicit; the action and the "boot" extra let the service
			// tell a start after boot from other starts.
			Intent alarmService = new Intent("com.soldarel.pills.notifications.AlarmService");
			alarmService.setClass(context, AlarmService.class);
			alarmService.putExtra("boot", true);
			context.startService(alarmService);
		}
	}
}
