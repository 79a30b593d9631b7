/*
 * Holds one shared static CommonDataAccessor, which stays null until some code assigns it.
 */
package com.soldarel.pill.sqllite;

import com.soldarel.pill.model.accessor.CommonDataAccessor;

abstract class SQLiteConnectionPoll {
	public static CommonDataAccessor accessor = null;
}
