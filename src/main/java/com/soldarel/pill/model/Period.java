/*
 * Time units with int ids 0 to 3, and an int valueOf that throws IllegalArgumentException for an
 * unknown id.
 */
package com.soldarel.pill.model;

import java.util.EnumSet;

public enum Period {
	Day (0),
	Week (1),
	Month (2),
	Year (3);
	
	/**
	 * EnumSet.range is inclusive and follows declaration order, so this holds Day, Week and Month;
	 * reordering the constants changes its contents.
	 */
	public static final EnumSet<Period> PERIOD_WITHOUT_YEAR = EnumSet.range(Day,Month);
	
	private final int id;
	public int getId() {
		return id;
	}
	
	private Period(int id) {
		this.id = id;
	}

    public static Period valueOf(int id) {
        for (Period element : Period.values()) {
            if(element.id == id)
                return element;
        }
        throw new IllegalArgumentException("There is no value with id '" + id + "' in Period enum");
    }
}
