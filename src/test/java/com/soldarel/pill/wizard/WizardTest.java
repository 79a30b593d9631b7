/*
 * Robolectric tests of the scheme wizard: entering, editing, leaving without saving, restarting,
 * sending and opening sent schemes. Two further tests check the date wheel's adapter and the
 * question dialog on their own. Services start before each test and stop after it, and the
 * activity is launched later by newScheme, courseAction or the test itself. Steps follow a fixed
 * pattern: a panel is tapped, a row is chosen, wheels are set inside a named dialog, and the
 * dialog is answered, with Host.idle after each step so fragments and dialogs settle. Results are
 * read through the API after loadSchemes and from texts on screen. The activity field is set only
 * by launching, so tap and tapRow need a launch first.
 */
package com.soldarel.pill.wizard;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.soldarel.controls.spinner.EndlessWheelAdapter;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.Host;
import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.Session;
import com.soldarel.pill.dialogs.DialogQuestion;
import com.soldarel.pill.model.DependencyType;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class WizardTest
{
    private IRemoteAccessorCollectorAPI api;
    private MainActivity activity;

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

    /**
     * Idles after the click so that any screen or dialog the click opens exists before the next
     * lookup.
     */
    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private void tapRow(String caption)
    {
        // Looks for the caption only inside the pagecontainer_onetime view, where the option rows
        // a panel opens are searched.
        Host.button(activity.findViewById(R.id.pagecontainer_onetime), caption).performClick();
        Host.idle();
    }

    private WheelView wheel(String dialog, int id)
    {
        // Finds the wheel inside the dialog shown under that tag.
        return (WheelView) Host.dialog(activity, dialog).findViewById(id);
    }

    private static void touch(View view, int action, float x)
    {
        // Builds a single-pointer event at time 0, at x and y = 10. It is recycled after dispatch
        // because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void newScheme()
    {
        activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        // The scheme list's right-hand button opens the wizard on a new scheme.
        tap(R.id.rightButtonPlace);
    }

    @Test
    public void aNewSchemeIsEnteredSavedAndShown() throws Exception
    {
        newScheme();

        // name, with the suggestions of the pill names
        tap(R.id.textView);
        AutoCompleteTextView name = (AutoCompleteTextView) activity.findViewById(R.id.editText);
        ListAdapter suggestions = name.getAdapter();
        ((android.widget.Filterable) suggestions).getFilter().filter("Asp");
        Host.idle();
        assertEquals("Aspirin", suggestions.getItem(0));
        name.setText("Aspirin");
        // Enter commits the typed name and closes the editor.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // image and colour: the colour strip, then the capsule
        tap(R.id.imageViewPill);
        View colours = activity.findViewById(R.id.topContentContainer).findViewById(R.id.navigationTabSelector);
        ViewGroup colourItems = (ViewGroup) activity.findViewById(R.id.topContentContainer).findViewById(R.id.navigationContainerView);
        // The fifth colour item is the one expected to save as "blue".
        View blue = colourItems.getChildAt(4);
        int[] at = new int[2];
        blue.getLocationOnScreen(at);
        // A down and an up at the item's horizontal centre make a tap on the colour strip.
        touch(colours, MotionEvent.ACTION_DOWN, at[0] + blue.getWidth() / 2f);
        touch(colours, MotionEvent.ACTION_UP, at[0] + blue.getWidth() / 2f);
        Host.idle();
        GridView images = (GridView) activity.findViewById(R.id.gridViewEventTimes);
        // The second image, at position 1, is the one expected to save as "pill".
        images.performItemClick(images.getChildAt(1), 1, 1);
        Host.idle();

        // one and a half capsules a dose
        tap(R.id.panelEventDose);
        tapRow("??? capsules...");
        // The asserts below expect these two wheel items to save as one whole dose plus 1/2.
        wheel("DialogDoseCount", R.id.wheel1).setCurrentItem(1);
        wheel("DialogDoseCount", R.id.wheel2).setCurrentItem(4);
        Host.answer(activity, "DialogDoseCount", R.id.dialogBtnOk);

        // twice a day, the first at 9:30
        tap(R.id.panelDailyEvents);
        tapRow("Twice a day");
        View firstTime = ((ViewGroup) activity.findViewById(R.id.gridViewEventTimes)).getChildAt(0)
                .findViewById(R.id.textViewItemEventTime);
        firstTime.performClick();
        Host.idle();
        // Sets hour 9 and minute 30. This is checked later as (9 * 60 + 30) * 60000 = 34,200,000
        // ms.
        wheel("DialogDataTime", R.id.wheel2).setCurrentItem(9);
        wheel("DialogDataTime", R.id.wheel3).setCurrentItem(30);
        Host.answer(activity, "DialogDataTime", R.id.dialogBtnOk);

        // on Mondays, Wednesdays and Fridays
        tap(R.id.panelRecurrence);
        Host.button(activity.findViewById(R.id.listViewRecurrence), "Mon").performClick();
        Host.idle();
        View weekdays = Host.dialog(activity, "DialogWeekdays");
        // Every one of the seven boxes is set, so any day checked beforehand is cleared and only
        // Monday, Wednesday and Friday stay on.
        for (String day : new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" })
            ((CheckBox) Host.button(weekdays, day)).setChecked(day.equals("Monday") || day.equals("Wednesday") || day.equals("Friday"));
        Host.answer(activity, "DialogWeekdays", R.id.dialogBtnOk);

        // before meals, for two weeks, again in three months
        tap(R.id.panelDependence);
        tapRow("Before meals");
        tap(R.id.panelDuration);
        tapRow("Other…");
        // The asserts below expect item 1 on both wheels to save as a count of 2 in weeks.
        wheel("DialogDuration", R.id.wheel1).setCurrentItem(1);
        wheel("DialogDuration", R.id.wheel2).setCurrentItem(1);
        Host.answer(activity, "DialogDuration", R.id.dialogBtnOk);
        tap(R.id.panelRepeat);
        tapRow("Repeat in 3 months");

        // starting tomorrow at 7:00
        tap(R.id.panelStartDate);
        WheelView date = wheel("DialogDataTime", R.id.wheel1);
        // One item past the current date gives tomorrow, with hour 7 and minute 0.
        date.setCurrentItem(date.getCurrentItem() + 1);
        wheel("DialogDataTime", R.id.wheel2).setCurrentItem(7);
        wheel("DialogDataTime", R.id.wheel3).setCurrentItem(0);
        Host.answer(activity, "DialogDataTime", R.id.dialogBtnOk);

        // Saving returns to the scheme list, which is checked next.
        tap(R.id.rightButtonPlace);

        assertEquals("FragmentSchemesList",
                MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());
        assertTrue(Host.texts(activity.findViewById(R.id.pagecontainer)).contains("Aspirin"));
        // Loading the schemes again means the checks read what the API holds after the save.
        api.loadSchemes();
        SchemeItem saved = api.getSchemes().get(0);
        assertEquals("Aspirin", saved.title);
        assertEquals("pill", saved.markerImage);
        assertEquals("blue", saved.markerColor);
        assertEquals(1, saved.getDoseWhole());
        assertEquals(1, saved.getDoseNumerator());
        assertEquals(2, saved.getDoseDenominator());
        assertEquals(2, saved.getDailyEventsCount());
        assertEquals(RecurrenceType.ByWeekDays, saved.getRecurrenceType());
        assertEquals(EnumSet.of(WeekDays.MONDAY, WeekDays.WEDNESDAY, WeekDays.FRIDAY), saved.getRecurrenceWeekDays());
        assertEquals(DependencyType.BeforeFood, saved.getDependencyType());
        assertEquals(DurationType.Period, saved.getDurationType());
        assertEquals(Period.Week, saved.getDurationDimension());
        assertEquals(2, saved.getDurationCount());
        assertEquals(RepeatType.In, saved.getRepeatType());
        assertEquals(3, saved.getRepeatDimensionInterval());
        boolean nineThirty = false;
        for (TimeSetting time : saved.weekTimesSettings)
            nineThirty |= time.time == (9 * 60 + 30) * 60000;
        assertTrue(nineThirty);
        GregorianCalendar start = new GregorianCalendar();
        start.setTimeInMillis(saved.getStartdate());
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));

        // its first pill in the calendar
        GregorianCalendar first = new GregorianCalendar();
        // Finds the first pill due from now, so the calendar can be searched for its day.
        first.setTimeInMillis(saved.getNextPill(new GregorianCalendar()));
        MainActivity.winManager.showScreen("FragmentCalendar");
        Host.idle();
        GridView days = (GridView) activity.findViewById(R.id.gridViewCalendar);
        int position = -1;
        // Checks at most three grid pages and taps Next after each page that lacks the day. With a
        // start tomorrow and three weekdays chosen, the first pill falls well within that range.
        for (int week = 0; week < 3 && position < 0; week++)
        {
            for (int i = 0; i < days.getAdapter().getCount(); i++)
            {
                GregorianCalendar day = new GregorianCalendar();
                day.setTimeInMillis(days.getAdapter().getItemId(i));
                if (day.get(Calendar.DAY_OF_YEAR) == first.get(Calendar.DAY_OF_YEAR))
                    position = i;
            }
            if (position < 0)
                tap(R.id.imageViewNext);
        }
        assertTrue(days.getChildAt(position).findViewById(R.id.imageViewCalendarPill).isShown());
        // Clicking the day opens its dose list, where the twice-a-day scheme must show "Aspirin"
        // exactly twice.
        days.performItemClick(days.getChildAt(position), position, days.getAdapter().getItemId(position));
        Host.idle();
        assertEquals(2, Collections.frequency(Host.texts(activity.findViewById(R.id.pager_today)), "Aspirin"));
    }

    private SchemeItem addScheme(String title, SchemeState state) throws Exception
    {
        GregorianCalendar start = new GregorianCalendar();
        // Completed schemes are dated 20 days back, and other states start now.
        start.add(Calendar.DATE, state == SchemeState.Completed ? -20 : 0);
        SchemeItem scheme = Schemes.daily(title, start.getTimeInMillis(), 2, 10);
        scheme.state = state;
        api.addScheme(scheme, false);
        return scheme;
    }

    /**
     * Opens the course's panel in "My schemes" and taps one of its buttons.
     */
    private void courseAction(String title, int caption)
    {
        // Launches the activity each time, so only one call per test is made this way. Later
        // panels in the same test go through Host.courseAction directly.
        activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        Host.courseAction(activity, title, caption);
    }

    @Test
    public void anEditedSchemeIsSaved() throws Exception
    {
        long id = addScheme("Aspirin", SchemeState.Active).id;

        courseAction("Aspirin", R.string.ActionBarNavigationEdit);
        tap(R.id.panelEventDose);
        tapRow("2 tablets");
        tap(R.id.rightButtonPlace);

        api.loadSchemes();
        assertEquals(2, api.getSchemeById(id).getDoseWhole());
        assertTrue(Host.texts(activity.findViewById(R.id.listSchemes)).contains("2 tablets"));
    }

    /**
     * Sends the course open in the wizard: the message handed to the chooser.
     */
    private Intent send()
    {
        Host.button(activity.findViewById(R.id.bottomActionPanel), activity.getString(R.string.ActionBarNavigationSendScheme))
                .performClick();
        Host.idle();
        // The started activity is a chooser. The message actually sent rides in its EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Uri link(Intent send)
    {
        Spanned text = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Takes the first URLSpan in the message text, which must be Spanned and hold at least one
        // link.
        return Uri.parse(text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void aChangedStartMarksThePastDosesOfThatSchemeAlone() throws Exception
    {
        GregorianCalendar twoDaysAgo = new GregorianCalendar();
        twoDaysAgo.add(Calendar.DATE, -2);
        // Aspirin starts two days ago and Iron starts today. Aspirin is sent and its link kept,
        // then the wizard is left.
        api.addScheme(Schemes.daily("Aspirin", twoDaysAgo.getTimeInMillis(), 2, 10), false);
        long iron = addScheme("Iron", SchemeState.Active).id;
        courseAction("Aspirin", R.string.ActionBarNavigationEdit);
        Uri link = link(send());
        tap(R.id.leftButtonPlace);

        // Iron's start moved two days back: its doses since are taken
        Host.courseAction(activity, "Iron", R.string.ActionBarNavigationEdit);
        tap(R.id.panelStartDate);
        WheelView date = wheel("DialogDataTime", R.id.wheel1);
        // Two items back moves Iron's start two days earlier.
        date.setCurrentItem(date.getCurrentItem() - 2);
        Host.answer(activity, "DialogDataTime", R.id.dialogBtnOk);
        tap(R.id.rightButtonPlace);
        // After the save, Iron's doses since then must count as taken.
        assertTrue(taken(iron, twoDaysAgo) > 0);

        // the sent course, saved as it came
        Host.deliver(new Intent(Intent.ACTION_VIEW, link));
        tap(R.id.rightButtonPlace);
        api.loadSchemes();
        // Aspirin, Iron and the scheme opened from the link make three running schemes. None but
        // Iron may have taken doses.
        assertEquals(3, api.getRunningSchemes().size());
        for (SchemeItem scheme : api.getRunningSchemes())
            if (scheme.id != iron)
                assertEquals(0, taken(scheme.id, twoDaysAgo));
    }

    private int taken(long scheme, GregorianCalendar from) throws Exception
    {
        int taken = 0;
        // Counts the accepted doses from the given day up to now.
        for (PillEventItem dose : api.getAllPillEventsByPeriod(scheme, from.getTimeInMillis(), System.currentTimeMillis()))
            if (dose.pillStatus == PillStatus.Accepted)
                taken++;
        return taken;
    }

    @Test
    public void anEditLeftWithoutSavingChangesNothing() throws Exception
    {
        long id = addScheme("Aspirin", SchemeState.Active).id;

        courseAction("Aspirin", R.string.ActionBarNavigationEdit);
        tap(R.id.panelEventDose);
        tapRow("2 tablets");
        tap(R.id.leftButtonPlace);
        // Leaving with unsaved changes asks a question, and Cancel is expected to discard the
        // changes.
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnCancel);

        // Both the session cache and the reloaded scheme must still hold one whole tablet, and the
        // list must still show "1 tablet".
        assertEquals(1, Session.adxCache.getSchemeById(id).getDoseWhole());
        api.loadSchemes();
        assertEquals(1, api.getSchemeById(id).getDoseWhole());
        assertTrue(Host.texts(activity.findViewById(R.id.listSchemes)).contains("1 tablet"));
    }

    @Test
    public void aCompletedSchemeIsRestarted() throws Exception
    {
        long id = addScheme("Aspirin", SchemeState.Completed).id;

        courseAction("Aspirin", R.string.ActionBarNavigationReStart);
        tap(R.id.rightButtonPlace);

        api.loadSchemes();
        // Restarting marks the old scheme Deleted and adds a new running scheme that starts after
        // now.
        assertEquals(SchemeState.Deleted, api.getSchemeById(id).state);
        SchemeItem restarted = api.getRunningSchemes().get(0);
        assertEquals("Aspirin", restarted.title);
        assertTrue(restarted.getStartdate() > System.currentTimeMillis());
    }

    @Test
    public void aSchemeIsSentAndASentOneOpened() throws Exception
    {
        addScheme("Aspirin", SchemeState.Active);
        courseAction("Aspirin", R.string.ActionBarNavigationEdit);
        Intent send = send();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pillscheme", send.getType());
        Uri link = link(send);
        // The message carries both a link and an attached file named after the scheme.
        assertEquals("mobile.pillsapp.example", link.getHost());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(file.getPath()).getName().endsWith("Aspirin.pill"));

        // Each of the two forms is opened in turn: the wizard is left, the view intent is
        // delivered, the wizard must show the scheme's name and time, and the scheme is saved. Two
        // copies plus the original give three running schemes.
        for (Uri sent : new Uri[] { link, file })
        {
            tap(R.id.leftButtonPlace);
            Host.deliver(new Intent(Intent.ACTION_VIEW, sent));
            assertEquals("FragmentWizard", MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());
            assertEquals("Aspirin", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
            assertTrue(Host.texts(activity.findViewById(R.id.gridViewEventTimes)).contains("10:00 PM"));
            tap(R.id.rightButtonPlace);
        }
        api.loadSchemes();
        assertEquals(3, api.getRunningSchemes().size());
    }

    @Test
    public void theStartDateWheelFindsEachOfItsDays()
    {
        EndlessWheelAdapter dates = new EndlessWheelAdapter(RuntimeEnvironment.getApplication());
        GregorianCalendar day = new GregorianCalendar();
        // Fills the wheel's items around today, then moves day 29 days ahead.
        dates.fillItemsAround(day);
        day.add(Calendar.DAY_OF_MONTH, 29);

        // The day 29 days after today must be the last item, at getItemsCount() - 1.
        assertEquals(dates.getItemsCount() - 1, dates.getIndex(day));
    }

    @Test
    public void aFoodReminderSetOnItsOwnIsAskedToBeSaved() throws Exception
    {
        long id = addScheme("Aspirin", SchemeState.Active).id;

        courseAction("Aspirin", R.string.ActionBarNavigationEdit);
        tap(R.id.panelDependence);
        // Choosing the sb_independent row changes only the food reminder setting, and leaving then
        // asks whether to save.
        tapRow(activity.getString(R.string.sb_independent));
        tap(R.id.leftButtonPlace);
        // OK on that question saves the change, so the reloaded scheme must be a food reminder.
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnOk);

        api.loadSchemes();
        assertTrue(api.getSchemeById(id).isFoodReminder());
    }

    @Test
    public void aQuestionKeepsItsTextBesideItsCheckBox()
    {
        activity = Host.launch();
        DialogQuestion dlg = new DialogQuestion(activity);
        // The texts and the check box's visibility are set before show. The "DialogQuestion" tag
        // lets Host.dialog find the dialog.
        dlg.setQuestionText("Skip this dose?");
        dlg.setCheckBoxText("For the whole day");
        dlg.setCheckBoxVisible(true);
        dlg.show(activity.getSupportFragmentManager(), "DialogQuestion");
        Host.idle();

        View question = Host.dialog(activity, "DialogQuestion");
        assertEquals("Skip this dose?", ((TextView) question.findViewById(R.id.textView)).getText().toString());
        // The check box is read as a TextView, since CheckBox extends TextView.
        assertEquals("For the whole day", ((TextView) question.findViewById(R.id.checkBox)).getText().toString());
    }
}
