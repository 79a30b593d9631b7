/*
 * Tests SchemeItem's next-pill and period computations over months, years, hourly steps, a day
 * light that crosses midnight and a one-month course. It also sends a scheme by link and by XML in
 * a zone west of UTC. Schemes.scheme resets the day to start at 8:00, so a single dose lands at
 * 8:00.
 */
package com.soldarel.pill.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.soldarel.pill.Host;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.model.alarm.PillEventItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The next pill and the pills of a period, as the alarms and the calendar ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeItemTest
{
    @Before
    public void bind()
    {
        Host.startServices();
    }

    @After
    public void stop()
    {
        Host.stop();
    }

    private static SchemeItem through(GregorianCalendar start, Period period)
    {
        return Schemes.scheme("Through", start.getTimeInMillis(), RecurrenceType.Through, period,
                DayLightTime.DayLight, 1, DurationType.Always, Period.Day, 10);
    }

    private static long at(int year, int month, int day, int hour, int minute)
    {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    private static long next(SchemeItem scheme, long time)
    {
        GregorianCalendar query = new GregorianCalendar();
        query.setTimeInMillis(time);
        return scheme.getNextPill(query);
    }

    @Test
    public void aMonthlyPillComesOnTheStartDayOfTheNextDueMonth()
    {
        SchemeItem monthly = through(new GregorianCalendar(2025, 0, 15), Period.Month);

        // From a start on the 15th, a query on the 20th of January or the 10th of February gives
        // the 15th of February at 8:00; one on the 20th of February gives March.
        assertEquals(at(2025, 1, 15, 8, 0), next(monthly, at(2025, 0, 20, 0, 0)));
        assertEquals(at(2025, 1, 15, 8, 0), next(monthly, at(2025, 1, 10, 0, 0)));
        assertEquals(at(2025, 2, 15, 8, 0), next(monthly, at(2025, 1, 20, 0, 0)));
        // a pill just taken is not the next one, or the alarms would step on it forever
        assertEquals(at(2025, 1, 15, 8, 0), next(monthly, at(2025, 0, 15, 8, 0) + 1000));

        SchemeItem fromDecember = through(new GregorianCalendar(2024, 11, 15), Period.Month);
        assertEquals(at(2025, 1, 15, 8, 0), next(fromDecember, at(2025, 0, 20, 0, 0)));
    }

    @Test
    public void aMonthlySchemeKeepsItsDayInLongerMonths()
    {
        SchemeItem monthly = through(new GregorianCalendar(2025, 0, 31), Period.Month);
        ArrayList<PillEventItem> pills = monthly.getPillsByPeriod(new GregorianCalendar(2025, 0, 1),
                new GregorianCalendar(2025, 3, 30, 23, 0));

        // A start on the 31st gives four pills through April: the 31st of January, the 28th of
        // February, then the 31st of March and the 30th of April, so the short month does not
        // shift the later ones.
        assertEquals(4, pills.size());
        assertEquals(at(2025, 1, 28, 8, 0), pills.get(1).eventDate);
        assertEquals(at(2025, 2, 31, 8, 0), pills.get(2).eventDate);
        assertEquals(at(2025, 3, 30, 8, 0), next(monthly, at(2025, 3, 1, 0, 0)));
    }

    @Test
    public void aYearlyPillComesOnceAYear()
    {
        SchemeItem yearly = through(new GregorianCalendar(2024, 2, 10), Period.Year);

        // A start in March, queried in April of the next year, skips to March of the year after;
        // queried at 9:00 on a due day, after its 8:00 dose, it gives the same day a year on.
        assertEquals(at(2026, 2, 10, 8, 0), next(yearly, at(2025, 3, 1, 0, 0)));
        assertEquals(at(2025, 2, 10, 8, 0), next(yearly, at(2024, 2, 10, 9, 0)));
    }

    @Test
    public void anHourlySchemeStaysOnItsStepsAfterMonths()
    {
        SchemeItem hourly = Schemes.scheme("Hourly", at(2025, 0, 1, 0, 0), RecurrenceType.Everyday,
                Period.Day, DayLightTime.Hourly, 8, DurationType.Always, Period.Day, 10);

        // With 8 hours between doses counted from the midnight start, the steps fall at 0:00, 8:00
        // and 16:00, so 1:00 gives 8:00 and 9:00 gives 16:00, months later too.
        assertEquals(at(2025, 0, 24, 8, 0), next(hourly, at(2025, 0, 24, 1, 0)));
        assertEquals(at(2025, 1, 5, 8, 0), next(hourly, at(2025, 1, 5, 1, 0)));
        assertEquals(at(2025, 3, 2, 16, 0), next(hourly, at(2025, 3, 2, 9, 0)));
    }

    @Test
    public void withoutStorageTheNextPillIsTheComputedOne()
    {
        SchemeItem daily = Schemes.daily("Daily", at(2025, 0, 1, 0, 0), 1, 10);
        GregorianCalendar query = new GregorianCalendar();
        query.setTimeInMillis(at(2025, 0, 3, 9, 0));

        // The storage accessor is static. With it set to null, the event comes from the scheme
        // alone: after 8:00 on the 3rd, the next daily dose is 8:00 on the 4th.
        SchemeItem.setDataStorageAccesor(null);
        assertEquals(at(2025, 0, 4, 8, 0), daily.getNextPillEvent(query).newEventDate);
    }

    @Test
    public void aDayEndingAfterMidnightSpreadsItsDosesUpToItsEnd()
    {
        // An end before the start means the day runs past midnight. From 20:00 to 2:00 is six
        // hours, and three doses give 20, 23 and 26 hours, the last kept above 24 rather than
        // wrapped to 2.
        SchemeItem.DayLightStartInMinutes = 20 * 60;
        SchemeItem.DayLightEndInMinutes = 2 * 60;
        SchemeItem.RoundTimeEventsInMinutes = 15;

        ArrayList<Integer> times = CommonSchemeItemHelper.getDefaultTimesInDay(DayLightTime.DayLight, 3);

        // 20:00, 23:00 and 2:00 of the next day
        assertEquals(20 * 3600000, (int) times.get(0));
        assertEquals(23 * 3600000, (int) times.get(1));
        assertEquals(26 * 3600000, (int) times.get(2));
    }

    @Test
    public void aCourseOfOneMonthEndsInTheMonthAfter()
    {
        SchemeItem course = Schemes.scheme("Course", at(2025, 0, 30, 0, 0), RecurrenceType.Everyday,
                Period.Day, DayLightTime.DayLight, 1, DurationType.Period, Period.Month, 1);

        // A one-month course from the 30th of January ends in month 1, February, which has no
        // 30th; one dose a day gives 29 pills.
        GregorianCalendar end = course.getEndOfCourseDate(new GregorianCalendar(2025, 0, 30));
        assertEquals(1, end.get(GregorianCalendar.MONTH));
        assertEquals(29, course.getTotalPills());
    }

    @Test
    public void aSentSchemesTimesComeBackTheSameWestOfUtc() throws Exception
    {
        TimeZone zone = TimeZone.getDefault();
        // In January this zone is five hours behind UTC, so 2:00 local is 7:00 UTC and 14:00 is
        // 19:00 UTC; the times must come back as the same local milliseconds.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try
        {
            SchemeItem sent = Schemes.daily("Sent", at(2025, 0, 1, 0, 0), 2, 10);
            sent.weekTimesSettings = new WeekTimesSettings();
            sent.weekTimesSettings.add(new TimeSetting(0, 2 * 3600000));
            sent.weekTimesSettings.add(new TimeSetting(1, 14 * 3600000));

            SchemeItem byLink = new SchemeItem();
            byLink.loadFromLink(Uri.parse(sent.buildLink()));
            SchemeItem byFile = new SchemeItem();
            assertTrue(byFile.loadFromXML(new ByteArrayInputStream(sent.saveToXML().getBytes("UTF-16"))));

            for (SchemeItem received : new SchemeItem[] { byLink, byFile })
            {
                assertEquals(2 * 3600000, received.weekTimesSettings.get(0).time);
                assertEquals(14 * 3600000, received.weekTimesSettings.get(1).time);
            }
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }
}
