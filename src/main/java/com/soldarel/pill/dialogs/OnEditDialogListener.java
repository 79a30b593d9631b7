package com.soldarel.pill.dialogs;

/**
 * Receives a dialog's result; the tag names the dialog and a null result means it was cancelled.
 */
public interface OnEditDialogListener {
	/**
	 * The tag lets one listener serve several dialogs; DialogWeekdays reports under
	 * "DialogRecurrence".
	 */
	void updateResult(String tag, Object result);
}
