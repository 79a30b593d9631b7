/*
 * Robolectric tests of the today screen's dose list. Each test starts the services through Host,
 * then adds a daily "Aspirin" scheme that begins at today's midnight, then launches MainActivity.
 * That order lets the first screen already hold the scheme. The tests tap rows, action-panel
 * buttons and dialogs, calling Host.idle after each tap so posted work runs. They then read the
 * results back through the API or from the texts on screen. Tests that need other schemes stop the
 * host and start the services and activity again in the same order.
 */
package com.soldarel.pill.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.soldarel.pill.Host;
import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.calendar.DayItem;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class DayListTest
{
    private IRemoteAccessorCollectorAPI api;
    private MainActivity activity;
    private SchemeItem scheme;
    /**
     * Today at 00:00:00.000 once start() has run. It serves as the scheme's start and as the lower
     * end of the today window.
     */
    private final GregorianCalendar midnight = new GregorianCalendar();

    @Before
    public void start() throws Exception
    {
        api = Host.startServices();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        scheme = Schemes.daily("Aspirin", midnight.getTimeInMillis(), 3, 10);
        api.addScheme(scheme, false);
        activity = Host.launch();
    }

    @After
    public void stop()
    {
        Host.stop();
    }

    private ExpandableListView dayList()
    {
        // The pager keeps neighbouring pages as children, and each page holds a list with the same
        // id.
        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager_today);
        for (int i = 0; i < pages.getChildCount(); i++)
        {
            View list = pages.getChildAt(i).findViewById(R.id.expListViewToday);
            // Only the list actually on screen passes both isShown and a non-empty global visible
            // rect. If no page passes, the method returns null.
            if (list.isShown() && list.getGlobalVisibleRect(new android.graphics.Rect()))
                return (ExpandableListView) list;
        }
        return null;
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Today's doses, by time.
     */
    private PillEventCollection doses() throws Exception
    {
        // The clone keeps midnight unchanged for later use.
        GregorianCalendar end = (GregorianCalendar) midnight.clone();
        end.add(Calendar.DATE, 1);
        // The window runs from midnight to one millisecond before the next midnight, so a dose at
        // exactly the next midnight belongs to tomorrow. The tests below rely on indexes 0 to 2
        // keeping their planned order after a dose is postponed.
        return api.getAllPillEventsByPeriodByOriginalTime(scheme.id, midnight.getTimeInMillis(), end.getTimeInMillis() - 1);
    }

    /**
     * Taps the n-th dose row of today's list, then a button of its panel.
     */
    private void doseAction(int dose, int caption)
    {
        Host.tapRow(dayList(), "Aspirin", dose);
        // The list is looked up again after the row tap, once the row's panel with its buttons has
        // opened.
        Host.button(dayList(), activity.getString(caption)).performClick();
        Host.idle();
    }

    @Test
    public void dosesAreTakenSkippedAndPostponed() throws Exception
    {
        // The first dose is accepted, the second cancelled and the third moved. The move opens
        // DialogDelay, which is confirmed with OK.
        doseAction(0, R.string.ActionBarNavigationAccept);
        doseAction(1, R.string.ActionBarNavigationCancel);
        doseAction(2, R.string.ActionBarNavigationMove);
        Host.answer(activity, "DialogDelay", R.id.dialogBtnOk);

        PillEventCollection doses = doses();
        assertEquals(PillStatus.Accepted, doses.get(0).pillStatus);
        assertEquals(PillStatus.Missed, doses.get(1).pillStatus);
        assertEquals(PillStatus.Delayed, doses.get(2).pillStatus);
        // The default postponement is 15 minutes, so newEventDate is eventDate + 900,000 ms.
        assertEquals(doses.get(2).eventDate + 15 * 60000, doses.get(2).newEventDate);

        // the postponed dose shows as moved
        doseAction(2, R.string.ActionBarNavigationMove);
        // The Move button's parent is the panel. Its third child is expected to be selected, which
        // marks the dose as already moved.
        ViewGroup panel = (ViewGroup) Host.button(dayList(), activity.getString(R.string.ActionBarNavigationMove)).getParent();
        assertTrue(panel.getChildAt(2).findViewById(R.id.actionPanelItemContainer).isSelected());

        // moved by 15 minutes more, for this weekday in the scheme
        ((CheckBox) Host.dialog(activity, "DialogDelay").findViewById(R.id.checkBox)).setChecked(true);
        Host.answer(activity, "DialogDelay", R.id.dialogBtnOk);
        int weekday = midnight.get(Calendar.DAY_OF_WEEK);
        boolean moved = false;
        for (TimeSetting time : api.getSchemeById(scheme.id).weekTimesSettings)
            moved |= time.eventNo == 2 && time.weekDay == weekday && time.time == (22 * 60 + 30) * 60000;
        assertTrue(moved);
        assertTrue(Host.texts(dayList()).contains("10:30 PM"));
    }

    @Test
    public void theTimeOfAGroupsSecondDoseMovesNothingAfterScrolling() throws Exception
    {
        // Restarts from scratch so that two schemes of the same shape share the list and fill more
        // rows than fit on screen.
        Host.stop();
        api = Host.startServices();
        api.addScheme(Schemes.daily("Aspirin", midnight.getTimeInMillis(), 6, 10), false);
        api.addScheme(Schemes.daily("Vitamin C", midnight.getTimeInMillis(), 6, 10), false);
        activity = Host.launch();
        ExpandableListView list = dayList();
        // the first dose's row scrolls out at the top and comes back lower down
        list.scrollListBy(100);
        Host.idle();

        // Packs group 4, child 1 into a flat list position. Subtracting the first visible position
        // then gives the index among the on-screen children.
        int second = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 1));
        list.getChildAt(second - list.getFirstVisiblePosition()).findViewById(R.id.layoutTodayDataTime).performClick();
        Host.idle();

        // A tap on that row's time must not open the delay dialog, so Host.dialog is expected to
        // find nothing.
        assertEquals(null, Host.dialog(activity, "DialogDelay"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDoseTimesShowWhole()
    {
        ExpandableListView list = dayList();
        assertTrue(Host.texts(list).contains("10:00 PM"));
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView time = (TextView) list.getChildAt(i).findViewById(R.id.textViewTodayChildTime);
            if (time != null)
                assertEquals(time.length(), time.getLayout().getLineEnd(0));
        }
    }

    @Test
    public void withTwoSchemesTheTakenDosesShowAsTaken() throws Exception
    {
        Host.stop();
        api = Host.startServices();
        GregorianCalendar threeDaysAgo = (GregorianCalendar) midnight.clone();
        // Both schemes start three days back, so yesterday already has doses to mark.
        threeDaysAgo.add(Calendar.DATE, -3);
        SchemeItem second = Schemes.daily("Vitamin C", threeDaysAgo.getTimeInMillis(), 2, 10);
        api.addScheme(second, false);
        api.addScheme(Schemes.daily("Magnesium", threeDaysAgo.getTimeInMillis(), 2, 10), false);
        activity = Host.launch();
        // Yesterday's midnight is today's midnight minus 86,400,000 ms.
        long yesterday = midnight.getTimeInMillis() - 24 * 3600000L;
        PillEventCollection taken = api.getAllPillEventsByPeriod(second.id, yesterday, midnight.getTimeInMillis() - 1);
        assertEquals(2, taken.size());
        // Marks yesterday's two Vitamin C doses as accepted. The idle that follows lets the
        // calendar refresh.
        api.updatePills(taken, PillStatus.Accepted.getId(), true);
        Host.idle();

        GridView days = (GridView) activity.findViewById(R.id.gridViewCalendar);
        // When today is the first day of the week, yesterday sits on the previous calendar page,
        // so the grid is paged back first.
        if (midnight.get(Calendar.DAY_OF_WEEK) == midnight.getFirstDayOfWeek())
            tap(R.id.imageViewPrevious);
        int shown = 0;
        for (int i = 0; i < days.getAdapter().getCount(); i++)
            if (CommonSchemeItemHelper.clearTimeFields(days.getAdapter().getItemId(i)) == yesterday)
                for (PillEventItem dose : ((DayItem) days.getAdapter().getItem(i)).dayPills)
                    if (dose.schemeID == second.id)
                    {
                        assertEquals(PillStatus.Accepted, dose.pillStatus);
                        shown++;
                    }
        // Both of yesterday's Vitamin C doses must appear as accepted. Magnesium's doses are
        // skipped by the schemeID check.
        assertEquals(2, shown);
    }
}
