/*
 * Builds a database at revision 13 by hand from the revision scripts, stores one scheme and two
 * identical pill events, and stamps version 13. It then opens the same file through SQLiteHelper
 * so that the helper's upgrade path runs, and checks the new version and the rows that came
 * through.
 */
package com.soldarel.pill.sqllite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest
{
    /**
     * Reads column 0 of the first row, which suits single-value queries such as count(*). The
     * cursor is closed before the value is returned.
     */
    private static long count(SQLiteDatabase db, String sql)
    {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long result = c.getLong(0);
        c.close();
        return result;
    }

    @Test
    public void aDatabaseOfAnOlderRevisionIsUpgradedWithItsRows()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same path and name as SQLiteHelper, so the helper later opens this file instead
        // of creating an empty one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(SQLiteHelper.DATABASE_NAME), null);
        old.execSQL(SQLiteDBRevisions.REV_13_SCHEMES);
        old.execSQL(SQLiteDBRevisions.REV_13_PILLEVENTS);
        old.execSQL(SQLiteDBRevisions.REV_13_DAYEVENTS);
        ContentValues scheme = new ContentValues();
        scheme.put("title", "Aspirin");
        scheme.put("state", 0);
        old.insert("pill_schemes", null, scheme);
        ContentValues pill = new ContentValues();
        pill.put("schemeID", 1);
        pill.put("pillTime", 1000L);
        pill.put("status", 2);
        old.insert("pill_events", null, pill);
        // The same ContentValues is inserted twice, which gives two rows with identical values.
        old.insert("pill_events", null, pill);
        // Version 13 makes the helper treat the file as an old revision and upgrade it, which is
        // expected to end at 18.
        old.setVersion(13);
        old.close();

        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();

        assertEquals(18, db.getVersion());
        assertEquals(1, count(db, "SELECT count(*) FROM pill_schemes WHERE title = 'Aspirin' AND doseWhole = 1"));
        // Two identical events went in, but only one is expected back, with doseDenominator set to
        // 1.
        assertEquals(1, count(db, "SELECT count(*) FROM pill_events WHERE status = 2 AND doseDenominator = 1"));
        assertEquals(0, count(db, "SELECT count(*) FROM daily_events WHERE weekDay = 0"));
        assertTrue(count(db, "SELECT count(*) FROM pill_names_en") > 0);
        db.close();
    }
}
