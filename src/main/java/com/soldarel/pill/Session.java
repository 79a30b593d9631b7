/*
 * Holds application-wide state in static fields that any class can read or replace: the remote
 * data accessor, the main activity, the scheme cache, the scheme being edited, and flags for
 * notifications, functional mode and the guided tour.
 */
package com.soldarel.pill;

import android.widget.FrameLayout;

import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.settings.FunctionalType;

import java.util.EnumSet;
import java.util.Locale;

public abstract class Session
{

    static public IRemoteAccessorCollectorAPI DataAccessor;
    static public MainActivity                mainActivity;
    static public AdxCache                    adxCache;
    static public SchemeItem                 currentEditableScheme;
    static public String                      toolTipName        = "";

    static public boolean                     notificationsBlocked = false;
    static public boolean                     needNotification     = false;
    static public FunctionalType              isFF                 = FunctionalType.SET_TRIAL;
    /**
     * A clone of the shared empty set, so adding tour steps here never alters TourManagement.EMPTY
     * itself.
     */
    static public EnumSet<TourManagement>     showTour             = TourManagement.EMPTY.clone();
    static public FrameLayout                 overlayFrameLayout   = null;
    static public Locale                      currentLocale        = Locale.getDefault();
    static public int                         SET_NOTIFICATION_SOUND = 17;
    static public int                         MAX_REPEAT_ALARMS    = 5;
    static public long                        days                 = 0;
}
