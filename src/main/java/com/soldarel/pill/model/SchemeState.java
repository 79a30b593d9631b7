/*
 * Lifecycle states of a scheme, each tied to a fixed integer id that valueOf(int) maps back,
 * throwing IllegalArgumentException for any id outside 0 to 3.
 */
package com.soldarel.pill.model;

public enum SchemeState {
	Active(0), 
	Paused(1), 
	Completed(2), 
	Deleted(3);

	private final int id;

	SchemeState(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
	
    public static SchemeState valueOf(int id) {
        for (SchemeState element : SchemeState.values()) {
            if (element.id == id) {
                return element;
            }
        }
        throw new IllegalArgumentException("There is no value with id '" + id
                + "' in SchemeState enum");
    }
}
