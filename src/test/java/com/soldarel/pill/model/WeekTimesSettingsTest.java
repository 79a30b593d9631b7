/*
 * Checks two parts of the weekly timing model: a time given for one weekday replaces the everyday
 * time on that day only, and a set of weekdays packs into an int bit mask and unpacks back to the
 * same set.
 */
package com.soldarel.pill.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import org.junit.Test;

public class WeekTimesSettingsTest
{
    /**
     * Milliseconds in an hour: TimeSetting takes a time of day in milliseconds since midnight, so
     * 8 * HOUR + 30 * 60000 is 8:30.
     */
    private static final int HOUR = 3600000;

    @Test
    public void aTimeMovedForOneWeekdayOverridesTheDefaultOnlyThatDay()
    {
        WeekTimesSettings times = new WeekTimesSettings();
        times.add(new TimeSetting(0, 8 * HOUR + 30 * 60000));
        times.add(new TimeSetting(0, 10 * HOUR, Calendar.MONDAY));

        GregorianCalendar monday = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 23, 59);
        GregorianCalendar tuesday = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 1, 5);
        // getTimeInDay rewrites each calendar in place to the dose time of its own date: the
        // late-evening Monday moves back to 10:00, the early Tuesday forward to 8:30 on the same
        // day of month.
        times.getTimeInDay(monday, 0);
        times.getTimeInDay(tuesday, 0);

        assertEquals(10, monday.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, monday.get(Calendar.MINUTE));
        assertEquals(8, tuesday.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, tuesday.get(Calendar.MINUTE));
        assertEquals(15, tuesday.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void chosenWeekdaysSurviveTheirEncoding()
    {
        EnumSet<WeekDays> days = EnumSet.of(WeekDays.MONDAY, WeekDays.FRIDAY, WeekDays.SUNDAY);
        // The chosen days give the bits 1, 2 and 32, so the mask is 35, and 127, all seven low
        // bits set, decodes to the whole week.
        assertEquals(1 + 2 + 32, WeekDays.encode(days));
        assertEquals(days, WeekDays.decode(WeekDays.encode(days)));
        assertEquals(WeekDays.THE_WHOLE_WEEK, WeekDays.decode(127));
    }
}
