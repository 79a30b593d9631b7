/*
 * Builds the app's single window and wires it to the model service: onCreate lays out the window
 * manager and an overlay, starts the alarm service and binds the model service, and
 * onServiceConnected stores the remote accessor in Session, registers every screen once and opens
 * the screen the launching intent asks for. Screen registration has to come before any showScreen
 * call, so intents that arrive earlier wait in getIntent() until the connection. Fragments that
 * need the model queue in a static list and are called back when the connection comes. The
 * purchase flow and the trial check both write the purchase state to AppSettings.
 */
package com.soldarel.pill;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.soldarel.billing.IabHelper;
import com.soldarel.billing.IabResult;
import com.soldarel.pill.calendar.FragmentCalendar;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.myschemes.FragmentSchemesList;
import com.soldarel.pill.notifications.AlarmService;
import com.soldarel.pill.notifications.FragmentMissedNotifications;
import com.soldarel.pill.notifications.FragmentNotifications;
import com.soldarel.pill.service.PillModelService;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.settings.FragmentClearHistory;
import com.soldarel.pill.settings.FragmentFiles;
import com.soldarel.pill.settings.FragmentSettings;
import com.soldarel.pill.settings.FragmentSound;
import com.soldarel.pill.settings.FragmentSoundExp;
import com.soldarel.pill.settings.FunctionalType;
import com.soldarel.pill.sqllite.SQLiteBroadcastReceiver;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.ActionBarSettings;
import com.soldarel.pill.winmanager.ButtonTypes;
import com.soldarel.pill.winmanager.WinManager;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerScreenOptions;
import com.soldarel.pill.wizard.FragmentColorImage;
import com.soldarel.pill.wizard.FragmentWizard;
import com.soldarel.pill.wizard.FragmentWizardDailyEvents;
import com.soldarel.pill.wizard.FragmentWizardDependency;
import com.soldarel.pill.wizard.FragmentWizardDose;
import com.soldarel.pill.wizard.FragmentWizardDuration;
import com.soldarel.pill.wizard.FragmentWizardRecurrence;
import com.soldarel.pill.wizard.FragmentWizardRepeat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The app's window: it holds the window manager, binds the model service and, once the service
 * is connected, registers the screens and shows the last tab.
 */
public class MainActivity extends FragmentActivity
{
    /**
     * Static so that the static showing() clicks can reach it; onCreate replaces it with each new
     * instance, and the clicks look it up only when they run.
     */
    public static WinManager winManager;

    /** the store's product id of the full version */
    private static final String FULL_VERSION = "full_version";

    /**
     * Fragments that wait for the model service; each is told once, then dropped.
     */
    private static final ArrayList<ModelServiceActionListener> serviceListeners = new ArrayList<ModelServiceActionListener>();

    /**
     * Set on the first connection only, so a reconnect of the service does not register the
     * screens a second time.
     */
    private boolean screensCreated = false;
    /**
     * Holds bindService's answer, so onDestroy unbinds only a bind that succeeded.
     */
    private boolean serviceBound = false;

    /**
     * Hears the alarms, so the open screens refresh when a dose is due.
     */
    private final SQLiteBroadcastReceiver alarmsReceiver = new SQLiteBroadcastReceiver();

    /**
     * A listener already queued is not added twice, so it hears the next connection only once.
     */
    public static void addModelServiceActionListener(ModelServiceActionListener listener)
    {
        if (!serviceListeners.contains(listener))
            serviceListeners.add(listener);
    }

    /**
     * Android calls these on the main thread; the connection is bound in onCreate and released in
     * onDestroy.
     */
    private final ServiceConnection modelServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(MainActivity.class.getName(), "model service connected");
            // Session.DataAccessor is the shared proxy the rest of the app calls; it is null again
            // after a disconnect.
            Session.DataAccessor = IRemoteAccessorCollectorAPI.Stub.asInterface(service);
            SchemeItem.setDataStorageAccesor(Session.DataAccessor);
            try
            {
                // A failed load is only logged; the screens are still built below.
                Session.DataAccessor.loadSchemes();
            }
            catch (RemoteException e)
            {
                Log.e(MainActivity.class.getName(), e.getMessage());
            }
            // The cache of the previous connection stops receiving data events before a new one is
            // built on the new accessor.
            if (Session.adxCache != null)
                CommonDataAccessor.removeEventListener(Session.adxCache);
            Session.adxCache = new AdxCache(Session.DataAccessor);

            if (!screensCreated)
            {
                screensCreated = true;
                // createScreens registers the tags that openIntent shows, so it must come first;
                // getIntent() holds the intent from onCreate or the latest onNewIntent.
                createScreens();
                openIntent(getIntent());
            }

            // The queue is copied and cleared before the calls, so a listener that queues itself
            // again while being told waits for the next connection and not this one.
            ArrayList<ModelServiceActionListener> waiting = new ArrayList<ModelServiceActionListener>(serviceListeners);
            serviceListeners.clear();
            for (ModelServiceActionListener listener : waiting)
                listener.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Unlike a connection, a disconnect leaves the queue as it is, so the same listeners
            // are told again when the service comes back.
            Session.DataAccessor = null;
            ArrayList<ModelServiceActionListener> waiting = new ArrayList<ModelServiceActionListener>(serviceListeners);
            for (ModelServiceActionListener listener : waiting)
                listener.onServiceDisconnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Screens are built anew from the service connection, so no fragment is restored.
        super.onCreate(null);
        Session.mainActivity = this;
        AppSettings settings = new AppSettings(this);
        // The tour state is decoded here and encoded back in onPause.
        Session.showTour = TourManagement.decode(settings.getTourFragments());
        Session.isFF = settings.getPurchase();
        try
        {
            long installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            // Whole days since install, by integer division: installed 36 hours ago gives
            // 129,600,000 / 86,400,000 = 1. If the package lookup fails, Session.days keeps its
            // old value.
            Session.days = (System.currentTimeMillis() - installed) / (24 * 3600000L);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(MainActivity.class.getName(), e.getMessage());
        }
        // The trial lasts 15 days; then the app runs limited until the full version is bought.
        if (Session.isFF == FunctionalType.SET_TRIAL && Session.days >= 15)
            settings.savePurchase(FunctionalType.SET_LF);

        FrameLayout root = new FrameLayout(this);
        winManager = new WinManager(this);
        MainActivity.winManager = winManager;
        // FrameLayout draws its children in the order they are added, so the overlay added next is
        // drawn above the window manager.
        root.addView(winManager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Session.overlayFrameLayout = new FrameLayout(this);
        root.addView(Session.overlayFrameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        winManager.setActivity(this);

        // Registered here and unregistered in onDestroy, so the receiver is bound to this
        // activity's whole life.
        registerReceiver(alarmsReceiver, new IntentFilter("com.soldarel.pills.intents.onetimealarm"));
        Intent alarmService = new Intent("com.soldarel.pills.notifications.AlarmService");
        alarmService.setClass(this, AlarmService.class);
        // The extra marks this start as coming from the app and not from a device boot.
        alarmService.putExtra("boot", false);
        startService(alarmService);

        Intent modelService = new Intent("com.soldarel.pills.service.PillModelService");
        modelService.setClass(this, PillModelService.class);
        serviceBound = bindService(modelService, modelServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * super is not called, so the views' saved state is never applied to the screens built later.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is restored, the views' state neither: the screens are built anew.
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored as the current intent so that, if the service is not connected yet,
        // onServiceConnected opens this newer intent.
        setIntent(intent);
        if (screensCreated)
            openIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppSettings settings = new AppSettings(this);
        settings.setTourFragments(TourManagement.encode(Session.showTour));
        // The tag is the fragment's simple class name, which matches the tag used in createScreens
        // because every screen is registered under its class's simple name.
        if (winManager.getCurrentScreenOptions() != null && winManager.getCurrentScreenOptions().getFragment() != null)
        {
            String tag = winManager.getCurrentScreenOptions().getFragment().getClass().getSimpleName();
            // Only a tab is opened again on the next start.
            if (WinManagerScreenOptions.rootContainer.equals(winManager.getScreen(tag).getFragmentHolder()))
                settings.setActivePageName(tag);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding makes onServiceDisconnected unnecessary here; a bind that failed is never
        // unbound.
        super.onDestroy();
        if (serviceBound)
            unbindService(modelServiceConnection);
        serviceBound = false;
        unregisterReceiver(alarmsReceiver);
        winManager.releaseWinManager();
        // Only the instance Session still points to clears the reference, so a newer instance that
        // has already set itself there keeps its own.
        if (Session.mainActivity == this)
        {
            Session.mainActivity = null;
            CommonDataAccessor.removeEventListener(Session.adxCache);
        }
    }

    @Override
    public void onBackPressed()
    {
        // A screen that handles the back button itself answers false.
        if (winManager.notifyAction(WinManagerActions.DeviceBackButtonPressed))
            super.onBackPressed();
    }

    /**
     * With the IabHelper shown, the listener runs before launchPurchaseFlow returns, and only a
     * successful result stores the full version.
     */
    public void buy()
    {
        new IabHelper(this).launchPurchaseFlow(FULL_VERSION, new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, String sku)
            {
                // On failure the result's own message is shown to the user and nothing is saved.
                if (result.isSuccess())
                {
                    new AppSettings(MainActivity.this).savePurchase(FunctionalType.SET_FF);
                    // the screens are built again without the trial's limits
                    recreate();
                }
                else
                    Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checked in order: an alert's time first, then a VIEW link or file, and otherwise the tab
     * saved in onPause.
     */
    private void openIntent(Intent intent)
    {
        if (intent.hasExtra("EventDate"))
        {
            // the tap on a pill alert: the doses due at its time
            GregorianCalendar eventDate = new GregorianCalendar();
            // The default 0 is never used, since hasExtra was checked above.
            eventDate.setTimeInMillis(intent.getLongExtra("EventDate", 0));
            winManager.showScreen("FragmentNotifications");
            ((FragmentNotifications) winManager.getScreen("FragmentNotifications")
                    .getFragmentByClass(FragmentNotifications.class)).showNotifyEvents(eventDate);
            // The alert screen replaces the last tab, so nothing more is opened.
            return;
        }
        // A link that cannot be read falls through to the last tab.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && openScheme(intent.getData()))
            return;
        winManager.showScreen(new AppSettings(this).getActivePageName().intern());
    }

    /**
     * Opens a sent scheme, a link or a .pill file, in the wizard as a new scheme.
     */
    private boolean openScheme(Uri data)
    {
        SchemeItem scheme = new SchemeItem();
        try
        {
            // A web link is handed to loadFromLink without a success check; any other URI is read
            // as XML through the content resolver, and a false result from that read declines the
            // intent.
            if ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))
                scheme.loadFromLink(data);
            else
            {
                InputStream in = getContentResolver().openInputStream(data);
                boolean loaded = scheme.loadFromXML(in);
                in.close();
                if (!loaded)
                    return false;
            }
        }
        catch (Exception e)
        {
            // Any failure, a read error or a bad link alike, is logged and the caller falls back
            // to the last tab.
            Log.e(MainActivity.class.getName(), "no scheme in " + data + ": " + e.getMessage());
            return false;
        }
        // The loaded scheme becomes the one the wizard edits, marked active and as a fresh start,
        // not a restart.
        scheme.state = SchemeState.Active;
        FragmentWizard.isRestart = false;
        Session.currentEditableScheme = scheme;
        winManager.showScreen("FragmentWizard");
        return true;
    }

    private void createScreens()
    {
        // The three tabs are added between createNavigation and createAdapter; every screen after
        // them is a one-time screen.
        winManager.createNavigation();
        winManager.addScreen("FragmentCalendar", tab(FragmentCalendar.class, ButtonTypes.MissedPills, ButtonTypes.More,
                missedDoses, null, R.string.ActionBarNavigationCalendar));
        winManager.addScreen("FragmentSchemesList", tab(FragmentSchemesList.class, ButtonTypes.None, ButtonTypes.New,
                null, newScheme, R.string.ActionBarNavigationSchemes));
        winManager.addScreen("FragmentSettings", tab(FragmentSettings.class, ButtonTypes.None, ButtonTypes.None,
                null, null, R.string.ActionBarNavigationSettings));
        winManager.createAdapter();

        // The wizard's Back and Save both return to the scheme list.
        winManager.addScreen("FragmentWizard", screen(FragmentWizard.class, ButtonTypes.Back, ButtonTypes.Save,
                showing("FragmentSchemesList"), showing("FragmentSchemesList"), ""));
        winManager.addScreen("FragmentColorImage", screen(FragmentColorImage.class, ButtonTypes.Back, ButtonTypes.Ok,
                showing("FragmentWizard"), showing("FragmentWizard"), getString(R.string.ui_wizard_image_color)));
        // Each wizard step shows a tool-tip string as its header and only a Back button, which
        // returns to the wizard.
        winManager.addScreen("FragmentWizardDose", wizardStep(FragmentWizardDose.class, R.string.tool_tip_dose));
        winManager.addScreen("FragmentWizardDailyEvents", wizardStep(FragmentWizardDailyEvents.class, R.string.tool_tip_day_events));
        winManager.addScreen("FragmentWizardRecurrence", wizardStep(FragmentWizardRecurrence.class, R.string.tool_tip_recurrence));
        winManager.addScreen("FragmentWizardDependency", wizardStep(FragmentWizardDependency.class, R.string.tool_tip_food_dep));
        winManager.addScreen("FragmentWizardDuration", wizardStep(FragmentWizardDuration.class, R.string.tool_tip_duration));
        winManager.addScreen("FragmentWizardRepeat", wizardStep(FragmentWizardRepeat.class, R.string.tool_tip_repeat));

        // The alert screen shares the missed-pills button with the calendar tab and closes back to
        // the calendar.
        winManager.addScreen("FragmentNotifications", screen(FragmentNotifications.class, ButtonTypes.MissedPills,
                ButtonTypes.Close, missedDoses, showing("FragmentCalendar"), getString(R.string.ui_fragment_notifications)));
        winManager.addScreen("FragmentMissedNotifications", screen(FragmentMissedNotifications.class, ButtonTypes.None,
                ButtonTypes.Close, null, showing("FragmentCalendar"), getString(R.string.ui_fragment_missed_notifications)));

        winManager.addScreen("FragmentSoundExp", screen(FragmentSoundExp.class, ButtonTypes.Back, ButtonTypes.Ok,
                showing("FragmentSettings"), showing("FragmentSettings"), getString(R.string.ui_settings_sound_title)));
        winManager.addScreen("FragmentSound", screen(FragmentSound.class, ButtonTypes.Back, ButtonTypes.Ok,
                showing("FragmentSettings"), showing("FragmentSettings"), getString(R.string.ui_settings_sound_title)));
        // Delete and the files screen's Ok get no click listener here.
        winManager.addScreen("FragmentClearHistory", screen(FragmentClearHistory.class, ButtonTypes.Back, ButtonTypes.Delete,
                showing("FragmentSettings"), null, getString(R.string.ui_settings_remainder_clearData)));
        winManager.addScreen("FragmentFiles", screen(FragmentFiles.class, ButtonTypes.Back, ButtonTypes.Ok,
                showing("FragmentSettings"), null, getString(R.string.ui_settings_restore_title)));
    }

    /**
     * The doses left open up to the last alert, the ones the missed-pills button counts.
     */
    private final View.OnClickListener missedDoses = new View.OnClickListener()
    {
        // Shows the open doses up to one millisecond before the latest pill event time that the
        // model reports.
        @Override
        public void onClick(View v)
        {
            // If the remote call fails, the calendar keeps the current time and the screen shows
            // the doses up to now.
            GregorianCalendar lastAlert = new GregorianCalendar();
            try
            {
                lastAlert.setTimeInMillis(Session.DataAccessor.getMaxLastPillEventTime() - 1);
            }
            catch (RemoteException e)
            {
                Log.e(MainActivity.class.getName(), e.getMessage());
            }
            // The screen is shown first, so its fragment exists when it is looked up by class and
            // filled.
            winManager.showScreen("FragmentMissedNotifications");
            FragmentMissedNotifications missed = (FragmentMissedNotifications) winManager
                    .getScreen("FragmentMissedNotifications").getFragmentByClass(FragmentMissedNotifications.class);
            missed.showMissedEvents(lastAlert);
            missed.setBottomMenuVisible(true);
        }
    };

    private final View.OnClickListener newScheme = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clears the restart flag and prepares a new scheme starting now before the wizard
            // opens, the same reset openScheme does for a loaded one.
            FragmentWizard.isRestart = false;
            FragmentWizard.PrepareToCreateNewSchemeItem(new GregorianCalendar());
            winManager.showScreen("FragmentWizard");
        }
    };

    /**
     * Shorthand for a wizard step: a one-time screen with Back returning to the wizard and no
     * right-hand action.
     */
    private WinManagerScreenOptions wizardStep(Class<?> fragment, int header)
    {
        return screen(fragment, ButtonTypes.Back, ButtonTypes.None, showing("FragmentWizard"), null, getString(header));
    }

    /**
     * Tabs live in the root container, the only screens onPause saves as the page to reopen; their
     * header is a string resource id.
     */
    private WinManagerScreenOptions tab(Class<?> fragment, ButtonTypes left, ButtonTypes right,
            View.OnClickListener leftClick, View.OnClickListener rightClick, int header)
    {
        return new WinManagerScreenOptions(WinManagerScreenOptions.rootContainer, fragment,
                new ActionBarSettings(left, right, leftClick, rightClick, getString(header)), null, null);
    }

    /**
     * One-time screens take a ready header text, so the wizard can pass an empty one.
     */
    private WinManagerScreenOptions screen(Class<?> fragment, ButtonTypes left, ButtonTypes right,
            View.OnClickListener leftClick, View.OnClickListener rightClick, String header)
    {
        return new WinManagerScreenOptions(WinManagerScreenOptions.oneTimeScreen, fragment,
                new ActionBarSettings(left, right, leftClick, rightClick, header), null, null);
    }

    /**
     * A click that shows the screen with the given tag.
     */
    private static View.OnClickListener showing(final String tag)
    {
        // The tag is resolved only on click, through the static winManager, so the click reaches
        // whichever window manager the current instance set.
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                winManager.showScreen(tag);
            }
        };
    }
}
