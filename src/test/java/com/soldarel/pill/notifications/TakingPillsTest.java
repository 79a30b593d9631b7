/*
 * Drives dose reminders end to end under Robolectric: each test starts the app's services, stores
 * daily schemes whose dose falls in the current or next minutes, and then checks the alarms held
 * by the shadow AlarmManager, the posted notification, the widget text and the dose statuses read
 * back through the accessor API. An alarm is delivered either by waiting on the real clock and
 * sending the scheduled PendingIntent, or by broadcasting the one-time alarm intent straight away.
 * The doseTime field is set by each test and read by the ring, alarmAt and dueStatuses helpers, so
 * it must be assigned before they run; services are stopped after every test.
 */
package com.soldarel.pill.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.Host;
import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.WeekTimesSettings;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.widget.WidgetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class TakingPillsTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private IRemoteAccessorCollectorAPI api;
    private MainActivity activity;
    /**
     * Dose time in epoch milliseconds for the running test; alarmAt matches trigger times against
     * it exactly, to the millisecond.
     */
    private long doseTime;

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
     * A daily scheme from yesterday with one dose a day at the given time of day.
     */
    private SchemeItem addScheme(String title, long time) throws Exception
    {
        // Starting the scheme the day before means it also has a dose yesterday, which the
        // missed-doses test relies on.
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        SchemeItem scheme = Schemes.daily(title, yesterday.getTimeInMillis(), 1, 10);
        GregorianCalendar at = new GregorianCalendar();
        at.setTimeInMillis(time);
        scheme.weekTimesSettings = new WeekTimesSettings();
        // The dose time is cut to whole minutes of its day, in milliseconds: for 14:32:40 it is
        // (14 * 60 + 32) * 60000 = 52,320,000.
        scheme.weekTimesSettings.add(new TimeSetting(0, (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) * 60000));
        // calculate runs after the times are replaced and before the scheme is handed to
        // addScheme.
        scheme.calculate();
        api.addScheme(scheme, false);
        return scheme;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ShadowAlarmManager.ScheduledAlarm alarmAt(long time)
    {
        // Only an exact match on triggerAtTime counts; the first such alarm is returned, and null
        // when none is set at that millisecond.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            if (alarm.triggerAtTime == time)
                return alarm;
        return null;
    }

    /**
     * The alarm of the dose time goes off once the time has come: the wall clock is not the
     * host's to move.
     */
    private Notification ring() throws Exception
    {
        // Waits until 200 ms past the dose time, or not at all if it has passed, then sends the
        // alarm's own PendingIntent; if no alarm is set at doseTime, alarmAt returns null and the
        // send throws NullPointerException. The alert is then read as notification id 0.
        Thread.sleep(Math.max(0, doseTime - System.currentTimeMillis() + 200));
        alarmAt(doseTime).operation.send();
        Host.idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void atADoseTimeTheAlarmRingsAndRemindsLater() throws Exception
    {
        // the next whole minute, at least a few seconds ahead
        doseTime = ((System.currentTimeMillis() + 5000) / 60000 + 1) * 60000;
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Sound and repeat count are saved before the schemes are added and the activity launched,
        // so the alarms scheduled then can be checked against them.
        AppSettings settings = new AppSettings(context);
        settings.setNotificationSound(sound.toString());
        settings.setRepeatCount(2);
        addScheme("Aspirin", doseTime);
        // Two schemes at the same minute, so a single notification has to name both titles, joined
        // by ", ".
        addScheme("Vitamin C", doseTime);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The widget exists before launch, so its time text can be read after the alarm rings.
        int widget = shadowOf(widgets).createWidget(WidgetInfo.class, R.layout.widget);
        activity = Host.launch();

        // With repeat count 2 the test expects the dose alarm plus two follow-ups, each 270000 ms
        // after the one before, and nothing at the third step.
        assertNotNull(alarmAt(doseTime));
        assertNotNull(alarmAt(doseTime + 270000));
        assertNotNull(alarmAt(doseTime + 2 * 270000));
        assertEquals(null, alarmAt(doseTime + 3 * 270000));

        Notification alert = ring();
        assertEquals("Aspirin, Vitamin C", shadowOf(alert).getContentText().toString());
        assertEquals(sound, alert.sound);
        // The notification's time is the planned dose time, not the later moment the alarm was
        // actually sent after the sleep.
        assertEquals(doseTime, alert.when);
        String shown = ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.textViewWidgetTime)).getText().toString();
        assertTrue(shown.endsWith("Aspirin, Vitamin C"));

        // remind later: the doses ring again in 15 minutes, and the bells still set are gone
        tap(alert);
        // Hold All on the bottom bar, then OK in the delay dialog, delays both due doses at once.
        bottomButton(R.string.ActionBarNavigationHoldAll);
        Host.answer(activity, "DialogDelay", R.id.dialogBtnOk);
        assertArrayEquals(new PillStatus[] { PillStatus.Delayed, PillStatus.Delayed }, dueStatuses());
        // The new time of the first due dose, looked up by its original time; it must be at least
        // 15 minutes after the dose.
        long later = api.getAllPillEventsByPeriodByOriginalTime(-1, doseTime, doseTime).get(0).newEventDate;
        assertTrue(later >= doseTime + 15 * 60000);
        assertNotNull(alarmAt(later));
        // No alarm is left before the new time, so the 270000 ms follow-ups of the original dose
        // must have been cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            assertTrue(alarm.triggerAtTime >= later);
    }

    @Test
    public void aCoursePausedAndResumedKeepsItsDosesFromTheResumeOn() throws Exception
    {
        // started today, its two doses in the next minutes
        long midnight = CommonSchemeItemHelper.clearTimeFields(System.currentTimeMillis());
        // Two minute boundaries ahead: at 10:15:40 this gives 10:17:00.
        doseTime = (System.currentTimeMillis() / 60000 + 2) * 60000;
        SchemeItem scheme = Schemes.daily("Metformin", midnight, 2, 10);
        scheme.weekTimesSettings = new WeekTimesSettings();
        // The offset from midnight fits an int because it is under a day, at most 86,400,000 ms.
        scheme.weekTimesSettings.add(new TimeSetting(0, (int) (doseTime - midnight)));
        // The second dose of the day comes one minute after the first.
        scheme.weekTimesSettings.add(new TimeSetting(1, (int) (doseTime - midnight) + 60000));
        scheme.calculate();
        api.addScheme(scheme, false);
        activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();

        // Pausing and then starting the course again from the schemes list.
        Host.courseAction(activity, "Metformin", R.string.ActionBarNavigationPause);
        Host.courseAction(activity, "Metformin", R.string.ActionBarNavigationStart);

        // After the resume, the first dose keeps its alarm and the doses listed from now on still
        // start at doseTime and doseTime + 60000, not shifted.
        assertNotNull(alarmAt(doseTime));
        List<PillEventItem> doses = api.getSchemeById(scheme.id).getPillsByPeriod(new GregorianCalendar(),
                new GregorianCalendar(2100, 0, 1));
        assertEquals(doseTime, doses.get(0).eventDate);
        assertEquals(doseTime + 60000, doses.get(1).eventDate);
    }

    @Test
    public void theRingsChosenWhileRunningHoldForTheDosesPlannedAfter() throws Exception
    {
        activity = Host.launch();
        // The repeat count is set only after the app is running, then the course is saved and the
        // Added event fired, so the check is that the new count governs alarms planned after it.
        new AppSettings(context).setRepeatCount(2);
        doseTime = (System.currentTimeMillis() / 60000 + 2) * 60000;
        // a course saved, as the wizard saves it
        CommonDataAccessor.fireEvent(EventChangeType.Added, addScheme("Aspirin", doseTime));
        Host.idle();

        // Repeat count 2: two follow-ups 270000 ms apart, none at the third.
        assertNotNull(alarmAt(doseTime + 2 * 270000));
        assertEquals(null, alarmAt(doseTime + 3 * 270000));
    }

    /**
     * Two schemes with a dose due this minute, whose alarm the host has just delivered: the pill
     * alert is up.
     */
    private Notification dueDosesAlerted() throws Exception
    {
        // Floored to the current minute, so the dose is already due when the alarm is broadcast.
        doseTime = System.currentTimeMillis() / 60000 * 60000;
        addScheme("Aspirin", doseTime);
        addScheme("Vitamin C", doseTime);
        activity = Host.launch();
        // Delivers the one-time alarm for doseTime with a broadcast, without waiting on the
        // AlarmManager.
        context.sendBroadcast(new Intent("com.soldarel.pills.intents.onetimealarm").putExtra("pillTime", doseTime));
        Host.idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void tap(Notification alert)
    {
        // Tapping the alert replays its saved content intent into the activity.
        Host.deliver(shadowOf(alert.contentIntent).getSavedIntent());
    }

    private void bottomButton(int caption)
    {
        // Finds the bottom-bar button by its caption text, not by id.
        Host.button(activity.findViewById(R.id.bottomContentContainer), activity.getString(caption)).performClick();
        Host.idle();
    }

    private PillStatus[] dueStatuses() throws Exception
    {
        // With -1 as scheme id the doses of both schemes are read, as the size check of two shows;
        // the from and to both equal to doseTime pick the doses planned for that minute.
        PillEventCollection due = api.getAllPillEventsByPeriodByOriginalTime(-1, doseTime, doseTime);
        assertEquals(2, due.size());
        return new PillStatus[] { due.get(0).pillStatus, due.get(1).pillStatus };
    }

    @Test
    public void theAlertOpensTheDueDosesAndAllAreTaken() throws Exception
    {
        tap(dueDosesAlerted());

        // The current screen is identified by the simple class name of its fragment.
        assertEquals("FragmentNotifications", MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());
        List<String> shown = Host.texts(activity.findViewById(R.id.pagecontainer_onetime));
        assertTrue(shown.contains("Aspirin"));
        assertTrue(shown.contains("Vitamin C"));
        // Accept All marks every due dose Accepted.
        bottomButton(R.string.ActionBarNavigationAcceptAll);
        assertArrayEquals(new PillStatus[] { PillStatus.Accepted, PillStatus.Accepted }, dueStatuses());
    }

    @Test
    public void aDoseHeldAloneRingsNextAndItsPanelAloneShowsHeld() throws Exception
    {
        tap(dueDosesAlerted());
        ListView list = (ListView) activity.findViewById(R.id.listNotifications);
        // Tapping the row opens its action panel, whose Hold button then opens the delay dialog.
        Host.tapRow(list, "Aspirin", 0);
        Host.button(list, activity.getString(R.string.ActionBarNavigationHold)).performClick();
        Host.idle();
        Host.answer(activity, "DialogDelay", R.id.dialogBtnOk);

        // the held dose rings next: the bells set before, for tomorrow's doses, are gone
        long later = 0;
        // Picks the new time of whichever due dose is Delayed; later stays 0 if none is, and
        // alarmAt(0) then finds nothing.
        for (PillEventItem dose : api.getAllPillEventsByPeriodByOriginalTime(-1, doseTime, doseTime))
            if (dose.pillStatus == PillStatus.Delayed)
                later = dose.newEventDate;
        assertNotNull(alarmAt(later));
        // Tomorrow's alarm for the same time, exactly 24 hours on, is no longer set after the
        // hold.
        assertEquals(null, alarmAt(doseTime + 24 * 3600000L));

        // the other dose's panel shows it not held, and its row keeps one panel however often
        // it is tapped
        Host.tapRow(list, "Vitamin C", 0);
        // The Hold button in the other dose's panel is not shown selected, since only the first
        // dose was held.
        assertTrue(!Host.button(Host.row(list, "Vitamin C"), activity.getString(R.string.ActionBarNavigationHold))
                .findViewById(R.id.actionPanelItemContainer).isSelected());
        Host.tapRow(list, "Vitamin C", 0);
        Host.tapRow(list, "Vitamin C", 0);
        // After three taps in all, the row still has exactly one action panel.
        assertEquals(1, Host.panels(list, "Vitamin C"));
    }

    @Test
    public void allDueDosesAreSkipped() throws Exception
    {
        tap(dueDosesAlerted());
        // Cancel All marks both due doses Missed.
        bottomButton(R.string.ActionBarNavigationCancelAll);
        assertArrayEquals(new PillStatus[] { PillStatus.Missed, PillStatus.Missed }, dueStatuses());
    }

    @Test
    public void theMissedDosesAreListedAndTaken() throws Exception
    {
        // The alert is left unanswered; the calendar screen's left button opens the missed doses.
        dueDosesAlerted();
        MainActivity.winManager.showScreen("FragmentCalendar");
        Host.idle();
        activity.findViewById(R.id.leftButtonPlace).performClick();
        Host.idle();

        assertEquals("FragmentMissedNotifications", MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());
        List<String> shown = Host.texts(activity.findViewById(R.id.pagecontainer_onetime));
        // Yesterday's missed dose appears once in the list, not repeated.
        assertEquals(1, Collections.frequency(shown, "Aspirin"));

        // opened once more, a dose's panel has its two buttons, no more
        activity.findViewById(R.id.rightButtonPlace).performClick();
        Host.idle();
        activity.findViewById(R.id.leftButtonPlace).performClick();
        Host.idle();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.pagecontainer_onetime).findViewById(R.id.expListViewToday);
        Host.tapRow(list, "Aspirin", 0);
        ViewGroup panel = (ViewGroup) Host.button(list, activity.getString(R.string.ActionBarNavigationAccept)).getParent();
        assertEquals(2, panel.getChildCount());
        bottomButton(R.string.ActionBarNavigationAcceptAll);
        // Yesterday's dose time, 24 hours before; the scheme started yesterday, so that dose was
        // missed.
        long yesterday = doseTime - 24 * 3600000L;
        for (PillEventItem dose : api.getAllPillEventsByPeriod(-1, yesterday, yesterday))
            assertEquals(PillStatus.Accepted, dose.pillStatus);
        // Accept All on the missed screen leaves today's due doses untouched, still Active.
        assertArrayEquals(new PillStatus[] { PillStatus.Active, PillStatus.Active }, dueStatuses());
    }

    @Test
    public void afterABootTheAlarmsAreSetAgainAndAnOpenDoseAlerted() throws Exception
    {
        dueDosesAlerted();
        // Tomorrow's alarm for the same time is set before the restart.
        long tomorrow = doseTime + 24 * 3600000L;
        assertNotNull(alarmAt(tomorrow));

        // the device restarts: the app's services and alarms and the alert are gone
        Host.stop();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            alarmManager.cancel(alarm.operation);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();

        api = Host.startServices();
        // The boot receiver is called directly with ACTION_BOOT_COMPLETED, then the services it
        // started are run.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runStartedServices();

        assertNotNull(alarmAt(tomorrow));
        Notification alert = shadowOf(notifications).getNotification(0);
        // The alert is posted again with the original dose time.
        assertEquals(doseTime, alert.when);
        assertEquals("Aspirin, Vitamin C", shadowOf(alert).getContentText().toString());
    }

    @Test
    public void removingASchemeRemovesItsAlertButNotTheOthersAlarm() throws Exception
    {
        dueDosesAlerted();
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        // Deleting one of the two courses from the list and confirming in the question dialog.
        Host.courseAction(activity, "Aspirin", R.string.ActionBarNavigationDelete);
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnOk);

        // The shared alert is gone, while the remaining course's alarm for tomorrow stays.
        assertEquals(null, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        // tomorrow's dose of the scheme left still rings
        assertNotNull(alarmAt(doseTime + 24 * 3600000L));
    }

    @Test
    public void theAlarmServiceStoppedBeforeItConnectedStops()
    {
        // the model service does not answer the alarm service's binding
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.soldarel.pills.service.PillModelService");
        Robolectric.buildService(AlarmService.class).create().destroy();

        // The service must not report itself running after such a stop.
        assertTrue(!AlarmService.serviceRunning());
    }

    @Test
    public void anAlarmRefreshesTheOpenDosesScreen() throws Exception
    {
        // A dose one hour before the current minute, for a third scheme.
        long earlier = System.currentTimeMillis() / 60000 * 60000 - 3600000;
        addScheme("Iron", earlier);
        dueDosesAlerted();
        // Opening the doses screen for that earlier time shows the Iron dose.
        Host.deliver(new Intent(context, MainActivity.class).putExtra("EventDate", earlier));
        assertTrue(Host.texts(activity.findViewById(R.id.pagecontainer_onetime)).contains("Iron"));

        // A new alarm for the current minute must swap the open list to its own doses.
        context.sendBroadcast(new Intent("com.soldarel.pills.intents.onetimealarm").putExtra("pillTime", doseTime));
        Host.idle();

        List<String> shown = Host.texts(activity.findViewById(R.id.pagecontainer_onetime));
        assertTrue(shown.contains("Aspirin"));
        assertTrue(!shown.contains("Iron"));
    }
}
