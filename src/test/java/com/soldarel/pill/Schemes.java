/*
 * Builds SchemeItem objects for tests through one constructor call with fixed defaults, after
 * first setting SchemeItem's static day settings. daily is the everyday case of scheme, with doses
 * spread over the day light and a course counted in days.
 */
package com.soldarel.pill;

import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.DependencyType;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.WeekDays;

/**
 * Schemes built the way the wizard builds them.
 */
public final class Schemes
{
    public static SchemeItem scheme(String title, long start, RecurrenceType recurrence, Period dimension,
            DayLightTime dayTime, int perDayOrHours, DurationType durationType, Period durationDimension,
            int durationCount)
    {
        // the day of the default settings, as the wizard takes it before it builds a scheme
        SchemeItem.DayLightStartInMinutes = 8 * 60;
        // These are statics shared by every scheme, so each call resets them to 8:00 to 22:00 with
        // a 15-minute rounding, undoing any test that changed them.
        SchemeItem.DayLightEndInMinutes = 22 * 60;
        SchemeItem.RoundTimeEventsInMinutes = 15;
        // perDayOrHours fills two arguments, and the week days are a clone rather than the shared
        // constant.
        return new SchemeItem(0, title, "red", "tablet", "", SchemeState.Active, start, durationType,
                durationDimension, System.currentTimeMillis(), durationCount, recurrence,
                WeekDays.THE_WHOLE_WEEK.clone(), dimension, 1, perDayOrHours, perDayOrHours, dayTime,
                DependencyType.Independent, 0, false, 0, RepeatType.Never, Period.Day, 10, 4,
                System.currentTimeMillis(), null, null, null, null, null, 1, 0, 1, 0.0f, "");
    }

    public static SchemeItem daily(String title, long start, int perDay, int days)
    {
        return scheme(title, start, RecurrenceType.Everyday, Period.Day, DayLightTime.DayLight, perDay,
                DurationType.Period, Period.Day, days);
    }
}
