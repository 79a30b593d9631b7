/*
 * Repeat kinds with int ids 0 to 3; valueOf(int) finds the constant by id or throws
 * IllegalArgumentException.
 */
package com.soldarel.pill.model;

public enum RepeatType {
	Never (0),
	ByDate (1),
	In (2),
	Every (3);
	
	private final int id;
	public int getId() {
		return id;
	}
	
	private RepeatType(int id) {
		this.id = id;
	}
	
	public static RepeatType valueOf(int id) {
		for (RepeatType element : RepeatType.values()) {
			if(element.id == id)
				return element;	
		}
		throw new IllegalArgumentException("There is no value with id '" + id + "' in RepeatType enum");
	}
}
