/*
 * Shows a list of daily-event options, each a DayLightTime type paired with a count, and sends the
 * one the user picks to the FragmentWizard screen. onCreateView inflates the shared check-list
 * layout, and onStart attaches a new DailyEventsAdapter to the list inside it. The adapter builds
 * a fixed set of DailyEventsItem entries and adds the current value from
 * Session.currentEditableScheme. It keeps the entries sorted in ArrayDailyEvents and draws entries
 * with a negative count as group headers. Tapping an entry either sends it to the wizard, or opens
 * DialogDailyEvents, whose result comes back through updateResult.
 */
package com.soldarel.pill.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.dialogs.DialogDailyEvents;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.IDailyEvents;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FragmentWizardDailyEvents extends WinManagerFragment {
	
	/**
	 * Root view kept so that onStart can find the list inside it.
	 */
	private ContentLayout fragment_wizard_check_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		fragment_wizard_check_list = (ContentLayout) inflater.inflate(R.layout.fragment_wizard_check_list, null);
		fragment_wizard_check_list.setParent(this.getClass());
		
		return fragment_wizard_check_list;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ListView list=(ListView)fragment_wizard_check_list.findViewById(R.id.listViewRecurrence);
		// A new adapter is built on every start, so the checked entry matches whatever Session
		// holds at that moment.
		ListAdapter adapter = new DailyEventsAdapter(getActivity());
		list.setAdapter(adapter);
		
	}
	
	/**
	 * The back button goes to the wizard screen; only that action returns false, every other
	 * action returns true.
	 */
	@Override
	public boolean onActionWinManager(WinManagerActions actionType) {
		super.onActionWinManager(actionType);
		boolean result = true;
		
		if (actionType == WinManagerActions.DeviceBackButtonPressed) {
			MainActivity.winManager.showScreen("FragmentWizard");
			result = false;				
		}

		return result;
	}
	
	
	/**
	 * The adapter is also the dialog listener. The adapter field holds a reference to itself
	 * because inside the anonymous click listener, this would mean the listener and not the
	 * adapter.
	 */
	class DailyEventsAdapter extends BaseAdapter implements OnEditDialogListener{
		
			ArrayDailyEvents dictionary;
			final Context context;
			final DailyEventsAdapter adapter;
			
			final LayoutInflater lInflater;
			
			public DailyEventsAdapter(Context context) {
				dictionary = null;
				this.context = context;
				adapter = this;
				lInflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				dictionary = new ArrayDailyEvents();
				// Each group starts with a count of -1, which is drawn as the header, and ends
				// with 1005, which opens the custom dialog. Because compare orders by count within
				// a type, sorting keeps both at the edges of their group.
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, -1));
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, 1));
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, 2));
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, 3));
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, 4));
				dictionary.add(new DailyEventsItem(DayLightTime.DayLight, 1005));
				Locale locale = Locale.getDefault();
				// The FullTime group is added only when the default locale's language is not
				// English.
				if (!locale.getLanguage().equals(java.util.Locale.ENGLISH.getLanguage()))
				{
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, -1));
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, 1));
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, 2));
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, 3));
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, 4));
					dictionary.add(new DailyEventsItem(DayLightTime.FullTime, 1005));
				}
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, -1));
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, 3));
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, 4));
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, 6));
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, 8));
				dictionary.add(new DailyEventsItem(DayLightTime.Hourly, 1005));
				// The scheme's value is matched by its description text, not by type and count. If
				// no listed entry has the same text, it is added as a new checked entry; otherwise
				// the existing entry is checked. Example: Hourly with count 5 is not listed, so it
				// is added, and after sorting it sits between Hourly 4 and Hourly 6.
				DailyEventsItem newItem = new DailyEventsItem(Session.currentEditableScheme.getTypeOfdayTime(), Session.currentEditableScheme.getDailyEventsCount());
				if (dictionary.containsDescription(newItem.getDescription()) == -1)
				{
					newItem.checked = true;
					dictionary.add(newItem);
				}else
					dictionary.get(dictionary.containsDescription(newItem.getDescription())).checked = true;
				
				notifyDataSetChanged();
				// Sorting runs after every addition, so the scheme's value lands inside its own
				// group.
				dictionary.sort();
			}
			
			@Override
			public int getCount() {
				return dictionary.size();
			}

			@Override
			public Object getItem(int position) {
				return dictionary.get(position);
			}
			
			public DailyEventsItem getDailyEventsItem(int position){
				return dictionary.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

		@Override
		public int getViewTypeCount() {
			// Two view types make the list reuse header rows only for headers and item rows only
			// for items. getView depends on this when it reuses convertView without checking its
			// layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			DailyEventsItem item = getDailyEventsItem(position);
			// negative counts mark group headers
			return (item.count<0)?0:1;
		}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View view = convertView;
				
				final DailyEventsItem item = getDailyEventsItem(position);
				
				// Header rows get no click listener and no selection background.
				if (getItemViewType(position) == 0)
				{
					 if (view == null) {
						 view = lInflater.inflate(R.layout.item_wizard_recurrence_group, parent, false);
				     }
					 TextView name = (TextView) view.findViewById(R.id.textViewRecurrenceGroup);
					 name.setText(getDailyEventsItem(position).getDescription());
				}
				 else {
					 
					 if (view == null) {
						 view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);
				     }
					
					 TextView name = (TextView) view.findViewById(R.id.textViewSchemeItemDescription);
					 		name.setText(getDailyEventsItem(position).getDescription());
					 		// The background is set in both cases because a reused view may still
					 		// carry the previous row's colour.
					 		if (item.checked)
					 			view.setBackgroundResource(R.color.color_item_selected);
					 		else
					 			view.setBackgroundResource(R.color.color_calendar_text);
					 		view.setOnClickListener(new View.OnClickListener() {
			     				
			     				public void onClick(View v) {
			     					
			     					 // counts above 1000 open the dialog for a custom value
			     					 if (item.count>1000){
			     						DialogDailyEvents dlg = new DialogDailyEvents();
			     						Bundle bundle = new Bundle();
			     			    		bundle.putInt("Type", item.type.getId());
			     			    		// The dialog gets the group type's id and a starting count
			     			    		// of 5, whatever the scheme's current value is.
			     			    		bundle.putInt("Count", 5);
			     			    		dlg.setArguments(bundle);
			     						dlg.setOnEditDialogListener(adapter);
			     						dlg.show(getFragmentManager(), "DialogDailyEvents");
			     					 }else{
				                         // The wizard screen is shown first; then its
				                         // FragmentWizard is looked up and given the tapped item's
				                         // values.
				                         MainActivity.winManager.showScreen("FragmentWizard");
			     					 
				                         FragmentWizard fw = (FragmentWizard) MainActivity.winManager.
	            							getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
			     					
				                         fw.updateDailyEventsContent(item.getIDailyEvents(), true);
				                     }
			     					 
			     				}
			     			});
				 }
				
				return view;
			}


			@Override
			public void updateResult(String tag, Object result) {
				// Only results tagged DialogDailyEvents are handled; any other tag is ignored.
				if (tag.equals("DialogDailyEvents")){
					DailyEventsItem newItem = new DailyEventsItem(((IDailyEvents)result).getTypeOfdayTime(),((IDailyEvents)result).getDailyEventsCount());
					newItem.checked = true;
					// A new value is added and the list re-sorted before notifying, so it shows up
					// in order. A value whose description is already listed is not added again,
					// and that entry's checked flag is left as it was.
					if (dictionary.containsDescription(newItem.getDescription()) == -1)
					{
						dictionary.add(newItem);
						dictionary.sort();
						notifyDataSetChanged();
					}
					   
				
					   FragmentWizard fw = (FragmentWizard) MainActivity.winManager.
		                	getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
	                   fw.updateDailyEventsContent((IDailyEvents)result, true);
	                   MainActivity.winManager.showScreen("FragmentWizard");

				}
				
			}
			
			/**
			 * The list serves as its own comparator, so sort() orders it in place by type and then
			 * by count.
			 */
			class ArrayDailyEvents extends ArrayList<DailyEventsItem> implements Comparator<DailyEventsItem>
			{
				private static final long serialVersionUID = 1L;	

				public ArrayDailyEvents() {
				} 

				/**
				 * Returns the index of the first item whose description equals desc, or -1 if none
				 * does, by a linear scan.
				 */
				public int containsDescription(String desc)
				{
					int result =-1;
					for (int i =0; i< this.size();i++)
						if (this.get(i).description.equals(desc))
						{
							result = i;
							break;
						}
					return result;
				}

				@Override
				public int compare(DailyEventsItem lhs, DailyEventsItem rhs) {
					int result = -1;
					
					// Uses the non-short-circuit OR; if either side is null the result is -1.
					if (lhs==null | rhs==null)
						result = -1;
					else{
						result = lhs.type.compareTo(rhs.type);
						if (result==0)
							result = lhs.count.compareTo(rhs.count);
					}
					
					return result;
				}
				
				public void sort(){
					Collections.sort(this, this);
				}
			}
			
			class DailyEventsItem {
				
				final DayLightTime type;	
				final Integer count;
	     		boolean checked = false;
	     		String description = "";
				
	     		/**
	     		 * The description is computed once here, from the fragment's current activity, and
	     		 * containsDescription compares against it.
	     		 */
	     		public DailyEventsItem(DayLightTime dayLightTime, int count) {
	     			this.type = dayLightTime;
	     			this.count = count;
	     			description = getDescription();
	     		}
	     		
	     		/**
	     		 * Returns a read-only view: the setters do nothing, and both getHourlyEventsPeriod
	     		 * and getDailyEventsCount return count.
	     		 */
	     		IDailyEvents getIDailyEvents(){
	     			return new IDailyEvents() {
						
	     				public void setTypeOfdayTime(DayLightTime typeOfdaytime) {
						}
						
	     				public void setHourlyEventsPeriod(int hourlyEventsPeriod) {
						}
						
	     				public void setDailyEventsCount(int dailyEventsCount) {
						}
						
	     				public int getHourlyEventsPeriod() {
							return count;
						}
						
	     				public DayLightTime getTypeOfdayTime() {
							return type;
						}
						
	     				public int getDailyEventsCount() {
							return count;
						}
					};
	     		}
	     	
				private String getDescription() {
					return (new StringUtils(FragmentWizardDailyEvents.this.getActivity())).stringDailyEventsBuilder(getIDailyEvents());
				}
			}

			
		}
}
