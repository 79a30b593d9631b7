/*
 * Reacts to six broadcast actions that report scheme changes or a one-time alarm. For actions
 * carrying an ID extra, it reads that Long and clears cached SchemeItem data for that id or for
 * all ids. It then forwards a matching EventChangeType and id to CommonDataAccessor.receiveEvent.
 * Intents with any other action are ignored.
 */
package com.soldarel.pill.sqllite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;

public class SQLiteBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(this.getClass().getName(), "Broadcast Intent Detected.");
		if (	intent.getAction() == "com.soldarel.pills.sqllite.intents.add.sqlite.schemes"  || 
				intent.getAction() == "com.soldarel.pills.sqllite.intents.remove.sqlite.schemes" ||
				intent.getAction() == "com.soldarel.pills.sqllite.intents.update.sqlite.schemes" ||
				intent.getAction() == "com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes" ||				
				intent.getAction() == "com.soldarel.pills.intents.onetimealarm" ||
				intent.getAction() == "com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes") {
			
			Bundle extras = intent.getExtras();
			// Without extras nothing is forwarded, the one-time alarm included, although that
			// branch reads no extra.
			if (extras != null) {
				long id = 0;
				// The one-time alarm reports Notified with id left at its initial 0.
				if (intent.getAction() == "com.soldarel.pills.intents.onetimealarm") {
					Log.i(this.getClass().getName(), "ONETIMEALARM");
					CommonDataAccessor.receiveEvent(EventChangeType.Notified, id);
					
				} else {
				
					if (intent.getAction() == "com.soldarel.pills.sqllite.intents.add.sqlite.schemes") {
						// The ID extra is cast to Long and unboxed; if it is absent, the unboxing
						// throws NullPointerException.
						id = (Long) extras.get("ID");
						Log.i(this.getClass().getName(), "ADD_SQLITE_SCHEME");
						CommonDataAccessor.receiveEvent(EventChangeType.Added, id);
					}
					if (intent.getAction() == "com.soldarel.pills.sqllite.intents.remove.sqlite.schemes") {
						id = (Long) extras.get("ID");
						Log.i(this.getClass().getName(), "REMOVE_SQLITE_SCHEME");
						// Clearing comes before receiveEvent, so handlers reached from the Deleted
						// event run after this id's cache entry is gone.
						SchemeItem.clearCache(id);
						CommonDataAccessor.receiveEvent(EventChangeType.Deleted, id);			
					}
					if (intent.getAction() == "com.soldarel.pills.sqllite.intents.update.sqlite.schemes") {
						id = (Long) extras.get("ID");
						Log.i(this.getClass().getName(), "UPDATE_SQLITE_SCHEME");
						SchemeItem.clearCache(id);
						CommonDataAccessor.receiveEvent(EventChangeType.Updated, id);			
					}
					if (intent.getAction() == "com.soldarel.pills.sqllite.intents.refresh.sqlite.schemes") {
						id = (Long) extras.get("ID");
						Log.i(this.getClass().getName(), "REFRESH_SQLITE_SCHEMES");
						// Refresh clears the whole cache and always sends 0L; the ID read above is
						// not forwarded.
						SchemeItem.clearAll();
						CommonDataAccessor.receiveEvent(EventChangeType.Refresh, 0L);			
					}
					if (intent.getAction() == "com.soldarel.pills.sqllite.intents.updatepill.sqlite.schemes") {
						id = (Long) extras.get("ID");
						Log.i(this.getClass().getName(), "UPDATE_SQLITE_PILL");
						SchemeItem.clearCache(id);
						CommonDataAccessor.receiveEvent(EventChangeType.UpdatePill, id);
												
					}					
				}
				
			}	
		}
	}
}
