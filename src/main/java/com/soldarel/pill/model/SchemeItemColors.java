/*
 * Pairs each scheme color name with a fixed packed int value, and looks constants up by that value
 * or by their exact name.
 */
package com.soldarel.pill.model;

public enum SchemeItemColors {
	gray(0xFF969699), red(0xFFFA929E), orange(0xFFF8C471),
		green(0xFFD1DF78), blue(0xFF7FB3D3), violet(0xFFB495C4);

	private final int value;

	private SchemeItemColors(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Scans every constant in declaration order; an unmatched int returns null instead of
	 * throwing, unlike the built-in valueOf(String).
	 */
	public static SchemeItemColors valueOf(int value) {
		for (SchemeItemColors type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}
	
	public static SchemeItemColors getName(String name) {
		for (SchemeItemColors type : values()) {
			if (type.name().equals(name))
				return type;
		}
		return null;
	}
}
