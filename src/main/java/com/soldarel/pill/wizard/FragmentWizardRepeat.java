/*
 * Shows a list of repeat choices for the scheme being edited in the wizard and sends the chosen
 * one back to the wizard screen. On each start a fresh RepeatAdapter builds preset entries plus
 * the session scheme's current repeat. Entries are de-duplicated by their rendered description,
 * sorted, and the current one is highlighted. Tapping a preset hands its repeat settings to
 * FragmentWizard and switches to it. Tapping the custom entry opens DialogRepeat, whose result
 * comes back through updateResult, joins the list if new and is forwarded the same way.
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
import com.soldarel.pill.dialogs.DialogRepeat;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IRepeat;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentWizardRepeat extends WinManagerFragment {
	/**
	 * Root of the inflated layout, kept so onStart can find the list and take the window token for
	 * hiding the keyboard.
	 */
	private View fragment_wizard_check_list;
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so no container layout params are applied; the root is then
        // cast to ContentLayout, which the layout must provide.
        fragment_wizard_check_list = inflater.inflate(R.layout.fragment_wizard_check_list, null);
        
    	((ContentLayout)fragment_wizard_check_list).setParent(this.getClass());
    	
        return fragment_wizard_check_list;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		ListView list = (ListView)this.fragment_wizard_check_list.findViewById(R.id.listViewRecurrence);
		// A new adapter is built on every start, so the list reflects the session scheme as it
		// stands when the screen is shown again.
		ListAdapter adapter = new RepeatAdapter(getActivity());
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
	    	      Context.INPUT_METHOD_SERVICE);
	    // Hides any soft keyboard still open from a previous screen, using this view's window
	    // token.
	    imm.hideSoftInputFromWindow(fragment_wizard_check_list.getWindowToken(), 0);		
		list.setAdapter(adapter);
	}

	@Override
	public boolean onActionWinManager(WinManagerActions action) {
		super.onActionWinManager(action);
		// Every action except the back button reports true; back reports false after switching to
		// the wizard screen.
		boolean result = true;
		switch (action) {
		case DeviceBackButtonPressed:
			result = false;
			MainActivity.winManager.showScreen("FragmentWizard");
			break;
		default:
			break;
		}

		return result;
	}	
	
    class RepeatAdapter extends BaseAdapter implements OnEditDialogListener {
    	ArrayRepeat dictionary = null;
    	/**
    	 * Kept so the anonymous click listener in getView can register the adapter, where this
    	 * would mean the listener.
    	 */
    	final RepeatAdapter adapter = this;
        final LayoutInflater lInflater;

        /**
         * One list entry; its description is rendered once from the repeat fields at construction
         * and is what duplicates are matched on.
         */
        class RepeatItem {
            final RepeatType type;
            final Period dimension;
            final Integer interval;
            final Integer repeatCount;
            long repeatDate;
            boolean checked = false;
            String description = "";
            boolean disabled = false;
        	
            public RepeatItem(RepeatType type, Period dimension, int interval, int repeatCount, long repeatDate, boolean disabled) {
                this.type = type;
                this.dimension = dimension;
                this.interval = interval;
                this.repeatCount = repeatCount;
                this.disabled = disabled;
                this.repeatDate = repeatDate;
                this.description = getDescription();
			}

			/**
			 * Builds a read-only IRepeat over this item: the setters ignore their arguments and
			 * the getters return the item's fields, unboxing interval and repeat count.
			 */
			IRepeat getIRepeat() {
            	return new IRepeat() {
					
					@Override
					public void setRepeatType(RepeatType repeatType) {
					}
					
					@Override
					public void setRepeatDimensionInterval(int repeatDimensionInterval) {
					}
					
					@Override
					public void setRepeatDimension(Period repeatDimension) {
					}
					
					@Override
					public void setRepeatDate(long repeatDate) {
					}
					
					@Override
					public void setRepeatCount(int repeatCount) {
					}
					
					@Override
					public RepeatType getRepeatType() {
						return type;
					}
					
					@Override
					public int getRepeatDimensionInterval() {
						return interval;
					}
					
					@Override
					public Period getRepeatDimension() {
						return dimension;
					}
					
					@Override
					public long getRepeatDate() {
						return repeatDate;
					}
					
					@Override
					public int getRepeatCount() {
						return repeatCount;
					}
				};
			}

			/**
			 * Renders the text through StringUtils, so two items with different fields but the
			 * same text count as one entry.
			 */
			String getDescription() {
				return new StringUtils(getActivity()).stringRepeatBuilder(getIRepeat());
			}
        }
        
        class ArrayRepeat extends ArrayList<RepeatItem> implements Comparator<RepeatItem> {
			private static final long serialVersionUID = 1L;

			/**
			 * Linear scan returning the index of the first item whose description matches, or -1
			 * when none does.
			 */
			public int containsDescription(String description) {
        		int result = -1;
        		for (int i = 0; i < size(); i++) {
        			if (get(i).description.equals(description)) {
        				result = i;
        				break;
        			}
        		}
        		return result;
        	}
        	/**
        	 * Orders by type, then dimension, then interval; repeat count and date are not
        	 * compared. For example, with the presets, an In/Month item with interval 2 sorts
        	 * between intervals 1 and 3, and the custom 1000 entry stays after all of them.
        	 */
        	@Override
        	public int compare(RepeatItem lhs, RepeatItem rhs) {
        		int result = 0;
        		if ((lhs == null) | (rhs == null)) {
        			result = -1;
        		} 
				else {
        			result = lhs.type.compareTo(rhs.type);
        			if (result == 0)
        				result = lhs.dimension.compareTo(rhs.dimension);
        			if (result == 0)
        				result = lhs.interval.compareTo(rhs.interval);
        		}
				return result;
			}
        	public void sort() {
        		// Collections.sort is stable, so items that compare equal keep their insertion
        		// order.
        		Collections.sort(this, this);
        	}
        }

		public RepeatAdapter(Context ctx) {
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dictionary = new ArrayRepeat();
        	
            // When the scheme's duration is Always, every preset except Never is shown disabled,
            // and so is the item built from the session scheme.
            boolean disabled = Session.currentEditableScheme.getDurationType() == DurationType.Always;
        	dictionary.add(new RepeatItem(RepeatType.Never, Period.Day, 1, 0, System.currentTimeMillis(), false));
        	dictionary.add(new RepeatItem(RepeatType.In, Period.Month, 1, 0, System.currentTimeMillis(), disabled));
        	dictionary.add(new RepeatItem(RepeatType.In, Period.Month, 3, 0, System.currentTimeMillis(), disabled));
        	dictionary.add(new RepeatItem(RepeatType.In, Period.Month, 6, 0, System.currentTimeMillis(), disabled));
        	dictionary.add(new RepeatItem(RepeatType.In, Period.Month, 1000, 0, System.currentTimeMillis(), disabled));
        	
        	// Item for the scheme currently being edited; it is added only if no preset renders to
        	// the same text.
        	RepeatItem newItem = new RepeatItem(Session.currentEditableScheme.getRepeatType(), 
        			Session.currentEditableScheme.getRepeatDimension(), 
        			Session.currentEditableScheme.getRepeatDimensionInterval(), 
        			Session.currentEditableScheme.getRepeatCount(), Session.currentEditableScheme.getRepeatDate(), disabled);
        	if (dictionary.containsDescription(newItem.getDescription()) == -1)
        		dictionary.add(newItem);
        	// Looks up again by description, so the checked flag lands on the matching preset or,
        	// if none matched, on the newly added item.
        	dictionary.get(dictionary.containsDescription(newItem.getDescription())).checked = true;
        	notifyDataSetChanged();
        	// Sorting happens in place, so the positions getView reads follow this order.
        	dictionary.sort();
        }
        
        public RepeatItem getRepeatItem(int i) {
			return dictionary.get(i);
		}
        
		public int getCount() {
			return dictionary.size();
		}
		
		public Object getItem(int i) {
			return dictionary.get(i);
		}

		/**
		 * Position doubles as the id, so ids shift when updateResult inserts an item.
		 */
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Row views are reused, so every bind resets enabled state, background and click listener
		 * from the item at this position.
		 */
		public View getView(int i, View view, ViewGroup viewgroup) {
			final RepeatItem item;
			View convertView = view;
            if (convertView == null) {
            	convertView = lInflater.inflate(R.layout.item_wizard_recurrence, viewgroup, false);
            }
	
            item = getRepeatItem(i);
            TextView t = ((TextView) convertView.findViewById(R.id.textViewSchemeItemDescription));
            t.setEnabled(!item.disabled);
            convertView.setEnabled(!item.disabled);
            // The checked entry gets the selected colour; all others get the plain background,
            // which also clears colour left on a recycled row.
            if (item.checked)
            	convertView.setBackgroundResource(R.color.color_item_selected);
            else
            	convertView.setBackgroundResource(R.color.color_calendar_text);
            
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// interval 1000 marks the custom entry that opens the repeat dialog
                	if (item.interval == 1000) {
                		// The dialog starts with an interval of 5 and this entry's dimension id,
                		// and reports back to this adapter through updateResult.
                		DialogRepeat dlg = new DialogRepeat();
                		Bundle args = new Bundle();
                		args.putInt("Interval", 5);
                		args.putInt("Period", item.dimension.getId());
                		dlg.setArguments(args);
                		dlg.setOnEditDialogListener(adapter);
                		dlg.show(getFragmentManager(), "DialogRepeat");
                	}
				    else {
				    	MainActivity.winManager.showScreen("FragmentWizard");
				    	// Fetches the wizard fragment after switching to its screen and passes
				    	// this item's read-only repeat settings.
				    	FragmentWizard fw = (FragmentWizard)MainActivity.winManager.getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
				    	fw.updateRepeatContent(item.getIRepeat(), true);
				    }
				}
			});
            
            // Text is rendered afresh through getDescription rather than read from the stored
            // description field.
            t.setText(getRepeatItem(i).getDescription());
         
            return convertView;
		}
		
		@Override
		public void updateResult(String tag, Object object) {
			// Only results tagged DialogRepeat are handled; others are ignored.
			if (tag.equals("DialogRepeat")) {
            	// The dialog's choice becomes an enabled item, added and re-sorted only if its
            	// text is not already listed, so picking an existing value adds nothing.
            	RepeatItem newItem = new RepeatItem(((IRepeat)object).getRepeatType(), 
            			((IRepeat)object).getRepeatDimension(), 
            			((IRepeat)object).getRepeatDimensionInterval(), 
            			((IRepeat)object).getRepeatCount(), 
            			((IRepeat)object).getRepeatDate(), false);
            	if (dictionary.containsDescription(newItem.getDescription()) == -1) {
            		dictionary.add(newItem);
            		dictionary.sort();
            		notifyDataSetChanged();
            	}
    	    	// The wizard receives the dialog's own IRepeat object rather than the new item's
    	    	// view, and then its screen is shown.
    	    	FragmentWizard fw = (FragmentWizard)MainActivity.winManager.getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
    	    	fw.updateRepeatContent((IRepeat)object, true);
            	MainActivity.winManager.showScreen("FragmentWizard");
			}
		}

    }
}
