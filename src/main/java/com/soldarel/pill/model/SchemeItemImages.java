/*
 * Pairs each scheme item image kind with a drawable resource name and converts in both directions,
 * from that name to a constant or from a constant's name to the drawable name, returning null on
 * no match.
 */
package com.soldarel.pill.model;

public enum SchemeItemImages {

	tablet("ic_pills_tablet"), pill("ic_pills_pill"), drops("ic_pills_drops"), 
	injection("ic_pills_injection"), mixture("ic_pills_mixture"), procedures("ic_pills_procedures"), 
	spray("ic_pills_spray"), tube("ic_pills_tube");


	private final String value;

	private SchemeItemImages(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Compares against the stored drawable string, so a null argument gives null rather than an
	 * exception.
	 */
	public static SchemeItemImages getValueOf(String value) {
		for (SchemeItemImages type : values()) {
			if (type.value.equals(value))
				return type;
		}
		return null;
	}
	
	/**
	 * Maps an enum name to its drawable name; a null name throws.
	 */
	public static String getValueByName(String name) {
		for (SchemeItemImages type : values()) {
			if (type.name().compareTo(name) == 0)
				return type.value;
		}
		return null;
	}
}
