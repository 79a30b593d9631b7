/*
 * Holds the remote data accessor that the service and receiver share.
 */
package com.soldarel.pill.notifications;

import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;

abstract class AlarmSession
{
	public static IRemoteAccessorCollectorAPI DataAccessor = null;
}
