/*
 * Shows the user's schemes in an expandable list whose groups are kept expanded, and highlights
 * one chosen scheme. While attached it listens to CommonDataAccessor for scheme updates and
 * reloads and re-expands the list on each one. The list is built in initFragment, either from
 * onResume when Session.DataAccessor already exists or later from onServiceConnected. A selection
 * requested through selectScheme before the adapter exists is stored and applied once it is built.
 * On first show in a session it can also lay a one-time tour overlay over the screen.
 */
package com.soldarel.pill.myschemes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.ModelServiceActionListener;
import com.soldarel.pill.Session;
import com.soldarel.pill.TourManagement;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.today.DataSetChangedListener;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerFragment;

public class FragmentSchemesList extends WinManagerFragment implements UpdateSchemeListener, ModelServiceActionListener {

    private ExpandableListView schemesList;
    private AdapterSchemesList adapter;
    /**
     * Id of the scheme to highlight; -1 means no selection is pending.
     */
    private long selectedSchemeID = -1;

    /**
     * Can be called before the view or adapter exists; the id is kept and initFragment applies it
     * once the adapter is created.
     */
    public void selectScheme(long schemeID)
    {
        selectedSchemeID = schemeID;
        if (adapter != null)
        {
            adapter.setSelection(selectedSchemeID);
        }
    }

    public static FragmentSchemesList newInstance(int page) {
        FragmentSchemesList pageFragment = new FragmentSchemesList();
        Bundle arguments = new Bundle();
        arguments.putInt("arg_page_number", page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered only for the attached span, so handleUpdateSchemeEvent runs only between
        // onAttach and onDetach.
        CommonDataAccessor.addEventListener(this);
        super.onAttach(activity);
    }


    @Override
	public void onDetach() {
        CommonDataAccessor.removeEventListener(this);
		super.onDetach();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schemes_list, container, false);
        // The fragment instance is retained, but views are recreated, so this reference is
        // replaced on every onCreateView.
        schemesList = root.findViewById(R.id.listSchemes);
        ((ContentLayout)root).setParent(this.getClass());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public ButtonType getSelectedMainMenuItem() {
		return ButtonType.MySchemes;
	}

    @Override
    public void onFragmentAfterShow() {
        super.onFragmentAfterShow();
        // The tour appears once per session: it needs an overlay frame, and the SchemesList mark
        // is added to showTour before display so later shows skip it.
        if (Session.overlayFrameLayout != null && !Session.showTour.contains(TourManagement.SchemesList)) {
            LayoutInflater inflater = (LayoutInflater) MainActivity.winManager.getActivityContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View overlay_view = inflater.inflate( R.layout.demo_activity_scheme,
                    Session.overlayFrameLayout, false );
            Session.showTour.add(TourManagement.SchemesList);
            MainActivity.winManager.navigationContainerShow();
            // Any touch removes the overlay; returning false leaves the touch unconsumed.
            overlay_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Session.overlayFrameLayout.removeView(v);
                    return false;
                }
            });
            Session.overlayFrameLayout.addView(overlay_view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so adapter and selectedSchemeID
        // survive while the views are rebuilt.
        setRetainInstance(true);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
		// Without a data accessor the list cannot load yet, so initialisation waits for
		// onServiceConnected.
		if (Session.DataAccessor == null)
        {
			MainActivity.addModelServiceActionListener(this);
		}
        else
        {
            initFragment();
        }
    }

    /**
     * Creates the adapter once over Session.adxCache.schemes and attaches it to the current list
     * view on each call; if the view does not exist, only the keyboard is hidden.
     */
    void initFragment() {
        if (schemesList != null) {
            if (adapter == null)
                adapter = new AdapterSchemesList(getActivity().getApplicationContext(), Session.adxCache.schemes, this);
            schemesList.setAdapter(adapter);
            if (selectedSchemeID != -1)
                adapter.setSelection(selectedSchemeID);

            // Every data change expands all groups again, since new groups start collapsed.
            adapter.setOnDataSetChangedListener(new DataSetChangedListener() {
                @Override
                public void onDataSetChanged() {
                    int groupCount = adapter.getGroupCount();
                    for (int i=0; i < groupCount; i++) {
                        schemesList.expandGroup(i);
                    }
                }
            });


            schemesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    AdapterSchemesList adp = (AdapterSchemesList)parent.getExpandableListAdapter();
                    adp.setSelection(id);
                    int pos = parent.getPositionForView(v);
                    // Scrolls only when the row is at or above the first visible one or near the
                    // bottom; with visible rows 3 to 10, row 9 scrolls because 10 <= 9 + 1.
                    if (parent.getFirstVisiblePosition() >= pos || parent.getLastVisiblePosition() <= pos + 1) {
                        parent.smoothScrollToPosition(pos);
                    }

                    // Consumes the click so the list does no default child-click handling.
                    return true;
                }
            });


            schemesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
               public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
                   // Returning true consumes group clicks, so users cannot collapse the groups
                   // expanded above.
                   return true;
               }
            });
        }

        hideSoftwareKeyboard();
    }

	@Override
	public void onServiceConnected() {
		initFragment();
	}


	@Override
	public void onServiceDisconnected() {

	}

    @Override
    public void handleUpdateSchemeEvent(EventChangeType type, long schemeID) {
        // Type and scheme id are not used; any change reloads the whole adapter and re-expands
        // every group.
        if (adapter != null && schemesList != null)
        {
            adapter.update();
            int groupCount = adapter.getGroupCount();
            for (int i=0; i < groupCount; i++) {
                schemesList.expandGroup(i);
            }
        }
    }


    @Override
    public String getIcon() {
        return "ic_navigation_allpills_light";
    }


    @Override
    public String getIconSelected() {
        return "ic_navigation_allpills_dark";
    }



}
