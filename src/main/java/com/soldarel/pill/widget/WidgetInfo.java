package com.soldarel.pill.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.soldarel.pill.trial.R;

/**
 * The home-screen widget. It shows the text of the last pill alert, which AlarmReceiver puts on
 * it; an update keeps that text and only renews the tap that asks for the next update.
 */
public class WidgetInfo extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent update = new Intent(context, WidgetInfo.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose ids extra is
		// replaced with the latest set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT);
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			remoteViews.setOnClickPendingIntent(R.id.textViewWidgetTime, pendingIntent);
			// A partial update sets only the tap, so the alert text that AlarmReceiver put on the
			// widget stays; a full update would reset it to the layout's text.
			appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
		}
	}
}
