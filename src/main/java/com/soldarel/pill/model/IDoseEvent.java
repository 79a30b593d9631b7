/*
 * Accessors for a dose split into whole, numerator and denominator parts, plus a float dosage
 * value and its unit string.
 */
package com.soldarel.pill.model;

public interface IDoseEvent {
	int getDoseDenominator();
	void setDoseDenominator(int doseDenominator);
	int getDoseNumerator();
	void setDoseNumerator(int doseNumerator);
	int getDoseWhole();
	void setDoseWhole(int doseWhole);
	float getDosageValue();
	void setDosageValue(float dosageValue);
	String getDosageUnit();
	void setDosageUnit(String dosageUnit);
}
