/*
 * Recurrence kinds with int ids 0 to 2; valueOf(int) finds the constant by id or throws
 * IllegalArgumentException.
 */
package com.soldarel.pill.model;

public enum RecurrenceType {
	Everyday (0),
	Through (1),
	ByWeekDays (2);
	
	private final int id;
	public int getId() {
		return id;
	}
	
	private RecurrenceType(int id) {
		this.id = id;
	}

	public static RecurrenceType valueOf(int id) {
		for (RecurrenceType element : RecurrenceType.values()) {
			if(element.id == id)
				return element;	
		}
		throw new IllegalArgumentException("There is no value with id '" + id + "' in RecurrenceType enum");
	}
}
