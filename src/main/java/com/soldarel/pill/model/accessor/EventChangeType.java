/*
 * Kinds of scheme change passed to fireEvent and receiveEvent.
 */
package com.soldarel.pill.model.accessor;

public enum EventChangeType{
	Added,
	Updated,
	Deleted,
	Refresh,
	UpdatePill,
	ClearCache,
	Notified
}
