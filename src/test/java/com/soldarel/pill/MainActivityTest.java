/*
 * Drives the main activity in Robolectric on a 411 by 731 dp screen and checks what the user sees:
 * the tab opened at launch, tab changes by swipe and by the navigation strip, calendar periods,
 * the month view, a course's panel, the tours, the back button, the strip's marks and tabs, and
 * the bottom panel. Each test gets fresh services from Host.startServices before it and Host.stop
 * after it. Tests that need data write schemes and doses through api before Host.launch, so the
 * activity finds them when it starts. The current screen is read by the simple class name of its
 * fragment.
 */
package com.soldarel.pill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.controls.actionpanel.FragmentActionPanel;
import com.soldarel.pill.controls.navigationtab.NavigationTab;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemAdapter;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemInfo;
import com.soldarel.pill.controls.navigationtab.NavigationTabSelectorBall;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.settings.FragmentSettings;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.AppNavigation;
import com.soldarel.pill.winmanager.WinManagerScreenOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MainActivityTest
{
    /**
     * Returned by Host.startServices in start; the data tests write schemes and pill events
     * through it before launching.
     */
    private IRemoteAccessorCollectorAPI api;

    @Before
    public void start()
    {
        api = Host.startServices();
    }

    @After
    public void stop()
    {
        Host.stop();
    }

    private static String shownFragment()
    {
        return MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName();
    }

    private static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger moving across the pager, between the calendar's arrows, at the height of the given
     * view.
     */
    private static void swipe(View pager, View at, boolean toTheLeft)
    {
        // For a left swipe on a pager 1000 px wide, the finger goes from x 800 to x 200; a right
        // swipe runs the same span the other way.
        float from = pager.getWidth() * (toTheLeft ? 0.8f : 0.2f);
        float to = pager.getWidth() * (toTheLeft ? 0.2f : 0.8f);
        int[] pagerAt = new int[2];
        int[] viewAt = new int[2];
        pager.getLocationInWindow(pagerAt);
        at.getLocationInWindow(viewAt);
        // Window positions are subtracted to put y in the pager's own coordinates, at the middle
        // of the given view: a view whose top is 300 px below the pager's and which is 100 px high
        // gives y 350.
        float y = viewAt[1] - pagerAt[1] + at.getHeight() / 2f;
        touch(pager, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++)
        {
            SystemClock.sleep(5);
            touch(pager, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        }
        touch(pager, MotionEvent.ACTION_UP, to, y);
        Host.idle();
    }

    @Test
    public void theWindowOpensOnTheCalendarTab()
    {
        MainActivity activity = Host.launch();

        assertEquals("FragmentCalendar", shownFragment());
        assertTrue(Host.texts(activity.findViewById(R.id.actionBar)).contains("Calendar"));
        assertTrue(activity.findViewById(R.id.navigationContainerPin).isShown());
        assertTrue(activity.findViewById(R.id.gridViewCalendar).isShown());
    }

    @Test
    public void swipesAndTheStripsTabsSwitchTheTabs()
    {
        MainActivity activity = Host.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagecontainer);

        // from the calendar's row of weekday names
        swipe(pager, activity.findViewById(R.id.gridViewCalendarWeekdays), true);
        // A left swipe moves one page on in the order calendar, schemes list, settings, and the
        // right swipe then comes back one page.
        assertEquals("FragmentSchemesList", shownFragment());
        swipe(pager, pager, true);
        assertEquals("FragmentSettings", shownFragment());
        swipe(pager, pager, false);
        assertEquals("FragmentSchemesList", shownFragment());

        activity.findViewById(R.id.navigationContainerPinImage).performClick();
        Host.idle();
        View strip = activity.findViewById(R.id.navigationTabSelector);
        View settingsTab = ((android.view.ViewGroup) activity.findViewById(R.id.navigationContainerView)).getChildAt(2);
        int[] at = new int[2];
        settingsTab.getLocationOnScreen(at);
        // Down and up at the horizontal centre of that tab, 10 px from the strip's top, make a tap
        // with no movement between them.
        touch(strip, MotionEvent.ACTION_DOWN, at[0] + settingsTab.getWidth() / 2f, 10);
        touch(strip, MotionEvent.ACTION_UP, at[0] + settingsTab.getWidth() / 2f, 10);
        Host.idle();
        assertEquals("FragmentSettings", shownFragment());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void swipingTheCalendarsHeaderOrDaysMovesThePeriod()
    {
        MainActivity activity = Host.launch();
        View pager = activity.findViewById(R.id.pagecontainer);
        TextView title = (TextView) activity.findViewById(R.id.title);
        String thisWeek = title.getText().toString();

        // A swipe over the calendar's header changes the week in the title instead of the tab, and
        // the previous arrow then undoes it.
        swipe(pager, activity.findViewById(R.id.header), true);
        String nextWeek = title.getText().toString();
        activity.findViewById(R.id.imageViewPrevious).performClick();
        Host.idle();
        assertEquals(thisWeek, title.getText().toString());

        // The day grid answers a swipe the same way as the header, and a right swipe goes back a
        // week.
        swipe(pager, activity.findViewById(R.id.gridViewCalendar), true);
        assertEquals(nextWeek, title.getText().toString());
        swipe(pager, activity.findViewById(R.id.header), false);
        assertEquals(thisWeek, title.getText().toString());
        assertEquals("FragmentCalendar", shownFragment());
        // Without this, every equality above would also pass if the swipes changed nothing.
        assertTrue(!thisWeek.equals(nextWeek));
    }

    @Test
    public void theCalendarShowsTheMonthAndTodaysDoses() throws Exception
    {
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar midnight = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        // Two doses a day for ten days, so today holds exactly two doses, the count asserted at
        // the end.
        SchemeItem scheme = Schemes.daily("Aspirin", midnight.getTimeInMillis(), 2, 10);
        api.addScheme(scheme, false);
        // today's doses, kept as the alarms keep them
        PillEventCollection doses = new PillEventCollection();
        // A copy of midnight is passed so the call does not share the object; the period runs to
        // 23:59 today.
        doses.addAll(scheme.getPillsByPeriod((GregorianCalendar) midnight.clone(),
                new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59)));
        api.addPillEvents(doses, false);
        MainActivity activity = Host.launch();
        activity.findViewById(R.id.rightButtonPlace).performClick();
        Host.idle();
        Host.button(activity.findViewById(R.id.actionBar), activity.getString(R.string.ActionBarNavigationCalendarMonth)).performClick();
        Host.idle();

        GridView days = (GridView) activity.findViewById(R.id.gridViewCalendar);
        // In a 31-day month the grid must have at least 31 cells and show the text 31; only a
        // lower bound is checked.
        assertTrue(days.getAdapter().getCount() >= today.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertTrue(Host.texts(days).contains(Integer.toString(today.getActualMaximum(Calendar.DAY_OF_MONTH))));
        ViewPager dayList = (ViewPager) activity.findViewById(R.id.pager_today);
        assertTrue(dayList.isShown());
        assertEquals(2, Collections.frequency(Host.texts(dayList), "Aspirin"));
    }

    @Test
    public void aCoursesPanelStaysOneInItsRow() throws Exception
    {
        api.addScheme(Schemes.daily("Aspirin", System.currentTimeMillis(), 2, 10), false);
        MainActivity activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        AbsListView list = (AbsListView) activity.findViewById(R.id.listSchemes);

        // Tapping the same row twice must leave exactly one panel under it, not a second one
        // beside the first.
        Host.tapRow(list, "Aspirin", 0);
        Host.tapRow(list, "Aspirin", 0);

        assertEquals(1, Host.panels(list, "Aspirin"));
    }

    @Test
    public void theToursShowOnceAndComeBackOnRestart()
    {
        MainActivity activity = Host.launch();
        // On first launch the overlay holds one child, the tour, and a touch on it removes it.
        assertEquals(1, Session.overlayFrameLayout.getChildCount());
        touch(Session.overlayFrameLayout.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0, Session.overlayFrameLayout.getChildCount());

        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        assertEquals(1, Session.overlayFrameLayout.getChildCount());
        Session.overlayFrameLayout.removeAllViews();
        MainActivity.winManager.showScreen("FragmentCalendar");
        // Services and activity are stopped and restarted; whatever records the shown tours
        // survives this, because the new launch shows none.
        Host.stop();

        Host.startServices();
        activity = Host.launch();
        assertEquals(0, Session.overlayFrameLayout.getChildCount());

        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();
        // Restarting the tours in settings makes the calendar's tour show again on the next visit.
        activity.findViewById(R.id.layoutSettingsRestartTour).performClick();
        Host.idle();
        MainActivity.winManager.showScreen("FragmentCalendar");
        Host.idle();
        assertEquals(1, Session.overlayFrameLayout.getChildCount());
    }

    @Test
    public void theBackButtonLeavesTheAppFromATab()
    {
        MainActivity activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();

        // Back on a tab other than the calendar finishes the activity instead of returning to the
        // calendar.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    /** Whether the strip's tab at the given index shows the selected colour. */
    private static boolean tabShownSelected(MainActivity activity, int index)
    {
        View tab = ((ViewGroup) activity.findViewById(R.id.navigationContainerView)).getChildAt(index);
        return ((TextView) tab.findViewById(R.id.appNavigationViewButtonText)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.color_text_navtab_selected);
    }

    @Test
    public void theStripMarksThePageShownOrGivenAsSelected()
    {
        MainActivity activity = Host.launch();
        // a key equal to the tab's, not the same string
        MainActivity.winManager.showScreen(new String("FragmentSettings"));
        Host.idle();
        activity.findViewById(R.id.navigationContainerPinImage).performClick();
        Host.idle();
        // Settings was reached through winManager and not the strip, yet tab 2 must show as
        // selected; an identity check of the key would fail here because of the new String.
        assertTrue(tabShownSelected(activity, 2));

        // The object is not kept: constructing it, followed by Host.idle, is enough for the mark
        // to move to tab 1 and leave tab 2.
        new AppNavigation(1);
        Host.idle();
        assertTrue(tabShownSelected(activity, 1));
        assertTrue(!tabShownSelected(activity, 2));
    }

    @Test
    public void newTabsReplaceTheOldAndTheLiftedBallSettlesOnItsTab()
    {
        MainActivity activity = Host.launch();
        NavigationTab strip = (NavigationTab) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        NavigationTabItemAdapter tabs = new NavigationTabItemAdapter(activity);
        // Two tabs of width 0 and weight 1 split the row in equal halves, and each carries its key
        // in the store map.
        for (String key : new String[] {"a", "b"})
        {
            TextView view = new TextView(activity);
            view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            HashMap<String, Object> store = new HashMap<String, Object>();
            store.put("key", key);
            tabs.add(new NavigationTabItemInfo(activity, key, null, view, null, false, store));
        }
        // The default strip has at least three tabs, since index 2 is used above, so two children
        // after this show the new tabs replaced the old ones rather than being added to them.
        strip.setDataSource(tabs);
        activity.findViewById(R.id.navigationContainerPinImage).performClick();
        Host.idle();
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.navigationContainerView);
        assertEquals(2, row.getChildCount());

        NavigationTabSelectorBall ball = (NavigationTabSelectorBall) activity.findViewById(R.id.navigationTabSelectorBall);
        // The touch lands 10 px inside the second tab: if that tab starts at x 500, the ball is
        // lifted at 510 and must settle at 500, the tab's left edge.
        float x = row.getChildAt(1).getLeft() + 10;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
        {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
            ball.onTouch(ball, event);
            event.recycle();
        }
        assertEquals(row.getChildAt(1).getLeft(), ball.getPointerX());
    }

    @Test
    public void theMissedDosesPanelComesBackWithItsFragment()
    {
        MainActivity activity = Host.launch();
        // The left button puts a panel in the bottom container. It is then detached, which
        // destroys its view, and handed back to winManager.
        activity.findViewById(R.id.leftButtonPlace).performClick();
        Host.idle();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.bottomContentContainer);
        activity.getSupportFragmentManager().beginTransaction().detach(panel).commit();
        Host.idle();

        MainActivity.winManager.setBottomFragment((FragmentActionPanel) panel);
        Host.idle();

        // The same instance must be attached again with its view shown and holding one child, not
        // an empty or doubled layout.
        assertTrue(panel.getView().isShown());
        assertEquals(1, ((ViewGroup) panel.getView()).getChildCount());
    }

    @Test
    public void aScreensTopAndBottomFragmentsAreFoundByClassName()
    {
        WinManagerScreenOptions screen = new WinManagerScreenOptions(WinManagerScreenOptions.oneTimeScreen,
                FragmentSettings.class, null, NavigationTab.class, FragmentActionPanel.class);

        // Looking a fragment up by its full class name must give back the very instance the screen
        // holds as its top or bottom fragment.
        assertSame(screen.getTopFragment(), screen.getFragmentByClass(NavigationTab.class.getName()));
        assertSame(screen.getBottomFragment(), screen.getFragmentByClass(FragmentActionPanel.class.getName()));
    }
}
