/*
 * Day-window choices with int ids 0 to 2; valueOf(int) finds the constant by a linear search and
 * throws IllegalArgumentException for an unknown id.
 */
package com.soldarel.pill.model;

public enum DayLightTime {
	DayLight (0),
	FullTime (1),
    Hourly(2);
	
	private final int id;
	public int getId() {
		return id;
	}
	
	private DayLightTime(int id) {
		this.id = id;
	}

	
	public static DayLightTime valueOf(int id) {
		for (DayLightTime element : DayLightTime.values()) {
			if(element.id == id)
				return element;	
		}
		throw new IllegalArgumentException("There is no value with id '" + id + "' in DayLightTime enum");
	}

}
