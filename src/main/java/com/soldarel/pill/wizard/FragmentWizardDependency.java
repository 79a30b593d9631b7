/*
 * Shows a list of food-dependency options, each a DependencyType paired with a reminder delta in
 * milliseconds, and sends the one the user picks to the FragmentWizard screen. onCreateView
 * inflates the shared check-list layout. onStart attaches a new DependencyAdapter and hides the
 * soft keyboard. The adapter holds a fixed list of DependencyItem entries plus the value from
 * Session.currentEditableScheme, and marks that value as checked. Tapping any row returns to the
 * wizard with that row's type and delta; updateResult handles values that come back from a dialog
 * tagged DialogRecurrence.
 */
package com.soldarel.pill.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.DependencyType;
import com.soldarel.pill.model.IDependency;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentWizardDependency extends WinManagerFragment {
	
	/**
	 * Root view kept so that onStart can reach the list and the window token.
	 */
	private View fragment_wizard_check_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		fragment_wizard_check_list = inflater.inflate(R.layout.fragment_wizard_check_list, null);
		((ContentLayout)fragment_wizard_check_list).setParent(this.getClass());
		return fragment_wizard_check_list;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ListView list=(ListView)fragment_wizard_check_list.findViewById(R.id.listViewRecurrence);
		// A new adapter is built on every start, so the checked row follows the scheme currently
		// held in Session.
		ListAdapter adapter = new DependencyAdapter(getActivity());
		list.setAdapter(adapter);
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Hides any open soft keyboard, using the root view's window token.
		imm.hideSoftInputFromWindow(fragment_wizard_check_list.getWindowToken(), 0);
		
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
	
	
	class DependencyAdapter extends BaseAdapter implements OnEditDialogListener{
		
			ArrayDependency dictionary;
			
			final LayoutInflater lInflater;
			
			public DependencyAdapter(Context context) {
				dictionary = null;
				
				lInflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Entries stay in the order they are added, since sort is not called: BeforeFood
				// deltas run from 2 hours down to 15 minutes, and AfterFood deltas run upward.
				dictionary = new ArrayDependency();
				dictionary.add(new DependencyItem(DependencyType.Independent, 0l));
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 0l));
				dictionary.add(new DependencyItem(DependencyType.WithFood, 0l));
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 7200000l));/*2 hour*/
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 5400000l));/*1.5 hour*/
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 3600000l));/*1 hour*/
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 1800000l));/*0.5 hour*/
				dictionary.add(new DependencyItem(DependencyType.BeforeFood, 900000l));/*0.25 hour*/
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 0l));
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 900000l));/*0.25 hour*/
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 1800000l));/*0.5 hour*/
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 3600000l));/*1 hour*/
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 5400000l));/*1.5 hour*/
				dictionary.add(new DependencyItem(DependencyType.AfterFood, 7200000l));
				// Matching is done by description text. A missing value is appended, and the
				// second lookup then finds either that new item or the existing one and checks it.
				// Example: BeforeFood with 600000 is not listed, so it is added at the end and
				// checked.
				DependencyItem newItem = new DependencyItem(Session.currentEditableScheme.getDependencyType(), Session.currentEditableScheme.getFoodReminderDelta());
				if (dictionary.containsDescription(newItem.getDescription()) == -1)
					dictionary.add(newItem);
				dictionary.get(dictionary.containsDescription(newItem.getDescription())).checked = true;
				
				notifyDataSetChanged();
			}
			
			@Override
			public int getCount() {
				return dictionary.size();
			}

			@Override
			public Object getItem(int position) {
				return dictionary.get(position);
			}
			
			public DependencyItem getDependencyItem(int position){
				return dictionary.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View view = convertView;
				
				 // Only one row layout is used, so any convertView can be reused as it is.
				 if (view == null) {
					 view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);
			     }
				
				final DependencyItem item = getDependencyItem(position);
				
				 
				 TextView name = (TextView) view.findViewById(R.id.textViewSchemeItemDescription);
				 		
				 		// The background is set in both cases because a reused view may still
				 		// carry the previous row's colour.
				 		if (item.checked)
				 			view.setBackgroundResource(R.color.color_item_selected);
				 		else
				 			view.setBackgroundResource(R.color.color_calendar_text);
				 		view.setOnClickListener(new View.OnClickListener() {
		     				
		     				// Every row takes the same path, with no custom-value dialog: show the
		     				// wizard, then pass it this row's values.
		     				public void onClick(View v) {
		     					
		                         MainActivity.winManager.showScreen("FragmentWizard");
		     					 
		                         FragmentWizard fw = (FragmentWizard) MainActivity.winManager.
            							getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
		     					
		                         fw.updateDependencyContent(item.getIDependency(), true);
		     					 
		     				}
		     			});
				 		name.setText(getDependencyItem(position).getDescription());
				 
				return view;
			}


			@Override
			public void updateResult(String tag, Object result) {
				// Only results tagged DialogRecurrence are handled. A new value is appended
				// without sorting, and a duplicate description is not added again.
				if (tag.equals("DialogRecurrence")){
					DependencyItem newItem = new DependencyItem(((IDependency)result).getDependencyType(),((IDependency)result).getFoodReminderDelta());
					newItem.checked = true;
					if (dictionary.containsDescription(newItem.getDescription()) == -1)
					{
						dictionary.add(newItem);
						notifyDataSetChanged();
					}
					   
				
					   FragmentWizard fw = (FragmentWizard) MainActivity.winManager.
		                	getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
	                   fw.updateDependencyContent((IDependency)result, true);
	                   MainActivity.winManager.showScreen("FragmentWizard");

				}
				
			}
			/**
			 * The list serves as its own comparator, ordering by type and then by delta.
			 */
			class ArrayDependency extends ArrayList<DependencyItem> implements Comparator<DependencyItem>
			{
				private static final long serialVersionUID = 1L;	

				public ArrayDependency() {
				} 

				/**
				 * Returns the index of the first item whose description equals desc, or -1, by a
				 * linear scan.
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
				public int compare(DependencyItem lhs, DependencyItem rhs) {
					int result = -1;
					
					// Uses the non-short-circuit OR; if either side is null the result is -1.
					if (lhs==null | rhs==null)
						result = -1;
					else{
						result = lhs.type.compareTo(rhs.type);
						if (result==0)
							result = lhs.delta.compareTo(rhs.delta);
					}
					
					return result;
				}
				
				public void sort(){
					Collections.sort(this, this);
				}
			}
			
			class DependencyItem {
				
				private final DependencyType type;	
				private final Long delta;
	     		boolean checked = false;
	     		String description = "";
				
	     		/**
	     		 * The description is computed once here, from the fragment's current activity, and
	     		 * the lookups compare against it.
	     		 */
	     		public DependencyItem(DependencyType type, Long delta) {
	     			this.type = type;
	     			this.delta = delta;
	     			description = getDescription();
	     		}
	     		
	     		/**
	     		 * Returns a read-only view: the setters do nothing, isFoodReminder always returns
	     		 * true, getSchemeID returns 0, and the other getters return the item's type and
	     		 * delta.
	     		 */
	     		IDependency getIDependency(){
	     			return new IDependency() {
						
						public void setSchemeID(long schemeID) {
						}
						
						public void setFoodReminderDelta(long foodReminderDelta) {
						}
						
						public void setFoodReminder(boolean foodReminder) {
						}
						
						public void setDependencyType(DependencyType dependencyType) {
						}
						
						public boolean isFoodReminder() {
							return true;
						}
						
						public long getSchemeID() {
							return 0;
						}
						
						public long getFoodReminderDelta() {
							return delta;
						}
						
						public DependencyType getDependencyType() {
							return type;
						}
					};
	     		}
	     	
				 String getDescription() {
					return (new StringUtils(FragmentWizardDependency.this.getActivity())).stringDependencyBuilder(getIDependency());
				}
			}

			
		}
}
