/*
 * Duration kinds with int ids 0 to 3; valueOf(int) returns the constant whose id matches, or
 * throws IllegalArgumentException.
 */
package com.soldarel.pill.model;

public enum DurationType {
	Always (0),
	ToDate (1),
	Period (2),
	EventsCount (3);
	
	private int id;
	
	public int getId() {
		return id;
	}
	
	private DurationType(int id) {
		this.id = id;
	}
	
	public static DurationType valueOf(int id) {
		for (DurationType element : DurationType.values()) {
			if(element.id == id)
				return element;	
		}
		throw new IllegalArgumentException("There is no value with id '" + id + "' in DurationType enum");
	}
}
