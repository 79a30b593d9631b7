/*
 * Shows the pill reminders that have just fired and lets the user accept, cancel or postpone all
 * pending ones at once. The fragment listens to CommonDataAccessor while attached. A Notified
 * event reloads the adapter for the latest pill event time and puts that time in the caption,
 * unless this fragment caused the event or Session blocks notifications. onFragmentAfterShow
 * creates the adapter and caption, so showNotifyEvents does nothing before it runs. Each bulk
 * button cancels alarms, saves the new statuses through Session.DataAccessor, then opens the
 * missed-pills screen if any pills are missed, or finishes the main activity.
 */
package com.soldarel.pill.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.TourManagement;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.controls.actionpanel.FragmentActionPanel;
import com.soldarel.pill.dialogs.DialogDelay;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.ActionBarSettings;
import com.soldarel.pill.winmanager.ButtonTypes;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class FragmentNotifications extends WinManagerFragment implements UpdateSchemeListener {

	/**
	 * Created in onFragmentAfterShow; stays null until then, and showNotifyEvents skips its work
	 * while it is null.
	 */
	private AdapterNotifications adapter = null;
	private String fragmentCaption;
	/**
	 * Set true by every bulk button click so the Notified event caused by that change does not
	 * reload the list; handleUpdateSchemeEvent sets it back to false after each Notified event.
	 */
	public boolean internalAction = false;
	
	// Constructors, Fragment class
	public FragmentNotifications() {
		// childBtns is initialised at its declaration before this constructor body runs, so the
		// three bulk buttons can be added here.
		childBtns.add(new ActionPanelButton(false, false, ButtonType.AcceptAll, true));
		childBtns.add(new ActionPanelButton(false, false, ButtonType.CancelAll, true));
		childBtns.add(new ActionPanelButton(false, false, ButtonType.HoldAll, true));

		fragmentNotifications = this;
	}

	@Override
	public void onResume() {
		super.onResume();
        // The action bar and bottom panel belong to the window manager, so without one the screen
        // is left as it is.
        if (MainActivity.winManager != null){
        	MainActivity.winManager.getActionBar().setHeaderText(fragmentCaption);
        	MainActivity.winManager.getActionBar().forceCreateButtons();
        	showBottomMenu();
        }
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the adapter and caption built in
        // onFragmentAfterShow are kept.
        setRetainInstance(true);
    }
 
    // newInstance constructor for creating fragment with arguments
    public static FragmentNotifications newInstance(int page) {
    	// The page number is stored under "arg_page_number"; nothing in this class reads it back.
    	FragmentNotifications pageFragment = new FragmentNotifications();
        Bundle arguments = new Bundle();
        arguments.putInt("arg_page_number", page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }
 
    
	@Override
    public void onAttach(Activity activity) {
    	// Registration here and removal in onDetach mean scheme events reach this fragment only
    	// while it is attached.
    	CommonDataAccessor.addEventListener(this);
        super.onAttach(activity);
    }
	
	@Override
    public void onDetach(){
    	CommonDataAccessor.removeEventListener(this);
    	super.onDetach();
    }
	
	@Override
	public void onFragmentAfterShow(){
		if (Session.overlayFrameLayout!=null){
			// The tour overlay is added only while the Notification tour is not yet recorded in
			// Session.showTour.
			if (!Session.showTour.contains(TourManagement.Notification)){
				LayoutInflater inflater = (LayoutInflater) MainActivity.winManager.getActivityContext().getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
				final View overlay_view = inflater.inflate(R.layout.demo_activity_notification, Session.overlayFrameLayout, false);
				// Tour overlay disappears on the first touch
				overlay_view.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
							Session.overlayFrameLayout.removeView(v);
						// Returning false leaves the touch unconsumed after the overlay removes
						// itself.
						return false;
					}});
				Session.overlayFrameLayout.addView(overlay_view);	
			}
		}
		
		// Resets the caption to the plain title; showNotifyEvents later adds the time to it.
		fragmentCaption = MainActivity.winManager.getActivityContext().getString(R.string.ui_fragment_notifications);
		adapter = new AdapterNotifications(this, MainActivity.winManager.getActivityContext());
		
	}
	
	public void showNotifyEvents(GregorianCalendar date){
		if (adapter!=null){
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Session.currentLocale);
	    	// The caption becomes the title, a space, then the date's time in the short format of
	    	// Session.currentLocale.
	    	fragmentCaption = MainActivity.winManager.getActivityContext().getString(R.string.ui_fragment_notifications) + " " + timeFormat.format (date.getTimeInMillis());
			MainActivity.winManager.getActionBar().setLeftButton(ButtonTypes.MissedPills);
			MainActivity.winManager.getActionBar().setHeaderText(fragmentCaption);
			MainActivity.winManager.getActionBar().forceCreateButtons();
			// The same date is passed as both arguments.
			adapter.updatePillEventsCollection(date, date);
		}
	}
	
	@Override
	public void handleUpdateSchemeEvent(EventChangeType eventType, long schemeID){
		if (eventType == EventChangeType.Notified){
			 try {
				 if (!internalAction && !Session.notificationsBlocked){
					GregorianCalendar eventTime = new GregorianCalendar();
					// The newest pill event time decides which reminders the list shows.
					long millis = Session.DataAccessor.getMaxLastPillEventTime();
					eventTime.setTimeInMillis(millis);
					showNotifyEvents(eventTime);	
				 }
				 internalAction = false;
			 } catch (RemoteException e) {
				e.printStackTrace();
			 }	
		}	
	}
	
	static boolean SET_CALENDAR_TODAY = false;
	
	FragmentNotifications fragmentNotifications;
	private final ActionPanelButtonCollection childBtns = new ActionPanelButtonCollection();
	
	void showBottomMenu(){
		ActionPanel actionPanel  = new ActionPanel(getActivity().getApplicationContext(),
		    ActionPanelTheme.dark, 62);   
		actionPanel.addButtons(childBtns);
		
		
		actionPanel.setOnClickListener(new ActionPanelButtonClick(){
			@Override
			public void onClick(ActionPanel sender, View v, ButtonType resultType) {
				final ActionPanel snd = sender;
				// Raised before any status is saved so the Notified event that follows is ignored
				// once.
				internalAction = true;  
				// The size is read once, and the HoldAll dialog callback uses this value later
				// too.
				final int count = adapter.pillEvents.size();
				PillEventCollection col = new PillEventCollection();
				switch (resultType){
					case CancelAll:
						col.clear(); 
						for (int i=0; i<count; i++){
							// Only Active items, or Delayed items not yet marked with
							// delayDescription, take part; items already handled on this screen
							// keep their status.
							if ((adapter.pillEvents.get(i).event.pillStatus == PillStatus.Active)||
									((adapter.pillEvents.get(i).event.pillStatus == PillStatus.Delayed)&&!adapter.pillEvents.get(i).delayDescription)){
								CommonAlarmServiceHelper.cancelAlarmByTime(getActivity().getApplicationContext(), 
									adapter.pillEvents.get(i).event.newEventDate, 
			    						true);
								adapter.pillEvents.get(i).event.setPillStatus(PillStatus.Missed);
								col.add(adapter.pillEvents.get(i).event);
								adapter.pillEvents.get(i).initData();
							}
						}
						// Statuses are first set on each item, then saved together in one call
						// through the data accessor.
						col.setPillsStatus(Session.DataAccessor, PillStatus.Missed, true);
						adapter.notifyDataSetChanged();
						
						// If no missed-pills screen is opened, the whole activity is closed.
						if (!showMissedPillsFragment()){
							Session.mainActivity.finish();
						}
						break;
					case HoldAll:
						final DialogDelay dlg = new DialogDelay(null, DialogDelay.DialogDelayType.Repeat);	 					   
						
						dlg.setTitle(getActivity().getApplicationContext().getString(R.string.ui_dialog_remind));
						
						Bundle args = new Bundle();
						// The delay dialog opens with 15 as its value.
						args.putInt("Delay", 15);
						dlg.setArguments(args);	 					  
						
						dlg.setOnEditDialogListener(new OnEditDialogListener() {
							@Override
							public void updateResult(String keyName, Object result) {
								if (result!=null){
									int delay = (Integer)result;
									final long now = System.currentTimeMillis();
									for (int i=0; i<count; i++){
										PillEventItem pItem = adapter.pillEvents.get(i).event;
											if ((pItem.pillStatus == PillStatus.Active)||(
													(pItem.pillStatus == PillStatus.Delayed)&&!adapter.pillEvents.get(i).delayDescription)){
												if ((pItem.pillStatus == PillStatus.Active)||(pItem.pillStatus == PillStatus.Delayed)){
														CommonAlarmServiceHelper.cancelAlarmByTime(getActivity().getApplicationContext(), 
															adapter.pillEvents.get(i).event.newEventDate, 
															true);
													// Besides the item's own alarm, every alarm is
													// cancelled for each matching item.
													CommonAlarmServiceHelper.cancelAllAlarms(getActivity().getApplicationContext());
													// A delay of 0 puts the item back to its planned
													// time and makes it Active again.
													if (delay == 0) {
														pItem.newEventDate = pItem.eventDate;
														pItem.setPillStatus(Session.DataAccessor, PillStatus.Active, true);
														snd.getButtons().setSelected(ButtonType.Hold, false);
														adapter.pillEvents.get(i).initData();
													} else {
														// Postponing counts from now if the reminder is
														// already overdue. Example: planned 10:00, now
														// 10:07:30, delay 15 gives 10:22:30, and the next
														// steps round it down to 10:22:00.
														if (pItem.newEventDate<now){
															pItem.newEventDate = now;
														}
														pItem.newEventDate += delay * 60 * 1000;
														// Integer division drops seconds and milliseconds,
														// so the new time falls on a whole minute.
														pItem.newEventDate = (pItem.newEventDate/60000) * 60000;
														pItem.setPillStatus(Session.DataAccessor, PillStatus.Delayed, true);
														snd.getButtons().setSelected(ButtonType.Hold, true);
														// Marks the item as postponed, so later bulk actions
														// on this screen skip it.
														adapter.pillEvents.get(i).delayDescription = true;
														adapter.pillEvents.get(i).initData();
														adapter.pillEvents.get(i).pillImage = MainActivity.winManager.getBitmapFromMemCache("ic_pills_postpone");
													}
												}
											}
										}
										adapter.notifyDataSetChanged();
										if (!showMissedPillsFragment()){
											Session.mainActivity.finish();
										}
									}
								}
							 });
							dlg.show(
							 getFragmentManager(), "DialogDelay");			 	
							break;
					case AcceptAll:
						col.clear(); 
						for (int i=0; i<count; i++){
								if ((adapter.pillEvents.get(i).event.pillStatus == PillStatus.Active)||
										((adapter.pillEvents.get(i).event.pillStatus == PillStatus.Delayed)&&!adapter.pillEvents.get(i).delayDescription)){
									CommonAlarmServiceHelper.cancelAlarmByTime(getActivity().getApplicationContext(), 
										adapter.pillEvents.get(i).event.newEventDate, 
		    							true);
									// Same steps as CancelAll, but the items are saved as
									// Accepted.
									adapter.pillEvents.get(i).event.setPillStatus(PillStatus.Accepted);
									col.add(adapter.pillEvents.get(i).event);
									adapter.pillEvents.get(i).initData();
								}
							}
							col.setPillsStatus(Session.DataAccessor, PillStatus.Accepted, true);
							adapter.notifyDataSetChanged();
							if (!showMissedPillsFragment()){
								Session.mainActivity.finish();
							}
			    			break;
					default:
						break;
					};	
				}
			});
		
		actionPanel.forceCreateButtons();
		// The panel is shown as the window manager's bottom fragment.
		MainActivity.winManager.setBottomFragment((new FragmentActionPanel()).setActionPanel(actionPanel));
		actionPanel.setVisibleNavigation(View.VISIBLE, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View  view = inflater.inflate(R.layout.fragment_notifications, container, false);
		
		
		// Records the Notification tour as shown, so onFragmentAfterShow does not add its overlay
		// once this has run.
		if (!Session.showTour.contains(TourManagement.Notification)){
			Session.showTour.add(TourManagement.Notification);
		}
		
		((ContentLayout)view).setParent(getClass());

		// Bind adapter to the ListView, while setting onItemClick Listener
		
		final ListView list = (ListView) view.findViewById(R.id.listNotifications);
 
		
		// Binds whatever the adapter field holds now; it is null if onFragmentAfterShow has not
		// run yet.
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
	            	((AdapterNotifications)parent.getAdapter()).setSelectedPosition(position);
	            }
	        });		
		View layoutToast=null;
		// Inflated with no parent, so the layout params are set by hand before the banner is added
		// to the relative layout.
		layoutToast = inflater.inflate(R.layout.toast_notify, null);
		// The banner shows the caption as it is when the view is created.
		final TextView text = (TextView) layoutToast.findViewById(R.id.textView1);
		text.setText(fragmentCaption);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutToast.setLayoutParams(lp);
		RelativeLayout layout_rn = (RelativeLayout) view.findViewById(R.id.layoutNotifications);
		layout_rn.addView(layoutToast);
		Animation mAnimation1 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.animator.notify_date_zoom_out);
		final View layout_view = layoutToast;
		
		layoutToast.startAnimation(mAnimation1);
		mAnimation1.setStartOffset(1000);
		mAnimation1.setAnimationListener(new Animation.AnimationListener(){
		@Override
			public void onAnimationStart(Animation animation) {}
		
		@Override
			public void onAnimationRepeat(Animation animation) {}
		
		@Override
			public void onAnimationEnd(Animation animation) {
				// The caption banner is removed from layout once its zoom-out animation ends.
				layout_view.setVisibility(View.GONE);
			}});
			
		return view;
	}
	
	private boolean showMissedPillsFragment(){
		boolean result = false;
		try {
			// Read before the missed check; the missed screen is later opened at one millisecond
			// before this time.
			long millis = Session.DataAccessor.getMaxLastPillEventTime();
			if (Session.DataAccessor.getMissedPillCount(System.currentTimeMillis())>0){
				// Sets the missed screen's Close button: if missed pills remain it moves the task
				// to the back, otherwise it shows the calendar.
				MainActivity.winManager.getScreen("FragmentMissedNotifications").setActionBarSettings(new ActionBarSettings(ButtonTypes.None, 
						ButtonTypes.Close, null, 
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Session.DataAccessor.getMissedPillCount(new GregorianCalendar().getTimeInMillis())>0){
									getActivity().moveTaskToBack(true);
								} else {
									MainActivity.winManager.showScreen("FragmentCalendar");
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}, getString(R.string.ui_fragment_missed_notifications)));
				
				MainActivity.winManager.showScreen("FragmentMissedNotifications");
				// Assumes the missed screen holds a FragmentMissedNotifications after showScreen.
				FragmentMissedNotifications f = (FragmentMissedNotifications) MainActivity.winManager.getScreen("FragmentMissedNotifications").getFragmentByClass(FragmentMissedNotifications.class);
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(millis-1);
				f.showMissedEvents(date);
				f.setBottomMenuVisible(true);
				result = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// True only when the missed screen was opened; a RemoteException also returns false, and
		// the callers then finish the activity.
		return result;
	}
	
}
