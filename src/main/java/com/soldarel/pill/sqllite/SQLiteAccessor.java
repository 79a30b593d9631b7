/*
 * Opens a SQLiteHelper database, writable or readable as the constructor flag selects, and exposes
 * it through the public db field until Close closes the helper.
 */
package com.soldarel.pill.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteAccessor {
	private boolean isOpened = false;
	private SQLiteHelper helper;
	public SQLiteDatabase db;
	//-------------------------------------------------
	public SQLiteAccessor(Context context, boolean isWritable) {
		if (isOpened == false) {
			helper = new SQLiteHelper(context);
			if (isWritable)
				db = helper.getWritableDatabase();
			else
				db = helper.getReadableDatabase();
			// This flag becomes true only here and false only in Close, so isOpened reports
			// whether Close has run since construction.
			isOpened = true;	
		}
	}
	//------------------------------------------	
	public void Close() {
		helper.close();
		isOpened = false;
	}
	//------------------------------------------
	public boolean isOpened()
	{
		return isOpened;
	}
	//------------------------------------------
}
