/*
 * Base fragment for the screens WinManager shows. It supplies default hooks WinManager calls: an
 * action handler that lets actions pass on, an empty orientation handler, and navigation icon
 * names. On stop it hides the soft keyboard; on detach it clears the superclass's child fragment
 * manager by reflection. On resume, if Session.DataAccessor is null, it stops the model service
 * and relaunches the activity. A page number comes from the arguments newInstance sets.
 */
package com.soldarel.pill.winmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.actionpanel.ButtonType;

import java.lang.reflect.Field;

//Base fragment for the screens shown by WinManager
public class WinManagerFragment extends Fragment implements View.OnTouchListener {
    /**
     * SAVE_PAGE_NUMBER keys the saved state; ARGUMENT_PAGE_NUMBER keys the creation arguments.
     */
    private static final String SAVE_PAGE_NUMBER = "save_page_number";
    protected static final String ARGUMENT_PAGE_CONTEXT = "save_page_context";
    protected static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    private int pageNumber;
    private String TAG = "WinManagerFragment";

    /**
     * Stores the page in the arguments bundle, where onCreate reads it back.
     */
    public static WinManagerFragment newInstance(int page) {
        WinManagerFragment pageFragment = new WinManagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Returning false stops WinManager.notifyAction from passing the action on to the screen's
     * remaining fragments; the default true lets it continue.
     */
    public boolean onActionWinManager(WinManagerActions action) {
        return true;
    }

    public void onFragmentAfterShow() {
    }

    public ButtonType getSelectedMainMenuItem() {
        return ButtonType.None;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onChangeOrientation(int currentOrientation) {

    }

    /**
     * Does nothing while MainActivity.winManager is null.
     */
    protected void hideSoftwareKeyboard() {
        if (MainActivity.winManager != null)
            MainActivity.winManager.hideSoftwareKeyboard();
        return;
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftwareKeyboard();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Sets the superclass's private mChildFragmentManager field to null, so the fragment keeps no
     * child manager after detaching. A missing or inaccessible field is rethrown as
     * RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Without a data accessor, the model service is stopped by action name within this package.
     * The activity is then finished and started again from its own intent with CLEAR_TOP.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Session.DataAccessor == null) {
            Intent intentModelService = new Intent("com.soldarel.pills.service.PillModelService");
            intentModelService.setPackage(getActivity().getPackageName());
            getActivity().stopService(intentModelService);
            Intent startIntent = getActivity().getIntent();
            getActivity().finish();
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);
            return;
        }
    }

    /**
     * pageNumber is -1 when no arguments were given; any exception while reading is ignored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = -1;
        try {
            if (getArguments() != null) {
                pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
            }
            if (savedInstanceState != null) {
                savedInstanceState.getInt(SAVE_PAGE_NUMBER);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_PAGE_NUMBER, pageNumber);
    }

    /**
     * Both names default to "ic_navigation_null"; subclasses return their own drawable names.
     */
    public String getIcon() {
        return "ic_navigation_null";

    }

    public String getIconSelected() {
        return "ic_navigation_null";
    }
}
