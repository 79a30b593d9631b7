/*
 * Hosts an ActionPanel built elsewhere inside the fragment's content layout. setActionPanel has to
 * be called before onCreateView, which inflates the layout, gives it the fragment's class and
 * moves the panel into it. Between onAttach and onDetach the fragment is registered for scheme
 * updates.
 */
package com.soldarel.pill.controls.actionpanel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerFragment;

public class FragmentActionPanel extends WinManagerFragment implements UpdateSchemeListener {
    private ActionPanel actionPanel = null;

    @Override
    public void onAttach(Activity activity) {
        // Registered before super.onAttach and removed in onDetach, so the accessor holds this
        // fragment only while it is attached.
        CommonDataAccessor.addEventListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        CommonDataAccessor.removeEventListener(this);
        super.onDetach();
    }

    /**
     * Scheme updates are received here but not acted on.
     */
    @Override
    public void handleUpdateSchemeEvent(EventChangeType type, long schemeID) {
    }

    public FragmentActionPanel setActionPanel(ActionPanel actionPanel) {
        this.actionPanel = actionPanel;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragment_actionpanel = inflater.inflate(R.layout.fragment_actionpanel, container, false);
        ((ContentLayout) fragment_actionpanel).setParent(this.getClass());
        // A panel kept from an earlier view of this fragment still has that view as its parent,
        // and adding a view that has a parent throws, so it is taken out of it first.
        if (this.actionPanel != null) {
            if (actionPanel.getParent() != null)
                ((ViewGroup) actionPanel.getParent()).removeView(actionPanel);
            ((ContentLayout) fragment_actionpanel).addView(actionPanel);
        }

        return fragment_actionpanel;
    }

}
