/*
 * Dependency kinds with int ids 0 to 6; valueOf(int) scans the constants and throws
 * IllegalArgumentException when no id matches.
 */
package com.soldarel.pill.model;

public enum DependencyType {
	Independent (0),
	BeforeFood (1),
	AfterFood (2),
	WithFood (3),
	BeforePill (4),
	AfterPill (5),
	WithPill (6);
	
	private final int id;
	public int getId() {
		return id;
	}
	
	private DependencyType(int id) {
		this.id = id;
	}
	
	public static DependencyType valueOf(int id) {
		for (DependencyType element : DependencyType.values()) {
			if(element.id == id)
				return element;	
		}
		throw new IllegalArgumentException("There is no value with id '" + id + "' in Dependency enum");
	}

}
