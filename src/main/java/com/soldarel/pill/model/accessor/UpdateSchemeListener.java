/*
 * Callback for scheme changes, given the change type and the affected item id.
 */
package com.soldarel.pill.model.accessor;

public interface UpdateSchemeListener 
{
	public abstract void handleUpdateSchemeEvent(EventChangeType schemeUpdateType, long schemeDataItemId);
}
