/*
 * Holds CREATE TABLE statements as string constants for five SQLite tables: pill_schemes,
 * pill_events, daily_events, pill_names and pill_names_en. Several constants create the same table
 * name with different column sets, each tagged with a revision number. SQLite rejects CREATE TABLE
 * for a name that already exists, so at most one statement per table name can run against a
 * database unless that table is dropped first. The class only stores text and executes no SQL, and
 * because it is package-private, only code in this package can reach the constants.
 */
package com.soldarel.pill.sqllite;

/**
 * The pill_schemes column sets grow by revision. REV_1 stores markercolor as integer and ends at
 * endDate. REV_13 makes markercolor text and adds pausemode_startpause and
 * pausemode_deltastartdate. REV_14 adds lastPillEvent, and REV_15 adds currentActivityBegin.
 * REV_16 drops pausemode_deltastartdate and adds modified_date, and REV_18 appends five dose
 * columns. Code that reads a column by name can expect it only in a table created from a revision
 * that declares it. Reading pausemode_deltastartdate from a table built with REV_16 or REV_18, for
 * example, fails with no such column.
 */
class SQLiteDBRevisions {
	//   v13
	public static final String REV_13_PILLEVENTS 	= "CREATE TABLE pill_events " +
														"(" +
														"_id integer primary key autoincrement," +
														"schemeID integer," +
														"schemeName text," +		
														"pillTime integer default null," +
														"newPillTime integer default null," +
														"indexPill integer," +
														"status integer default 1," +
														"markerColor text," +
														"markerImage text" +
														");";
	/**
	 * Unlike REV_12_DAYEVENTS, this statement has no weekDay column, and it keeps dose_number and
	 * dose_type, both defaulting to 0. Rows link to a scheme only through the plain schemeID
	 * integer. With no foreign key or unique constraint, SQLite accepts rows whose schemeID
	 * matches no scheme, as well as repeated eventNo values for one scheme. An insert that names
	 * weekDay against a table built from this statement fails with no such column, while eventTime
	 * is null whenever an insert leaves it out.
	 */
	public static final String REV_13_DAYEVENTS 	= "CREATE TABLE daily_events " +
														"(" +
														"_id integer primary key autoincrement," +
														"schemeID integer," +
														"eventNo integer," +
														"eventTime integer default null," +
														"dose_number integer default 0," +
														"dose_type integer default 0," +
														"description text default ''" +
														");";



	/**
	 * Compared with REV_1_SCHEMES, markercolor becomes text and two pausemode columns defaulting
	 * to 0 are added at the end. startdate, durationEndDate, hourlyEventsPeriod, dailyEventsCount,
	 * repeatDate and endDate default to null. When an insert omits them, readers must therefore
	 * handle null for those six columns but can rely on 0 for the two pausemode columns. Other
	 * columns without a default, such as state or durationCount, are also null when omitted. With
	 * autoincrement, SQLite does not reuse the _id of a deleted row, so a schemeID stored
	 * elsewhere does not come to match a newer scheme.
	 */
	public static final String REV_13_SCHEMES		= "CREATE TABLE pill_schemes " +
														"(" +
														"_id integer primary key autoincrement," + 
														"title text," + 
														"markercolor text," + 	
														"markerimage text," + 
														"description text," +	
														"state integer," +							
														"startdate integer default null," +
														"durationType integer," + 
														"durationDimension integer," +	
														"durationEndDate integer default null," + 	
														"durationCount integer," + 
														"recurrenceType integer," + 	
														"recurrenceWeekDays integer," + 
														"recurrenceDimension integer," + 
														"recurrenceInterval integer," + 	
														"hourlyEventsPeriod integer default null," + 	
														"dailyEventsCount integer default null," + 
														"typeOfdayTime integer," + 
														"dependencyType integer," + 	
														"schemeID integer," + 
														"foodReminder integer," + 
														"foodReminderDelta integer," + 
														"repeatType integer," +
														"repeatDimension integer," +
														"repeatDimensionInterval integer," + 
														"repeatCount integer," + 
														"repeatDate integer default null," + 
														"endDate integer default null," +
														"pausemode_startpause integer default 0," +
														"pausemode_deltastartdate integer default 0" +														
														");";

	
	//   v18
	public static final String REV_18_PILLEVENTS 	= "CREATE TABLE pill_events " +
															"(" +
															"_id integer primary key autoincrement," +
															"schemeID integer," +
															"schemeName text," +		
															"pillTime integer default null," +
															"newPillTime integer default null," +
															"indexPill integer," +
															"status integer default 1," +
															"markerColor text," +
															"markerImage text," +
															"doseWhole integer default 1," +
															"doseNumerator integer default 0," + 
															"doseDenominator integer default 1," +
															"dosageValue real default 0," +
															"dosageUnit text default ''" +
															");";
	/**
	 * This brings weekDay back, now defaulting to 0, and replaces dose_number and dose_type with
	 * doseWhole, doseNumerator, doseDenominator, dosageValue and dosageUnit. These are the same
	 * dose columns, with the same defaults, that REV_18_PILLEVENTS and REV_18_SCHEMES declare. An
	 * insert that names only schemeID, eventNo and eventTime therefore gets weekDay 0, doseWhole
	 * 1, doseNumerator 0, doseDenominator 1 and dosageValue 0. Because doseDenominator defaults to
	 * 1 rather than 0, any division by it on such a row does not divide by zero. Inserts still
	 * using dose_number or dose_type fail against a table built from this statement.
	 */
	public static final String REV_18_DAYEVENTS 	= "CREATE TABLE daily_events " +
															"(" +
															"_id integer primary key autoincrement," +
															"schemeID integer," +
															"eventNo integer," +
																
															"weekDay integer default 0," +
															"eventTime integer default null," +
															"doseWhole integer default 1," +
															"doseNumerator integer default 0," + 
															"doseDenominator integer default 1," +
															"dosageValue real default 0," +
															"dosageUnit text default ''," +															
																
															"description text default ''" +															
															");";



	/**
	 * This extends REV_16_SCHEMES by appending doseWhole, doseNumerator, doseDenominator,
	 * dosageValue and dosageUnit, with the same defaults as the daily_events and pill_events
	 * statements of this revision. Like REV_16, it has no pausemode_deltastartdate column, but it
	 * keeps pausemode_startpause, modified_date, lastPillEvent and currentActivityBegin, all
	 * defaulting to 0. As a worked case, an insert that supplies only title yields doseWhole 1,
	 * doseNumerator 0, doseDenominator 1, dosageValue 0, the four columns above at 0, and null in
	 * every column that has no default. Column order here matters only to code that reads columns
	 * by index rather than by name.
	 */
	public static final String REV_18_SCHEMES		= "CREATE TABLE pill_schemes " +
															"(" +
															"_id integer primary key autoincrement," + 
															"title text," + 
															"markercolor text," + 	
															"markerimage text," + 
															"description text," +	
															"state integer," +							
															"startdate integer default null," +
															"durationType integer," + 
															"durationDimension integer," +	
															"durationEndDate integer default null," + 	
															"durationCount integer," + 
															"recurrenceType integer," + 	
															"recurrenceWeekDays integer," + 
															"recurrenceDimension integer," + 
															"recurrenceInterval integer," + 	
															"hourlyEventsPeriod integer default null," + 	
															"dailyEventsCount integer default null," + 
															"typeOfdayTime integer," + 
															"dependencyType integer," + 	
															"schemeID integer," + 
															"foodReminder integer," + 
															"foodReminderDelta integer," + 
															"repeatType integer," +
															"repeatDimension integer," +
															"repeatDimensionInterval integer," + 
															"repeatCount integer," + 
															"repeatDate integer default null," + 
															"endDate integer default null," +
															"pausemode_startpause integer default 0," +
															"modified_date integer default 0," +
															"lastPillEvent integer default 0," + 
															"currentActivityBegin integer default 0," + 
															"doseWhole integer default 1," +
															"doseNumerator integer default 0," + 
															"doseDenominator integer default 1," +
															"dosageValue real default 0," +
															"dosageUnit text default ''" +															
															");";	
	
	
	//-------------------------------------------------
	public static final String REV_1_PILLNAMES_EN   = "CREATE TABLE pill_names_en (_id integer primary key autoincrement,pill_name text" +  
														");";

	//-------------------------------------------------	
	public static final String REV_1_PILLNAMES   = "CREATE TABLE pill_names (_id integer primary key autoincrement,pill_name text" +  
														");";

	//-------------------------------------------------
	public static String REV_1_SCHEMES = "CREATE TABLE pill_schemes (_id integer primary key autoincrement,title text,"
															+ "markercolor integer,"
															+ "markerimage text,"
															+ "description text,"
															+ "state integer,"
															+ "startdate integer default null,"
															+ "durationType integer,"
															+ "durationDimension integer,"
															+ "durationEndDate integer default null,"
															+ "durationCount integer,"
															+ "recurrenceType integer,"
															+ "recurrenceWeekDays integer,"
															+ "recurrenceDimension integer,"
															+ "recurrenceInterval integer,"
															+ "hourlyEventsPeriod integer default null,"
															+ "dailyEventsCount integer default null,"
															+ "typeOfdayTime integer,"
															+ "dependencyType integer,"
															+ "schemeID integer,"
															+ "foodReminder integer,"
															+ "foodReminderDelta integer,"
															+ "repeatType integer,"
															+ "repeatDimension integer,"
															+ "repeatDimensionInterval integer,"
															+ "repeatCount integer,"
															+ "repeatDate integer default null,"
															+ "endDate integer default null" +															
														");";
	//-------------------------------------------------
	public static String REV_12_PILLEVENTS = "CREATE TABLE pill_events (" +
														"_id integer primary key autoincrement," +
														"schemeID integer," +
														"schemeName text," +
														"pillTime integer default null," +
														"newPillTime integer default null," +
														"indexPill integer," +
														"status integer default 1," +
														"markerColor text," +
														"markerImage integer" +
														");";
	//-------------------------------------------------
	public static String REV_12_DAYEVENTS = "CREATE TABLE daily_events (" +
														"_id integer primary key autoincrement," +
														"schemeID integer," +
														"eventNo integer," +
														"weekDay integer," +
														"eventTime integer default null," +
														"dose_number integer default 0," +
														"dose_type integer default 0," +
														"description text default ''" +														

														");";
	
	//-------------------------------------------------
	public static String REV_14_SCHEMES = "CREATE TABLE pill_schemes (_id integer primary key autoincrement,title text,"
															+ "markercolor text,"
															+ "markerimage text,"
															+ "description text,"
															+ "state integer,"
															+ "startdate integer default null,"
															+ "durationType integer,"
															+ "durationDimension integer,"
															+ "durationEndDate integer default null,"
															+ "durationCount integer,"
															+ "recurrenceType integer,"
															+ "recurrenceWeekDays integer,"
															+ "recurrenceDimension integer,"
															+ "recurrenceInterval integer,"
															+ "hourlyEventsPeriod integer default null,"
															+ "dailyEventsCount integer default null,"
															+ "typeOfdayTime integer,"
															+ "dependencyType integer,"
															+ "schemeID integer,"
															+ "foodReminder integer,"
															+ "foodReminderDelta integer,"
															+ "repeatType integer,"
															+ "repeatDimension integer,"
															+ "repeatDimensionInterval integer,"
															+ "repeatCount integer,"
															+ "repeatDate integer default null,"
															+ "endDate integer default null,"
															+ "pausemode_startpause integer default 0,"
															+ "pausemode_deltastartdate integer default 0,"
															+ "lastPillEvent integer default 0" +															
														");";	
	//-------------------------------------------------
	public static String REV_15_SCHEMES = "CREATE TABLE pill_schemes (_id integer primary key autoincrement,title text,"
															+ "markercolor text,"
															+ "markerimage text,"
															+ "description text,"
															+ "state integer,"
															+ "startdate integer default null,"
															+ "durationType integer,"
															+ "durationDimension integer,"
															+ "durationEndDate integer default null,"
															+ "durationCount integer,"
															+ "recurrenceType integer,"
															+ "recurrenceWeekDays integer,"
															+ "recurrenceDimension integer,"
															+ "recurrenceInterval integer,"
															+ "hourlyEventsPeriod integer default null,"
															+ "dailyEventsCount integer default null,"
															+ "typeOfdayTime integer,"
															+ "dependencyType integer,"
															+ "schemeID integer,"
															+ "foodReminder integer,"
															+ "foodReminderDelta integer,"
															+ "repeatType integer,"
															+ "repeatDimension integer,"
															+ "repeatDimensionInterval integer,"
															+ "repeatCount integer,"
															+ "repeatDate integer default null,"
															+ "endDate integer default null,"
															+ "pausemode_startpause integer default 0,"
															+ "pausemode_deltastartdate integer default 0,"
															+ "lastPillEvent integer default 0,"
															+ "currentActivityBegin integer default 0" +															
														");";	
	//-------------------------------------------------	
public static String REV_16_SCHEMES = "CREATE TABLE pill_schemes (_id integer primary key autoincrement,title text,"
															+ "markercolor text,"
															+ "markerimage text,"
															+ "description text,"
															+ "state integer,"
															+ "startdate integer default null,"
															+ "durationType integer,"
															+ "durationDimension integer,"
															+ "durationEndDate integer default null,"
															+ "durationCount integer,"
															+ "recurrenceType integer,"
															+ "recurrenceWeekDays integer,"
															+ "recurrenceDimension integer,"
															+ "recurrenceInterval integer,"
															+ "hourlyEventsPeriod integer default null,"
															+ "dailyEventsCount integer default null,"
															+ "typeOfdayTime integer,"
															+ "dependencyType integer,"
															+ "schemeID integer,"
															+ "foodReminder integer,"
															+ "foodReminderDelta integer,"
															+ "repeatType integer,"
															+ "repeatDimension integer,"
															+ "repeatDimensionInterval integer,"
															+ "repeatCount integer,"
															+ "repeatDate integer default null,"
															+ "endDate integer default null,"
															+ "pausemode_startpause integer default 0,"
															+ "modified_date integer default 0,"
															+ "lastPillEvent integer default 0,"
															+ "currentActivityBegin integer default 0"															
														+ ");";	
}
