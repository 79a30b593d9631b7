/*
 * Accessors for a dependency type, a food reminder flag with its delta, and a linked scheme id.
 */
package com.soldarel.pill.model;

public interface IDependency {
	DependencyType getDependencyType();
	void setDependencyType(DependencyType dependencyType);
	boolean isFoodReminder();
	void setFoodReminder(boolean foodReminder);
	long getSchemeID();
	void setSchemeID(long schemeID);
	long getFoodReminderDelta();
	void setFoodReminderDelta(long foodReminderDelta);
}
