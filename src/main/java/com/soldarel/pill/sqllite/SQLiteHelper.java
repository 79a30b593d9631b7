package com.soldarel.pill.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Opens pillsDB.db at the newest revision (18) of SQLiteDBRevisions. An older database keeps its
 * rows: each table is rebuilt in the newest layout and the columns both layouts share are copied.
 * A pill event is unique per (schemeID, pillTime), so the accessors' insert-or-ignore and
 * insert-or-replace never add a second row for one pill.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "pillsDB.db";
	public static final int DATABASE_VERSION = 18;

	/**
	 * Seed names, inserted only when a names table does not exist yet.
	 */
	private static final String[] PILL_NAMES = { "Аспирин", "Парацетамол", "Ибупрофен",
			"Но-шпа", "Омепразол", "Амоксициллин", "Витамин C", "Витамин D" };
	private static final String[] PILL_NAMES_EN = { "Aspirin", "Paracetamol", "Ibuprofen",
			"Drotaverine", "Omeprazole", "Amoxicillin", "Vitamin C", "Vitamin D" };

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// A restore copies a backup over the open file; with a rollback journal (no write-ahead
		// log beside the file) the open connection then reads the copied data.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		buildNewest(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading does the same as creating: rebuildTable keeps the rows, so every older
		// revision reaches 18 the same way.
		buildNewest(db);
	}

	private void buildNewest(SQLiteDatabase db) {
		rebuildTable(db, "pill_schemes", SQLiteDBRevisions.REV_18_SCHEMES, null);
		// The unique index exists before the rows are copied, so a duplicate (schemeID, pillTime)
		// is dropped by INSERT OR IGNORE, keeping the row with the lowest _id.
		rebuildTable(db, "pill_events", SQLiteDBRevisions.REV_18_PILLEVENTS,
				"CREATE UNIQUE INDEX pill_events_scheme_time ON pill_events(schemeID, pillTime)");
		rebuildTable(db, "daily_events", SQLiteDBRevisions.REV_18_DAYEVENTS, null);
		createNames(db, "pill_names", SQLiteDBRevisions.REV_1_PILLNAMES, PILL_NAMES);
		createNames(db, "pill_names_en", SQLiteDBRevisions.REV_1_PILLNAMES_EN, PILL_NAMES_EN);
	}

	private static void rebuildTable(SQLiteDatabase db, String table, String create, String index) {
		ArrayList<String> oldColumns = columns(db, table);
		if (!oldColumns.isEmpty())
			db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_old");
		db.execSQL(create);
		if (index != null)
			db.execSQL(index);
		if (oldColumns.isEmpty())
			return;
		ArrayList<String> common = columns(db, table);
		// Only columns in both layouts are copied: old (_id, name, dose) and new (_id, name, unit)
		// copy _id and name; new columns take their defaults and dropped ones are lost.
		common.retainAll(oldColumns);
		String list = TextUtils.join(",", common);
		db.execSQL("INSERT OR IGNORE INTO " + table + " (" + list + ") SELECT " + list + " FROM "
				+ table + "_old ORDER BY _id");
		db.execSQL("DROP TABLE " + table + "_old");
	}

	private static void createNames(SQLiteDatabase db, String table, String create, String[] names) {
		// An existing names table is kept as it is, with its rows.
		if (!columns(db, table).isEmpty())
			return;
		db.execSQL(create);
		ContentValues cv = new ContentValues();
		for (String name : names) {
			// One ContentValues is reused; each put replaces the previous name.
			cv.put("pill_name", name);
			db.insert(table, null, cv);
		}
	}

	private static ArrayList<String> columns(SQLiteDatabase db, String table) {
		ArrayList<String> result = new ArrayList<String>();
		// The table name is joined into the SQL; it is only ever called with the fixed names
		// above.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			result.add(c.getString(c.getColumnIndex("name")));
		c.close();
		return result;
	}
}
