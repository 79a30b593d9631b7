/*
 * Shows one day's pill events as an expandable list, grouped by time. The day item comes in
 * through the fragment arguments and is read in onCreate. onCreateView then builds the adapter and
 * fills it in one of two ways: with missed events, if showMissedEvents ran before the adapter
 * existed, or with the day's pills through setPillEvents, setPillsCollection and
 * LoadPillsAsyncTask. That task groups the events off the main thread and then hands them to the
 * adapter. An optional bottom panel offers Accept all and Cancel all, which change the status of
 * every Active or Delayed event, cancel its alarm, save the change and may finish the main
 * activity.
 */
package com.soldarel.pill.today;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.calendar.DayItem;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.controls.actionpanel.FragmentActionPanel;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.notifications.CommonAlarmServiceHelper;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class FragmentTodayList extends WinManagerFragment implements UpdateSchemeListener {
	/**
	 * Bundle key for the parcelable DayItem, written by newInstance and read back in onCreate.
	 */
	static String ARG_DAY_ITEMS = "DayItems";
	private static boolean SET_CALENDAR_TODAY = false;
	private View emptyMessage;
	DayItem dayItem;
	private ExpandableListView expList;
	/**
	 * Set by showMissedEvents when no adapter exists yet; onCreateView uses it once and then
	 * clears it, so missed events are loaded a single time.
	 */
	private GregorianCalendar maxPillsDate = null;
	final String LOG_TAG = "FragmentTodayList"; 
	

	public static FragmentTodayList newInstance(int page, DayItem dayItem) {
		FragmentTodayList pageFragment = new FragmentTodayList();
	    Bundle arguments = new Bundle();
		arguments.putInt("arg_page_number", page);
		arguments.putParcelable(ARG_DAY_ITEMS, dayItem);
		pageFragment.setArguments(arguments);
	    return pageFragment;
	}
	
	private AdapterToday adapter = null;
	private ArrayList<PillEventItem> dayPills = null;
    /**
     * Filled by the instance initializer below, so each fragment has its own pair of buttons for
     * the bottom panel.
     */
    private final  ActionPanelButtonCollection childBtns = new ActionPanelButtonCollection();
    
    {
    	childBtns.add(new ActionPanelButton(false, false, ButtonType.AcceptAll, true));
    	childBtns.add(new ActionPanelButton(false, false, ButtonType.CancelAll, true));
    }

    /**
     * Creates the adapter lazily if needed. When dayPills is null, nothing is reloaded and the
     * adapter keeps whatever it held before.
     */
    void setPillEvents(DayItem dayItem, Context context)
    {
    	if (dayItem != null)
    	{
    		dayPills = dayItem.dayPills;
    		if (adapter == null)
    			adapter = new AdapterToday(this, context);
    		if (dayPills != null)
    			setPillsCollection(dayPills);
    	}
	}
    
    boolean showBottomMenu;
    /**
     * Only a true value builds and installs a panel; false just records the flag and leaves any
     * panel already shown in place.
     */
    public void setBottomMenuVisible(boolean isVisible)
    {
    	showBottomMenu = isVisible;
    	if (showBottomMenu)
    	{
			ActionPanel ap = new ActionPanel(MainActivity.winManager.getActivityContext(),
					ActionPanelTheme.dark, 62);
	    	ap.addButtons(childBtns);
	    	ap.setOnClickListener(new ActionPanelButtonClick(){

				@Override
				public void onClick(ActionPanel sender, View v, ButtonType type) {
					// The group count is read once, before any status changes; the group list
					// itself is not rebuilt inside this handler.
					int iCount = adapter.pillsByTime.size();
					PillEventCollection col = new PillEventCollection();
					switch (type)
					{
						case AcceptAll:
							col.clear();
							for(int i = 0; i < iCount; i++)
							{
								PillsByTimeItem pItem = adapter.pillsByTime.get(i);
								int jCount = pItem.events.size();
								for(int j = 0; j < jCount; j++)
								{
									// Events in any other status are skipped, so a second tap
									// finds nothing to change and col stays empty.
									if (pItem.events.get(j).event.pillStatus == PillStatus.Active 
											|| pItem.events.get(j).event.pillStatus == PillStatus.Delayed)
									{
										// The alarm at the event's time is cancelled before the
										// status changes, so no reminder fires for a pill already
										// handled.
										CommonAlarmServiceHelper.cancelAlarmByTime(getActivity().getApplicationContext(), pItem.events.get(j).event.newEventDate, false);
										pItem.events.get(j).event.setPillStatus(PillStatus.Accepted);
										col.add(pItem.events.get(j).event);
										// Rebuilds the row's bitmaps from the new status, so the
										// accept icon shows after notifyDataSetChanged.
										pItem.events.get(j).initData();
									}
								}
							}
							// Every changed event is written in a single call through the shared
							// data accessor.
							col.setPillsStatus(Session.DataAccessor, PillStatus.Accepted, true);
							adapter.notifyDataSetChanged();
							try {
								// Closes the main activity when no missed pills remain as of now;
								// a RemoteException is only printed, and the activity then stays
								// open.
								if (Session.DataAccessor.getMissedPillCount(new GregorianCalendar().getTimeInMillis()) == 0)
									Session.mainActivity.finish();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						case CancelAll:
							col.clear();
							for(int i = 0; i < iCount; i++)
							{
								PillsByTimeItem pItem = adapter.pillsByTime.get(i);
								int jCount = pItem.events.size();
								for(int j = 0; j < jCount; j++)
								{
									if (pItem.events.get(j).event.pillStatus == PillStatus.Active 
											|| pItem.events.get(j).event.pillStatus == PillStatus.Delayed)
									{
										CommonAlarmServiceHelper.cancelAlarmByTime(getActivity().getApplicationContext(), pItem.events.get(j).event.newEventDate, false);
										// Same pass as AcceptAll, but each Active or Delayed event
										// becomes Missed and gets the cancel icon.
										pItem.events.get(j).event.setPillStatus(PillStatus.Missed);
										col.add(pItem.events.get(j).event);
										pItem.events.get(j).initData();
									}
								}
							}
							col.setPillsStatus(Session.DataAccessor, PillStatus.Missed, true);
							adapter.notifyDataSetChanged();
							try {
								if (Session.DataAccessor.getMissedPillCount(new GregorianCalendar().getTimeInMillis()) == 0)
									Session.mainActivity.finish();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
					}
				}

	    	}
	    	);
	    	// The buttons are built before the panel goes to the window manager as the bottom
	    	// fragment.
	    	ap.forceCreateButtons();
			MainActivity.winManager.setBottomFragment(new FragmentActionPanel().setActionPanel(ap));
	    	ap.setVisibleNavigation(View.VISIBLE, false);

    	}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		// Registration here is paired with removal in onDetach, so the shared accessor stops
		// calling this fragment once it is detached.
		CommonDataAccessor.addEventListener(this);		
		super.onAttach(activity);
	}
    
	@Override
	public void onDetach() {
		CommonDataAccessor.removeEventListener(this);		
		super.onDetach();
	}

    
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of fragment_today_list must be a ContentLayout, or the cast throws.
        View fragment_today_list = inflater.inflate(R.layout.fragment_today_list, container, false);
        ((ContentLayout)fragment_today_list).setParent(this.getClass());
        expList = (ExpandableListView) fragment_today_list.findViewById(R.id.expListViewToday);  
        LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.item_today_list_footer, null); 
        // The footer is added with isSelectable false, so it never takes a click or a selection.
        expList.addFooterView(footer, "", false);
        emptyMessage = fragment_today_list.findViewById(R.id.expListViewTodayEmpty);
        
		// The adapter may already exist if setPillEvents ran before the view was created.
		if (adapter == null)
		{
			adapter = new AdapterToday(this, getActivity().getApplicationContext());
		}
		// A pending missed-events date takes precedence over the day item; the empty view is set
		// only when the day has no pill list or there is no day item.
		if (maxPillsDate != null)
		{
			adapter.getMissedEvents(maxPillsDate);
			maxPillsDate = null;
		}
		else if (dayItem != null)
		{
			if (dayItem.dayPills == null)
				expList.setEmptyView(emptyMessage);
			setPillEvents(dayItem, getActivity().getApplicationContext());
		}
		else
		{
			expList.setEmptyView(emptyMessage);
		}
		
		expList.setAdapter(adapter);
		
		// Marks the clicked child, closes the main menu and scrolls so the row and the two below
		// it stay visible. For example, a child at position 10 with last visible position 11 gives
		// 11 <= 12, so the list scrolls to 12.
		expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				AdapterToday adp = ((AdapterToday)parent.getExpandableListAdapter());
				adp.setSelectedPosition(groupPosition, childPosition);
				MainActivity.winManager.getActionBar().CloseMainMenu();
				int childPos = parent.getPositionForView(v);
				if (parent.getFirstVisiblePosition() >= childPos)
					parent.smoothScrollToPosition(childPos);
				if (parent.getLastVisiblePosition() <= childPos + 2)
					parent.smoothScrollToPosition(childPos + 2);
				return true;
			}
		});
		
		// Returning true consumes the click, so the default expand or collapse never runs and the
		// expanded groups stay open.
		expList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            	return true;
            }
        });
		
        return fragment_today_list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	    try {
	    	if (this.getArguments() != null)
	    	{
	    		dayItem = this.getArguments().getParcelable(ARG_DAY_ITEMS);
	    	}
	    } catch (Exception e) {
	    }		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onCreateView always creates the adapter before this point, so scrollToNextEvent finds it
		// non-null.
		scrollToNextEvent();

		// Hides the soft keyboard left over from the previous screen.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);  
	}
	
	/**
	 * Expands every group. If the day is today, it then selects the first group whose id is at
	 * least the current time in milliseconds; when no group qualifies, nothing is selected.
	 */
	void scrollToNextEvent()
	{
		int count = adapter.getGroupCount();
		if (count > 0)
		{
			for (int position = 0; position < count; position++)
			    expList.expandGroup(position);
			if (dayItem != null && DateUtils.isToday(dayItem.date))
			{
				GregorianCalendar now = new GregorianCalendar();
				for (int position = 0; position < count; position++)
				{
					if (adapter.getGroupId(position) >= now.getTimeInMillis())
					{
				    	expList.setSelectedGroup(position);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		// Clears the selection so no row is still highlighted when the list is shown again.
		getAdapter().setSelectedPosition(-1, -1);
		getAdapter().notifyDataSetChanged();
		super.onStop();
	}
	
	public interface FragmentCallback {  
	    public void onTaskDone();
	}
	
	AdapterToday getAdapter()
	{
		return adapter;
	}
	
	/**
	 * A null list clears the adapter at once; otherwise the grouping runs asynchronously and the
	 * callback expands and selects groups. That callback checks expList for null because this can
	 * run before onCreateView.
	 */
	void setPillsCollection(ArrayList<PillEventItem> pills)
	{
		if (pills != null)
		{
	        LoadPillsAsyncTask loadPillsAsync = new LoadPillsAsyncTask(new FragmentCallback() {
				
				@Override
				public void onTaskDone() {
					adapter.notifyDataSetChanged();
					int count = adapter.getGroupCount();
					if (expList != null)
					{
						for (int position = 0; position < count; position++)
						    expList.expandGroup(position);
						if (dayItem != null && DateUtils.isToday(dayItem.date))
						{
							GregorianCalendar now = new GregorianCalendar();
							for (int position = 0; position < count; position++)
							{
								if (adapter.getGroupId(position) >= now.getTimeInMillis())
								{
							    	expList.setSelectedGroup(position);
									break;
								}
							}
						}
					}
				}
			});
	        // The list is copied into an array to pass as the task's varargs.
	        loadPillsAsync.execute(pills.toArray(new PillEventItem[pills.size()]));
		}
		else
		{
			adapter.clearPills();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads at once when the adapter exists. Otherwise it stores a clone of the date, so later
	 * changes to the caller's calendar don't affect the deferred load in onCreateView.
	 */
	public void showMissedEvents(GregorianCalendar date) {
		if (adapter != null)
			adapter.getMissedEvents(date);
		else
			maxPillsDate = (GregorianCalendar) date.clone();
		
	}
	
	/**
	 * Inner, non-static class, so each callback works on this fragment's adapter field.
	 */
	public class LoadPillsAsyncTask extends AsyncTask<PillEventItem, Void, PillsByTimeCollection> {

	    private final FragmentCallback mFragmentCallback;
	    
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Invalidates the adapter on the UI thread before loading starts, so the old groups
			// are not shown while the new ones are built.
			adapter.notifyDataSetInvalidated();
		}

	    public LoadPillsAsyncTask(FragmentCallback fragmentCallback) {
	        mFragmentCallback = fragmentCallback;
	    }
		
		@Override
		protected PillsByTimeCollection doInBackground(PillEventItem... params) {
			PillsByTimeCollection pillsByTime = new PillsByTimeCollection();
			if (params != null)
			{
				for(PillEventItem param:params)
					pillsByTime.addNewEvent(new PillEventItemView(param));
				pillsByTime.sort();
			}
			return pillsByTime;
		}
		
		@Override
		protected void onPostExecute(PillsByTimeCollection result) {
			// When the fragment has lost its activity by the time the task finishes, the result is
			// dropped and the callback is not run.
			if (getActivity() != null)
			{
				adapter.setPillsCollection(result);
				mFragmentCallback.onTaskDone();
			}
		}		
		
	}

	@Override
	public ButtonType getSelectedMainMenuItem() {
		// Marks Today as the active main-menu item while this fragment is shown.
		return ButtonType.Today;
	}

	@Override
	public void handleUpdateSchemeEvent(EventChangeType type, long schemeID) {
	}
	
}
