/*
 * Lists recurrence choices for the scheme being edited in the wizard and hands the chosen one back
 * to FragmentWizard. Each onStart builds a new RecurrenceAdapter from
 * Session.currentEditableScheme, marks the row matching the scheme as checked and sorts the rows.
 * Rows with interval 1000 open a dialog, DialogWeekdays for the week-day row and DialogRecurrence
 * otherwise, whose result returns through updateResult; other rows go straight to
 * FragmentWizard.updateRecurrenceContent. Rows are matched by their generated description, except
 * that a week-day scheme is matched by type.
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
import com.soldarel.pill.controls.LinearWeekDays;
import com.soldarel.pill.dialogs.DialogRecurrence;
import com.soldarel.pill.dialogs.DialogWeekdays;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.IRecurrence;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;

public class FragmentWizardRecurrence extends WinManagerFragment {

	/**
	 * Root view inflated in onCreateView; onStart looks up the list inside it.
	 */
	private View fragment_wizard_check_list = null;
	
	public FragmentWizardRecurrence() {
	};	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment_wizard_check_list = inflater.inflate(
				R.layout.fragment_wizard_check_list, null);
		((ContentLayout) fragment_wizard_check_list).setParent(this.getClass());
		return fragment_wizard_check_list;
	}

	@Override
	public void onStart() {
		super.onStart();

		ListView list = (ListView) fragment_wizard_check_list
				.findViewById(R.id.listViewRecurrence);

		// A fresh adapter on each start rebuilds the rows and the checked mark from the current
		// scheme.
		ListAdapter adapter = new RecurrenceAdapter(getActivity());

		list.setAdapter(adapter);

		// Hides the soft keyboard in case the previous screen left it open.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment_wizard_check_list.getWindowToken(),
				0);
	}

	@Override
	public boolean onActionWinManager(WinManagerActions action) {	
		super.onActionWinManager(action);	
		// Back returns to the wizard screen and reports false; every other action reports true.
		if (action == WinManagerActions.DeviceBackButtonPressed) {
			MainActivity.winManager.showScreen("FragmentWizard");
			return false;
		}
		
		return true;
	}
	
	
	class RecurrenceAdapter extends BaseAdapter implements OnEditDialogListener {
		ArrayRecurrence dictionary = null;
		LayoutInflater lInflater;
		final RecurrenceAdapter adapter = this;

		public RecurrenceAdapter(Context context) {
			lInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			dictionary = new ArrayRecurrence();

			// In hourly mode the "through" presets and the week-day row are disabled; only the
			// every-day row stays enabled.
			boolean isHourMode = Session.currentEditableScheme
					.getTypeOfdayTime() == DayLightTime.Hourly;

			// Rows that do not repeat by week days carry a null week-day set.
			dictionary.add(new RecurrenceItem(RecurrenceType.Everyday,
					Period.Day, 1, null, false));
			dictionary.add(new RecurrenceItem(RecurrenceType.Through,
					Period.Day, 1, null, isHourMode));
			dictionary.add(new RecurrenceItem(RecurrenceType.Through,
					Period.Week, 1, null, isHourMode));
			// Interval 1000 marks a row that opens a dialog instead of applying its values
			// directly.
			dictionary.add(new RecurrenceItem(RecurrenceType.Through,
					Period.Month, 1000, null, isHourMode));

			// The scheme's own recurrence, built the same way as the presets so its description
			// can be compared with theirs.
			RecurrenceItem newItem = new RecurrenceItem(
					Session.currentEditableScheme.getRecurrenceType(),
					Session.currentEditableScheme.getRecurrenceDimension(),
					Session.currentEditableScheme.getRecurrenceInterval(),
					Session.currentEditableScheme.getRecurrenceWeekDays(),
					false);

			// For a scheme not on week days, the week-day row takes the scheme's stored week days,
			// and the scheme's row is appended only if no row reads the same; a scheme of Through,
			// Day, 1 matches the second preset, so that preset is checked.
			if (newItem.getType() != RecurrenceType.ByWeekDays) {
				dictionary.add(new RecurrenceItem(RecurrenceType.ByWeekDays,
						Period.Day, 1000, Session.currentEditableScheme
								.getRecurrenceWeekDays(), isHourMode));

				if (dictionary
						.containsDescription(newItem.getDescription()) == -1) {
					dictionary.add(newItem);
				}

				dictionary.get(
						dictionary.containsDescription(newItem.getDescription())).checked = true;

			} else {

				// For a week-day scheme the week-day row itself stands for the scheme; it is the
				// only ByWeekDays row, so containsType finds it.
				dictionary.add(new RecurrenceItem(RecurrenceType.ByWeekDays,
						Period.Day, 1000, Session.currentEditableScheme
								.getRecurrenceWeekDays(), isHourMode));

				dictionary.get(dictionary.containsType(newItem.getType())).checked = true;
			}

			notifyDataSetChanged();
			// Sorting after the flag is set keeps the mark on the right row, because the flag
			// belongs to the item, not to its position.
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

		public RecurrenceItem getRecurrenceItem(int position) {
			return dictionary.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, so a recycled view of the other row layout
			// is never reused.
			View view;

			final RecurrenceItem item = getRecurrenceItem(position);

			// The week-day row shows its selection by passing the description text to
			// LinearWeekDays.setSelected.
			if (item.type == RecurrenceType.ByWeekDays) {
				view = lInflater.inflate(
						R.layout.item_wizard_recurrence_weekdays, parent, false);
				View name = view.findViewById(R.id.linearWeekDays);
				name.setEnabled(!item.disabled);
				view.setEnabled(!item.disabled);
				((LinearWeekDays) name).setSelected(item.getDescription());
			} else {
				view = lInflater.inflate(R.layout.item_wizard_recurrence,
						parent, false);
				View name = view.findViewById(R.id.textViewSchemeItemDescription);
				name.setEnabled(!item.disabled);
				view.setEnabled(!item.disabled);
				((TextView) name).setText(item.getDescription());
			}

			if (item.checked) {
				view.setBackgroundResource(R.color.color_item_selected);
			} else {
				view.setBackgroundResource(R.color.color_calendar_text);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on disabled rows do nothing.
					if (!item.disabled) {
						if (item.interval == 1000) {
							if (item.type == RecurrenceType.ByWeekDays) {
								DialogWeekdays dlgW = new DialogWeekdays();
								Bundle args = new Bundle();
								// The week-day set is packed into an int by WeekDays.encode for
								// the dialog arguments.
								args.putInt("Weekdays", WeekDays.encode(item.weekDays));
								dlgW.setArguments(args);
								dlgW.setOnEditDialogListener(adapter);

								dlgW.show(getFragmentManager(),
										"DialogWeekdays");
							} else {
								DialogRecurrence dlg = new DialogRecurrence();
								Bundle args = new Bundle();

								// DialogRecurrence always starts at an interval of 5 with the day
								// period, whichever row was tapped.
								args.putInt("Interval", 5);
								args.putInt("Period", Period.Day.getId());
								dlg.setArguments(args);
								dlg.setOnEditDialogListener(adapter);

								dlg
										.show(getFragmentManager(),
												"DialogRecurrence");
							}
						} else {
							// Otherwise the row's values go to the wizard through a read-only
							// IRecurrence view of the item.
							MainActivity.winManager.showScreen("FragmentWizard");
							FragmentWizard fw = (FragmentWizard) MainActivity.winManager
									.getScreen("FragmentWizard")
									.getFragmentByClass(FragmentWizard.class);
							fw.updateRecurrenceContent(item.getIRecurrence(),
									true);
						}
					}

				}
			});

			return view;
		}

		class ArrayRecurrence extends ArrayList<RecurrenceItem> implements
				Comparator<RecurrenceItem> {
			private static final long serialVersionUID = 1L;

			/**
			 * Linear scan returning the index of the first row whose cached description equals
			 * desc, or -1.
			 */
			public int containsDescription(String desc) {
				int result = -1;

				for (int i = 0; i < size(); i++) {
					if (get(i).description.equals(desc)) {
						result = i;
						break;
					}
				}

				return result;
			}

			/**
			 * Returns the index of the first row of the given type, or -1.
			 */
			public int containsType(RecurrenceType type) {
				int result = -1;

				for (int i = 0; i < size(); i++) {
					if (get(i).type.equals(type)) {
						result = i;
						break;
					}
				}

				return result;
			}

			@Override
			public int compare(RecurrenceItem lhs, RecurrenceItem rhs) {
				int result = -1;

				// Each flag is true exactly when its argument is null; a null on either side makes
				// the comparison return -1.
				boolean c1 = lhs != null ? lhs == null : true;
				boolean c2 = rhs != null ? rhs == null : true;

				if (c1 | c2) {
					return -1;
				}

				// Enum compareTo follows declaration order, so rows group by recurrence type, then
				// period, then interval; with equal type and period, interval 1 comes before 1000.
				result = lhs.type.compareTo(rhs.type);

				if (result == 0) {
					result = lhs.dimension.compareTo(rhs.dimension);
				}
				if (result == 0) {
					result = lhs.interval.compareTo(rhs.interval);
				}

				return result;
			}

			public void sort() {
				Collections.sort(this, this);
			}

		}

		class RecurrenceItem {
			boolean checked = false;
			boolean disabled = false;
			String description = "";
			final RecurrenceType type;
			final Period dimension;
			/**
			 * Null for rows that do not repeat by week days.
			 */
			final EnumSet<WeekDays> weekDays;
			final Integer interval;

			public RecurrenceItem(RecurrenceType type, Period dimension,
					int interval, EnumSet<WeekDays> weekDays, boolean disabled) {
				this.type = type;
				this.dimension = dimension;
				this.weekDays = weekDays;
				this.interval = interval;
				this.disabled = disabled;

				// Cached once here; containsDescription compares against this cached value.
				description = getDescription();

			}

			/**
			 * Setters do nothing; getters read this item's fields.
			 */
			IRecurrence getIRecurrence() {
				return new IRecurrence() {

					@Override
					public void setRecurrenceWeekDays(EnumSet<WeekDays> weekDays) {
					}

					@Override
					public void setRecurrenceType(RecurrenceType recurrenceType) {
					}

					@Override
					public void setRecurrenceInterval(int recurrenceInterval) {
					}

					@Override
					public void setRecurrenceDimension(Period recurrenceDimension) {
					}

					@Override
					public EnumSet<WeekDays> getRecurrenceWeekDays() {
						return weekDays;
					}

					@Override
					public RecurrenceType getRecurrenceType() {
						return type;
					}

					@Override
					public int getRecurrenceInterval() {
						return interval;
					}

					@Override
					public Period getRecurrenceDimension() {
						return dimension;
					}
				};
			}

			RecurrenceType getType() {
				return type;
			}

			/**
			 * Text built by StringUtils.stringRecurrenceBuilder from the item's values.
			 */
			String getDescription() {
				return new StringUtils(getActivity())
						.stringRecurrenceBuilder(getIRecurrence());
			}
		}

		@Override
		public void updateResult(String tag, Object result) {
			// Only results tagged DialogRecurrence are handled here; DialogWeekdays reports its
			// result under that tag too.
			if (tag.equals("DialogRecurrence")) {
				// The result is read as an IRecurrence.
				RecurrenceItem newItem = new RecurrenceItem(
						((IRecurrence) result).getRecurrenceType(),
						((IRecurrence) result).getRecurrenceDimension(),
						((IRecurrence) result).getRecurrenceInterval(),
						((IRecurrence) result).getRecurrenceWeekDays(), false);

				// A new recurrence is appended and the list re-sorted only if no row reads the
				// same; the list is redrawn only in that case.
				if (dictionary
						.containsDescription(newItem.getDescription()) == -1) {
					dictionary.add(newItem);

					dictionary.sort();

					notifyDataSetChanged();
				}

				// The result is forwarded to the wizard whether or not a row was added.
				FragmentWizard fw = (FragmentWizard) MainActivity.winManager
						.getScreen("FragmentWizard")
						.getFragmentByClass(FragmentWizard.class);
				fw.updateRecurrenceContent((IRecurrence) result, true);

				MainActivity.winManager.showScreen("FragmentWizard");

			}

		}

	}

}
