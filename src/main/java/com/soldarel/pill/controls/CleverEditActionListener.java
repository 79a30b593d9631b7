/*
 * Receives the action a CleverEditText reports, such as Enter being pressed.
 */
package com.soldarel.pill.controls;

public interface CleverEditActionListener {
	void onCleverEditAction(CleverEditAction action);
}
