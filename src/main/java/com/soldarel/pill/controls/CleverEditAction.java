/*
 * Actions a CleverEditText can report to its listener.
 */
package com.soldarel.pill.controls;

public enum CleverEditAction {
	EnterPressed, FocusLeft;

}
