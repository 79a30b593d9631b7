/*
 * Maps three functional settings to fixed integer ids; valueOf(int) scans the constants to turn an
 * id back into its constant and throws IllegalArgumentException for an unknown id, for example 4.
 */
package com.soldarel.pill.settings;

public enum FunctionalType 
{
	SET_FF(1),
	SET_LF(2),
	SET_TRIAL(3);
	
    private int id;

    private FunctionalType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static FunctionalType valueOf(int id) {
        FunctionalType[] values = FunctionalType.values();
        for (FunctionalType element : values) {
            if (element.getId() == id) {
                return element;
            }
        }
        throw new IllegalArgumentException("There is no value with id '" + id + "' in FunctionalType enum");
    }
}
