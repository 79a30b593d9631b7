/*
 * Shared intent action strings and a helper that broadcasts a scheme id with one of them.
 */
package com.soldarel.pill.model;

import android.content.Context;
import android.content.Intent;

public abstract class Intents {
	public static final String ALARMSERVICE = "com.soldarel.pills.notifications.AlarmService";
	public static final String MODELSERVICE = "com.soldarel.pills.service.PillModelService";
	public static final String ADD_SQLITE_SCHEME = "com.soldarel.pills.sqllite.intents.add.sqlite.schemes";
	public static final String UPDATE_SQLITE_SCHEME = "com.soldarel.pills.sqllite.intents.update.sqlite.schemes";
	public static final String REMOVE_SQLITE_SCHEME = "com.soldarel.pills.sqllite.intents.remove.sqlite.schemes";
	public static final String REFRESH_SQLITE_SCHEMES = "com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes";
	public static final String CLEAR_CACHE = "com.soldarel.pills.sqllite.intents.refresh.clear.cache";
	public static final String UPDATE_SQLITE_PILL = "com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes";
	public static final String ONETIMEALARM = "com.soldarel.pills.intents.onetimealarm";
    public static final String ACCEPT = "com.soldarel.pills.intents.accept";
    public static final String CANCEL = "com.soldarel.pills.intents.cancel";
	
	/**
	 * Sends an intent with no component or package set, so every receiver registered for the
	 * action gets it. The id is sent as a long extra under the key "ID", so receivers must read it
	 * with a long getter; an int getter returns its default.
	 */
	public static void sendBroadcastCategoryScheme(Context context, String action, long schemeID){
		Intent i = new Intent();
		i.setAction(action);
		i.putExtra("ID", schemeID);
		context.sendBroadcast(i);
	}
}
