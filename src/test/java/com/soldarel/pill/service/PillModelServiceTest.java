/*
 * Exercises the storage side of the model service through the accessor API returned by
 * Host.startServices: schemes are added, updated, reloaded and listed by state, and a twice-a-day
 * scheme's pill events are stored over a three-day window, then read back, counted by status,
 * deleted and checked for duplicates. The from and to fields bound that window and are shared by
 * the helpers and the assertions.
 */
package com.soldarel.pill.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldarel.pill.Host;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PillModelServiceTest
{
    private IRemoteAccessorCollectorAPI api;
    /**
     * Window start: midnight of the first day; to is 23:59 of the third, so three whole days are
     * covered.
     */
    private final long from = new GregorianCalendar(2030, 0, 1).getTimeInMillis();
    private final long to = new GregorianCalendar(2030, 0, 3, 23, 59).getTimeInMillis();

    @Before
    public void bind()
    {
        api = Host.startServices();
    }

    @After
    public void stop()
    {
        Host.stop();
    }

    private SchemeItem addTwiceADay(String title) throws Exception
    {
        // Two doses a day, starting at the window start.
        SchemeItem scheme = Schemes.daily(title, from, 2, 10);
        api.addScheme(scheme, false);
        return scheme;
    }

    private PillEventCollection storeEvents(SchemeItem scheme) throws Exception
    {
        PillEventCollection events = new PillEventCollection();
        // The same bounds as from and to, built again as calendars for getPillsByPeriod.
        events.addAll(scheme.getPillsByPeriod(new GregorianCalendar(2030, 0, 1), new GregorianCalendar(2030, 0, 3, 23, 59)));
        api.addPillEvents(events, false);
        // The result is what was stored, read back from the service, not the local collection.
        return api.getAllPillEventsByPeriod(scheme.id, from, to);
    }

    @Test
    public void aSchemeIsKeptAndListedByItsState() throws Exception
    {
        long id = api.addScheme(Schemes.daily("Aspirin", from, 2, 10), false);
        SchemeItem paused = addTwiceADay("Vitamin C");
        paused.state = SchemeState.Paused;
        api.updateScheme(paused, false);

        // Reloading first means the checks see what was stored, not only the objects added.
        api.loadSchemes();
        SchemeItem read = api.getSchemeById(id);
        assertEquals("Aspirin", read.title);
        assertEquals(2, read.getDailyEventsCount());
        // getActiveSchemes counts the paused scheme too, 2, while getRunningSchemes leaves it out,
        // 1.
        assertEquals(2, api.getActiveSchemes().size());
        SchemeItemsCollection running = api.getRunningSchemes();
        assertEquals(1, running.size());
        assertEquals(id, running.get(0).id);
        assertEquals(SchemeState.Paused, api.getSchemeById(paused.id).state);
    }

    @Test
    public void aSchemesPillEventsAreStoredAndReadOverAPeriod() throws Exception
    {
        SchemeItem scheme = addTwiceADay("Aspirin");
        PillEventCollection stored = storeEvents(scheme);

        // Two a day for three days makes 6; the first day's doses are at 8:00 and 22:00.
        assertEquals(6, stored.size());
        assertEquals(new GregorianCalendar(2030, 0, 1, 8, 0).getTimeInMillis(), stored.get(0).eventDate);
        assertEquals(new GregorianCalendar(2030, 0, 1, 22, 0).getTimeInMillis(), stored.get(1).eventDate);
        assertEquals(6, api.getAllPillEventsByPeriod(-1, from, to).size());
        // Ending at 23:00 of the first day keeps only that day's two doses.
        assertEquals(2, api.getAllPillEventsByPeriod(scheme.id, from, new GregorianCalendar(2030, 0, 1, 23, 0).getTimeInMillis()).size());
    }

    @Test
    public void aPillsStatusIsSetAndCounted() throws Exception
    {
        SchemeItem scheme = addTwiceADay("Aspirin");
        PillEventItem first = storeEvents(scheme).get(0);
        first.pillStatus = PillStatus.Accepted;
        api.updatePillEventInfo(first, false);

        assertEquals(1, api.getCountPillTimeByStatusPeriod(scheme.id, PillStatus.Accepted.getId(), from, to));
        // With one of the six doses Accepted, 5 stay Active.
        assertEquals(5, api.getCountPillTimeByStatusPeriod(scheme.id, PillStatus.Active.getId(), from, to));
        assertEquals(1, api.getPillsByStatus(scheme.id, PillStatus.Accepted.getId()).size());
        assertEquals(6, api.getCountPills(scheme.id));
    }

    @Test
    public void pillsAndSchemesAreDeleted() throws Exception
    {
        SchemeItem kept = addTwiceADay("Aspirin");
        SchemeItem removed = addTwiceADay("Vitamin C");
        storeEvents(kept);
        storeEvents(removed);

        // Pills and scheme are removed by separate calls; the other scheme's 6 pills must stay.
        api.deletePills(removed.id, false);
        api.deleteScheme(removed.id, false);

        assertEquals(0, api.getCountPills(removed.id));
        assertEquals(6, api.getCountPills(kept.id));
        api.loadSchemes();
        assertNull(api.getSchemeById(removed.id));
        assertEquals(1, api.getSchemes().size());
    }

    @Test
    public void onePillTimeOfASchemeIsStoredOnce() throws Exception
    {
        SchemeItem scheme = addTwiceADay("Aspirin");
        PillEventCollection stored = storeEvents(scheme);
        // A new event with the same scheme and time as the first one stored.
        PillEventItem again = new PillEventItem(scheme, stored.get(0).eventDate, SchemeState.Active, 0);

        api.addPillEventInfo(again, false);
        api.addPillEvents(stored, false);

        // Adding it alone and the whole batch again still leaves 6 pills, one per time.
        assertEquals(6, api.getCountPills(scheme.id));
        assertTrue(api.isPillEventExists(again));
    }
}
