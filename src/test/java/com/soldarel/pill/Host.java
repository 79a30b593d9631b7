package com.soldarel.pill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.service.PillModelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of running the app under Robolectric: it creates the app's services and hands
 * their binders to bindService, launches MainActivity and runs its main looper.
 */
public final class Host
{
    public static IRemoteAccessorCollectorAPI startServices()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.soldarel.pills.service.PillModelService");
        IBinder binder = Robolectric.buildService(PillModelService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PillModelService.class), binder);
        return IRemoteAccessorCollectorAPI.Stub.asInterface(binder);
    }

    public static MainActivity launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity launch(Intent intent)
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle()
    {
        for (int i = 0; i < 3; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts on screen (inside the window), in the order of the view tree.
     */
    public static List<String> texts(View view)
    {
        List<String> result = new ArrayList<String>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
