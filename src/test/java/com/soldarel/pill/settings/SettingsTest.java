/*
 * Drives the settings screen as a user would: tests open it, tap its rows, set wheels in dialogs
 * and answer them, then check both the text shown and what AppSettings or the accessor API has
 * saved. They cover the wake and sleep times, interval and repeats across a restart, the
 * notification sound list over a test media provider, clearing the history of removed schemes,
 * backup and restore through app files, the contact mail, buying and the trial limits. Services
 * are stopped after every test and the billing answer is set back to unpaid.
 */
package com.soldarel.pill.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.soldarel.controls.spinner.WheelView;
import com.soldarel.pill.Host;
import com.soldarel.pill.HostMedia;
import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Schemes;
import com.soldarel.pill.Session;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class SettingsTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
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
        // Resets the billing answer so the next test starts unpaid.
        InAppBillingService.answerPaidForTests(false);
    }

    /**
     * The app as installed the given number of days ago.
     */
    private void installedDaysAgo(int days)
    {
        // One more minute is taken off so the elapsed time is just over the whole number of days.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24 * 3600000L - 60000;
    }

    private void openSettings()
    {
        activity = Host.launch();
        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private String shown(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private WheelView wheel(String dialog, int id)
    {
        // The dialog is found by its name, then the wheel inside it by id.
        return (WheelView) Host.dialog(activity, dialog).findViewById(id);
    }

    @Test
    public void timesIntervalAndRepeatsAreShownAndKept()
    {
        openSettings();
        tap(R.id.layoutSettingsUp);
        // Wheel 2 holds the hour and wheel 3 the minutes: 6 and 45 show as 6:45 AM, 23 and 0 as
        // 11:00 PM.
        wheel("DialogDataTime", R.id.wheel2).setCurrentItem(6);
        wheel("DialogDataTime", R.id.wheel3).setCurrentItem(45);
        Host.answer(activity, "DialogDataTime", R.id.dialogBtnOk);
        tap(R.id.layoutSettingsSleep);
        wheel("DialogDataTime", R.id.wheel2).setCurrentItem(23);
        wheel("DialogDataTime", R.id.wheel3).setCurrentItem(0);
        Host.answer(activity, "DialogDataTime", R.id.dialogBtnOk);
        tap(R.id.layoutSettingsTimeInterval);
        // Index 3 of the interval wheel; its shown text is checked against index 3 of the short
        // interval array.
        wheel("DialogSettingsInterval", R.id.wheel1).setCurrentItem(3);
        Host.answer(activity, "DialogSettingsInterval", R.id.dialogBtnOk);
        tap(R.id.layoutSettingsRemainder);
        wheel("DialogSettingsRemainder", R.id.wheel1).setCurrentItem(1);
        Host.answer(activity, "DialogSettingsRemainder", R.id.dialogBtnOk);

        // Two passes: the first checks right after the dialogs, the second after services are
        // stopped, started again and the screen reopened, so the values must come from storage.
        for (int restart = 0; restart < 2; restart++)
        {
            assertEquals("6:45 AM", shown(R.id.textViewSettingsUpValue));
            assertEquals("11:00 PM", shown(R.id.textViewSettingsSleepValue));
            assertEquals(context.getResources().getStringArray(R.array.array_time_interval_short)[3],
                    shown(R.id.textViewSettingsTimeIntervalValue));
            assertEquals(context.getResources().getStringArray(R.array.array_repeat_count)[1],
                    shown(R.id.textViewSettingsRemainderValue));
            Host.stop();
            Host.startServices();
            openSettings();
        }
        AppSettings settings = new AppSettings(context);
        // Interval index 3 is stored as 30 and repeat index 1 as 1.
        assertEquals(30, settings.getTimeInterval());
        assertEquals(1, settings.getRepeatCount());
    }

    private Uri playable(Uri sound)
    {
        // Registers the URI with ShadowMediaPlayer as media of 1000 ms length and no preparation
        // delay, so playing it does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return sound;
    }

    @Test
    public void theNotificationSoundIsChosenFromTheDevicesSoundsAndShownChosenAgain()
    {
        // The test media provider, emptied and filled with three sounds, then registered under the
        // media authority.
        HostMedia.clear();
        HostMedia.addSound("Chime", "/system/media/audio/notifications/Chime.ogg", false, true);
        HostMedia.addSound("Chime long", "/system/media/audio/notifications/Chime_long.ogg", false, true);
        HostMedia.addSound("Wake up", "/system/media/audio/alarms/Wake_up.ogg", true, false);
        Robolectric.setupContentProvider(HostMedia.class, "media");
        playable(Uri.fromFile(new File("/system/media/audio/notifications/Chime.ogg")));
        Uri chimeLong = playable(Uri.fromFile(new File("/system/media/audio/notifications/Chime_long.ogg")));
        // The platform default notification sound must be playable as well.
        playable(Settings.System.DEFAULT_NOTIFICATION_URI);
        openSettings();

        tap(R.id.layoutSettingsNotificationSound);
        ExpandableListView sounds = (ExpandableListView) activity.findViewById(R.id.listNotificationsSoundExp);
        // Group 1 is expanded so its rows exist before the sound is tapped.
        sounds.expandGroup(1);
        Host.idle();
        Host.button(sounds, "Chime long").performClick();
        Host.idle();
        // The right button saves the choice and goes back to the settings screen.
        tap(R.id.rightButtonPlace);
        assertEquals(chimeLong, new AppSettings(context).getNotificationSound());
        assertEquals("FragmentSettings", MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());

        // shown again, the saved sound is the one ticked: Ok keeps it
        tap(R.id.layoutSettingsNotificationSound);
        tap(R.id.rightButtonPlace);
        assertEquals(chimeLong, new AppSettings(context).getNotificationSound());
    }

    @Test
    public void theSoundListOfADeviceWithoutNotificationSoundsKeepsTheDefault()
    {
        // An empty provider: the device has no sounds to list.
        HostMedia.clear();
        Robolectric.setupContentProvider(HostMedia.class, "media");
        openSettings();
        MainActivity.winManager.showScreen("FragmentSound");
        Host.idle();
        tap(R.id.rightButtonPlace);

        // With nothing to choose, confirming keeps the platform default sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, new AppSettings(context).getNotificationSound());
        assertEquals("FragmentSettings", MainActivity.winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName());
    }

    private SchemeItem addScheme(String title) throws Exception
    {
        // Starts now, two doses a day.
        SchemeItem scheme = Schemes.daily(title, System.currentTimeMillis(), 2, 10);
        api.addScheme(scheme, false);
        return scheme;
    }

    private List<String> courses()
    {
        // Shows the course list and returns every text on it.
        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        return Host.texts(MainActivity.winManager.getPageContainer());
    }

    @Test
    public void theHistoryOfCheckedRemovedSchemesIsCleared() throws Exception
    {
        SchemeItem cleared = addScheme("Aspirin");
        SchemeItem kept = addScheme("Iron");
        api.loadSchemes();
        // Both schemes are put in deleted mode after reloading, so the clear screen lists them.
        cleared.turnDeletedMode();
        kept.turnDeletedMode();
        openSettings();

        tap(R.id.layoutSettingsClearUserData);
        View screen = activity.findViewById(R.id.pagecontainer_onetime);
        // nothing ticked: the hint, then the list again
        tap(R.id.rightButtonPlace);
        Host.answer(activity, "DialogInfo", R.id.dialogBtnOk);
        assertTrue(Host.texts(screen).contains("Aspirin"));
        Host.button(screen, "Aspirin").performClick();
        Host.idle();
        tap(R.id.rightButtonPlace);
        // Cancel in the question dialog leaves the scheme listed.
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnCancel);
        assertTrue(Host.texts(screen).contains("Aspirin"));
        Host.button(screen, "Aspirin").performClick();
        Host.idle();
        tap(R.id.rightButtonPlace);
        // OK this time clears the ticked scheme: it is gone with its pills, and the other stays
        // listed.
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnOk);

        api.loadSchemes();
        assertEquals(null, api.getSchemeById(cleared.id));
        assertEquals(0, api.getCountPills(cleared.id));
        assertNotNull(api.getSchemeById(kept.id));
        List<String> shown = Host.texts(screen);
        assertTrue(shown.contains("Iron") && !shown.contains("Aspirin"));
    }

    @Test
    public void theCheckedRowOfAScrolledListIsTheOneCleared() throws Exception
    {
        List<SchemeItem> schemes = new ArrayList<SchemeItem>();
        for (int i = 1; i <= 6; i++)
            schemes.add(addScheme("Course " + i));
        api.loadSchemes();
        for (SchemeItem scheme : schemes)
            scheme.turnDeletedMode();
        openSettings();

        tap(R.id.layoutSettingsClearUserData);
        ListView list = (ListView) activity.findViewById(R.id.listNotificationsSound);
        // Scrolling one list height moves Course 6 into view, so the tick must follow that row's
        // item after the list has scrolled.
        list.scrollListBy(list.getHeight());
        Host.idle();
        Host.button(list, "Course 6").performClick();
        tap(R.id.rightButtonPlace);
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnOk);

        api.loadSchemes();
        // Index 5 is Course 6: only it is cleared, the first five stay.
        assertEquals(null, api.getSchemeById(schemes.get(5).id));
        for (SchemeItem kept : schemes.subList(0, 5))
            assertNotNull(api.getSchemeById(kept.id));
    }

    @Test
    public void dataIsBackedUpChangedAndRestored() throws Exception
    {
        SchemeItem before = addScheme("Aspirin");
        openSettings();
        tap(R.id.layoutSettingsBackup);
        // The backup is written to the app's files folder as one file ending in _t.bk.
        String[] backups = context.getFilesDir().list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].endsWith("_t.bk"));

        // The state is changed after the backup: the backed-up course deleted and another added.
        api.deleteScheme(before.id, true);
        addScheme("Iron");
        api.loadSchemes();
        assertTrue(courses().contains("Iron"));

        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();
        tap(R.id.layoutSettingsRestore);
        // The backup is chosen on the restore screen by its file name.
        Host.button(activity.findViewById(R.id.pagecontainer_onetime), backups[0]).performClick();
        Host.idle();
        tap(R.id.rightButtonPlace);

        List<String> courses = courses();
        // After the restore the list is that of the backup: Aspirin back and Iron gone.
        assertTrue(courses.contains("Aspirin"));
        assertTrue(!courses.contains("Iron"));
    }

    @Test
    public void aRestoreThatCannotBeDoneSaysSoAndAMissingFolderListsNothing()
    {
        // A folder in the files directory shows up as a restore choice; choosing it makes the
        // restore fail with a toast.
        new File(context.getFilesDir(), "Music").mkdir();
        openSettings();
        tap(R.id.layoutSettingsRestore);
        Host.button(activity.findViewById(R.id.pagecontainer_onetime), "Music").performClick();
        Host.idle();
        tap(R.id.rightButtonPlace);
        assertEquals("Database restore failed", ShadowToast.getTextOfLatestToast());

        // External storage reported mounted at a folder that does not exist, so the restore list
        // is empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(context.getFilesDir().toPath().resolve("card"));
        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();
        tap(R.id.layoutSettingsRestore);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewRecurrence)).getCount());
    }

    @Test
    public void theContactRowWritesToTheDeveloperWithTheVersion()
    {
        openSettings();
        tap(R.id.layoutSettingsConnectToDeveloper);

        // The started activity is a chooser carrying the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with a space and the app's version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1.0"));
    }

    @Test
    public void buyingIsUnpaidUntilTheStoreSaysPaid()
    {
        openSettings();
        tap(R.id.layoutSettingsBuyPremium);
        // Without a paid answer from the store a billing toast shows, the buy row stays and the
        // purchase stays SET_TRIAL.
        assertEquals("3:Billing Unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.layoutSettingsBuyPremium).isShown());
        assertEquals(FunctionalType.SET_TRIAL, new AppSettings(context).getPurchase());

        // Once the store answers paid, the purchase becomes SET_FF and after reopening the buy row
        // is GONE.
        InAppBillingService.answerPaidForTests(true);
        tap(R.id.layoutSettingsBuyPremium);
        MainActivity.winManager.showScreen("FragmentSettings");
        Host.idle();
        assertEquals(FunctionalType.SET_FF, new AppSettings(context).getPurchase());
        assertEquals(View.GONE, Session.mainActivity.findViewById(R.id.layoutSettingsBuyPremium).getVisibility());
    }

    @Test
    public void theTrialDaysLeftAreShown()
    {
        // Three days and a minute after install, 12 trial days are expected to be left.
        installedDaysAgo(3);
        openSettings();
        assertEquals("Trial version: 12 days left", shown(R.id.textViewBuyPremiumDescription));
    }

    @Test
    public void afterTheTrialASecondRunningSchemeIsRefusedWithTheOfferToBuy() throws Exception
    {
        // One running and one paused course.
        addScheme("Aspirin");
        SchemeItem paused = addScheme("Iron");
        paused.state = SchemeState.Paused;
        api.updateScheme(paused, false);
        // Twenty days after install the app runs as SET_LF, checked through Session.isFF after
        // launch.
        installedDaysAgo(20);
        activity = Host.launch();
        assertEquals(FunctionalType.SET_LF, Session.isFF);

        MainActivity.winManager.showScreen("FragmentSchemesList");
        Host.idle();
        // Starting the paused course brings the limited-version question; OK leads to buying,
        // which fails with the billing toast, and the course stays Paused.
        Host.courseAction(activity, "Iron", R.string.ActionBarNavigationStart);
        assertTrue(Host.texts(Host.dialog(activity, "DialogQuestion")).contains(activity.getString(R.string.ui_limited_version)));
        Host.answer(activity, "DialogQuestion", R.id.dialogBtnOk);

        assertEquals("3:Billing Unavailable", ShadowToast.getTextOfLatestToast());
        api.loadSchemes();
        assertEquals(SchemeState.Paused, api.getSchemeById(paused.id).state);
    }
}
