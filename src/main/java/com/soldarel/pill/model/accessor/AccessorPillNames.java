/*
 * Reads the list of pill names from a database table, choosing the English table when the device's
 * default language is English. loadPillNames opens the shared accessor's database, runs the query
 * inside a transaction, copies the pill_name column of every row into an array, then closes the
 * database.
 */
package com.soldarel.pill.model.accessor;

import android.database.Cursor;

import com.soldarel.pill.log.Log;

import java.util.ArrayList;
import java.util.Locale;

public class AccessorPillNames {
    private static final String TABLE_NAME = "pill_names";
    private static final String TABLE_NAME_EN = "pill_names_en";

    private final CommonDataAccessor accessor;

    AccessorPillNames(CommonDataAccessor accessor) {
        this.accessor = accessor;
    }

    public String[] loadPillNames() {
        ArrayList<String> pillNames = new ArrayList<String>();
        accessor.openSqlLite(false);
        pillNames.clear();
        pillNames = SQLgetAllNames();
        accessor.closeSqlLite();
        return pillNames.toArray(new String[pillNames.size()]);
    }

    private ArrayList<String> SQLgetAllNames() {

        // The transaction is ended in the finally block whether the query succeeds or throws.
        accessor.dbSQL.db.beginTransaction();
        String table_pills = TABLE_NAME;
        Locale loc = Locale.getDefault();
        if (loc.getLanguage().equals(Locale.ENGLISH.getLanguage()))
            table_pills = TABLE_NAME_EN;

        try {
            Cursor c = accessor.dbSQL.db.query(table_pills, null, null,
                    null, null, null, null);
            return SQLprocessCursor(c);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(this.getClass().getName(), e.getMessage());
            return null;
        } finally {
            accessor.dbSQL.db.endTransaction();
        }
    }

    private ArrayList<String> SQLprocessCursor(Cursor c) {
        ArrayList<String> result = new ArrayList<String>();
        // An empty table yields an empty list, and the cursor is closed after reading.
        if (c.moveToFirst()) {
            do {
                result.add(c.getString(c.getColumnIndex("pill_name")));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

}
