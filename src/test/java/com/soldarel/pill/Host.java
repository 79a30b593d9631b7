package com.soldarel.pill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.notifications.AlarmService;
import com.soldarel.pill.service.PillModelService;
import com.soldarel.pill.trial.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of running the app under Robolectric: it creates the app's services and hands
 * their binders to bindService, launches MainActivity and runs its main looper.
 */
public final class Host
{
    /**
     * Static, so several launches in one test share them; stop() clears them.
     */
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private static ServiceController<AlarmService> alarmService;
    /** the app's background tasks, run when the looper runs */
    private static final PausedExecutorService background = new PausedExecutorService();

    public static IRemoteAccessorCollectorAPI startServices()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Background tasks wait in the paused executor and run only in idle().
        ShadowPausedAsyncTask.overrideExecutor(background);
        installed(app);
        Intent intent = new Intent("com.soldarel.pills.service.PillModelService");
        ServiceController<PillModelService> modelService = Robolectric.buildService(PillModelService.class, intent).create();
        services.add(modelService);
        // bindService to PillModelService is handed this binder, so the activity talks to the same
        // service instance the caller gets.
        IBinder binder = modelService.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PillModelService.class), binder);
        return IRemoteAccessorCollectorAPI.Stub.asInterface(binder);
    }

    /**
     * The app as Android has it once installed: installed now, its data directory at
     * <data directory>/data/<package>.
     */
    private static void installed(Application app)
    {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        try
        {
            Path packages = Environment.getDataDirectory().toPath().resolve("data");
            Files.createDirectories(packages);
            Path data = packages.resolve(app.getPackageName());
            // A link left by an earlier test is removed first, as createSymbolicLink fails on an
            // existing path.
            Files.deleteIfExists(data);
            // Paths built from the data directory reach the app's actual dataDir.
            Files.createSymbolicLink(data, Paths.get(app.getApplicationInfo().dataDir));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static MainActivity launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity launch(Intent intent)
    {
        // setup() takes the activity through create, start, resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(controller);
        // Runs the services the activity started while coming up.
        runStartedServices();
        return controller.get();
    }

    /**
     * Android's part of startService: the alarm service is created once and given each start. As
     * on a device, the start reaches the new service before any connection it asked for in
     * onCreate.
     */
    public static void runStartedServices()
    {
        Intent started;
        // Drains every queued start; starts with another action are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if ("com.soldarel.pills.notifications.AlarmService".equals(started.getAction()))
            {
                final Intent start = started;
                // Built once per test; later starts reach the same instance.
                boolean created = alarmService != null;
                if (!created)
                {
                    alarmService = Robolectric.buildService(AlarmService.class, started);
                    services.add(alarmService);
                }
                final AlarmService service = alarmService.get();
                // The start is posted before create(), so it is queued ahead of whatever create()
                // posts.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The start id is the number of services built so far, never less than 1.
                        service.onStartCommand(start, 0, services.size());
                    }
                });
                if (!created)
                    alarmService.create();
            }
        // Runs the posted starts.
        idle();
    }

    /**
     * Hands an intent to the running MainActivity, as Android does for a single-task activity.
     */
    public static void deliver(Intent intent)
    {
        // The latest activity gets the intent.
        activities.get(activities.size() - 1).newIntent(intent);
        idle();
    }

    /**
     * Destroys what was started, as Android would, so no listener outlives its test.
     */
    public static void stop()
    {
        // An activity a test has already destroyed is skipped.
        for (ActivityController<?> activity : activities)
            if (!activity.get().isDestroyed())
                activity.pause().stop().destroy();
        for (ServiceController<?> service : services)
            service.destroy();
        activities.clear();
        services.clear();
        // Reset so the next test builds a new alarm service.
        alarmService = null;
    }

    /**
     * Runs the main looper for a second, posted work and animations, drawing the window's frames
     * meanwhile (drawing is what moves a scrolling pager on).
     */
    public static void idle()
    {
        // Ten steps of 100 ms make the second.
        for (int frame = 0; frame < 10; frame++)
        {
            // Background work runs first, so what it posts is handled in the same step.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!activities.isEmpty() && !activities.get(activities.size() - 1).get().isDestroyed())
            {
                View window = activities.get(activities.size() - 1).get().getWindow().getDecorView();
                // Before layout the window has no size, and Bitmap.createBitmap refuses a zero
                // width or height.
                if (window.getWidth() > 0 && window.getHeight() > 0)
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /**
     * The texts on screen (inside the window), in the order of the view tree.
     */
    public static List<String> texts(View view)
    {
        List<String> result = new ArrayList<String>();
        // A hidden or off-window view adds nothing, nor do its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return result;
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /**
     * The view a user taps for the given caption: the nearest clickable view that holds a text
     * view with it (a panel button shows only its icon until selected); null if none.
     */
    public static View button(View root, String caption)
    {
        if (root instanceof TextView && caption.equals(((TextView) root).getText().toString()))
        {
            View view = root;
            // Climbs to the first clickable ancestor; null if none up to the root.
            while (view != null && !view.isClickable())
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            return view;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = button(((ViewGroup) root).getChildAt(i), caption);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The content of the dialog shown under the given tag.
     */
    public static View dialog(FragmentActivity activity, String tag)
    {
        DialogFragment dialog = dialog(activity.getSupportFragmentManager(), tag);
        return dialog == null ? null : dialog.getView();
    }

    /**
     * A shown dialog of the fragment manager or of its fragments' own managers.
     */
    private static DialogFragment dialog(FragmentManager fragments, String tag)
    {
        Fragment found = fragments.findFragmentByTag(tag);
        // A hidden or dismissed dialog under the tag does not count.
        if (found instanceof DialogFragment && found.isVisible())
            return (DialogFragment) found;
        // getFragments() may be null here, so it is checked.
        if (fragments.getFragments() != null)
            for (Fragment fragment : fragments.getFragments())
                if (fragment != null && fragment.isAdded())
                {
                    DialogFragment inside = dialog(fragment.getChildFragmentManager(), tag);
                    if (inside != null)
                        return inside;
                }
        return null;
    }

    /**
     * Taps the button of the dialog shown under the given tag.
     */
    public static void answer(FragmentActivity activity, String tag, int button)
    {
        // Throws NullPointerException when no dialog is shown under the tag.
        dialog(activity, tag).findViewById(button).performClick();
        idle();
    }

    /**
     * In "My courses", taps the course's row, then a button of the panel that opens in that row;
     * a course listed alone has its panel open already.
     */
    public static void courseAction(FragmentActivity activity, String title, int caption)
    {
        AbsListView list = (AbsListView) activity.findViewById(R.id.listSchemes);
        // A panel's captions are on screen only while it is open; otherwise the row is tapped to
        // open it.
        if (!texts(row(list, title)).contains(activity.getString(caption)))
            tapRow(list, title, 0);
        // The row is looked up again, since the tap may rebind the list's rows.
        button(row(list, title), activity.getString(caption)).performClick();
        idle();
    }

    /**
     * The first row of the list that shows the given text.
     */
    public static ViewGroup row(AbsListView list, String text)
    {
        // Only rows on screen are searched.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return (ViewGroup) list.getChildAt(i);
        return null;
    }

    /**
     * The action panels the row that shows the given text holds, shown or hidden.
     */
    public static int panels(AbsListView list, String text)
    {
        ViewGroup row = row(list, text);
        int panels = 0;
        // Counts direct children only.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ActionPanel)
                panels++;
        return panels;
    }

    /**
     * Taps the n-th row (from 0) of the list that shows the given text, as a finger would.
     */
    public static void tapRow(AbsListView list, String text, int nth)
    {
        // Starts at -1, so the first match makes ++seen 0.
        int seen = -1;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text) && ++seen == nth)
            {
                // Child indexes count from the first row on screen; adding it gives the adapter
                // position.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                // With no n-th match, nothing is tapped.
                return;
            }
    }
}
