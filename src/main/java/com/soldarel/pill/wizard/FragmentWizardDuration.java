/*
 * Shows a list of duration choices for the scheme being edited in the wizard and hands the chosen
 * one back to the FragmentWizard screen. onCreateView inflates the shared check-list layout, and
 * each onStart builds a new DurationAdapter from Session.currentEditableScheme, so the list
 * reflects the scheme as it is when the screen appears. A row with count 1000 opens
 * DialogDuration, whose result comes back through updateResult; any other row is passed straight
 * to FragmentWizard.updateDurationContent. Rows are matched to each other and to the scheme by
 * their generated description text rather than by their fields.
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
import com.soldarel.pill.dialogs.DialogDuration;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IDuration;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class FragmentWizardDuration extends WinManagerFragment {
	
	/**
	 * Root view inflated in onCreateView; onStart looks up the list inside it, so onCreateView
	 * must have run first.
	 */
	private View fragment_wizard_check_list = null;
	/**
	 * Reassigned by every getView call, so it only holds the text view of the most recently bound
	 * row.
	 */
	private TextView name;

	
	public FragmentWizardDuration() {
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
		// scheme, dropping any rows added from the dialog on an earlier visit.
		ListAdapter adapter = new DurationAdapter(getActivity());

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
	
	class DurationAdapter extends BaseAdapter implements OnEditDialogListener {
		ArrayDuration dictionary = null;
		LayoutInflater lInflater;
		final DurationAdapter adapter = this;

		public DurationAdapter(Context context) {
			lInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			dictionary = new ArrayDuration();

			// When the scheme repeats on chosen week days, the first preset (10 days) is shown
			// disabled.
			boolean byWeekDays = Session.currentEditableScheme
					.getRecurrenceType() == RecurrenceType.ByWeekDays;

			dictionary.add(new DurationItem(DurationType.Period, Period.Day,
					10, System.currentTimeMillis(), byWeekDays));
			dictionary.add(new DurationItem(DurationType.Period, Period.Week,
					1, System.currentTimeMillis(), false));
			dictionary.add(new DurationItem(DurationType.Period, Period.Month,
					1, System.currentTimeMillis(), false));
			dictionary.add(new DurationItem(DurationType.Always, Period.Year,
					1, System.currentTimeMillis(), false));
			dictionary.add(new DurationItem(DurationType.EventsCount,
					Period.Day, 10, System.currentTimeMillis(), false));
			// Count 1000 marks a row that opens DialogDuration instead of applying its values
			// directly, as in this preset and the next.
			dictionary.add(new DurationItem(DurationType.EventsCount,
					Period.Month, 1000, System.currentTimeMillis(), false));
			dictionary.add(new DurationItem(DurationType.Period, Period.Month,
					1000, System.currentTimeMillis(), false));

			// The scheme's own duration, built the same way as the presets so its description can
			// be compared with theirs.
			DurationItem newItem = new DurationItem(
					Session.currentEditableScheme.getDurationType(),
					Session.currentEditableScheme.getDurationDimension(),
					Session.currentEditableScheme.getDurationCount(),
					Session.currentEditableScheme.getDurationEndDate(), false);

			// Added at the top only when no preset produces the same text; for example a scheme of
			// Period, Day, 10 reads the same as the first preset, so no row is added and that
			// preset gets checked.
			if (dictionary
					.containsDescription(newItem.getDescription()) == -1) {
				dictionary.add(0, newItem);
			}

			// After the insert above the lookup finds an index, since the added row carries that
			// description.
			dictionary
					.get(dictionary.containsDescription(newItem.getDescription()))
					.checked = true;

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

		public DurationItem getDurationItem(int position) {
			return dictionary.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one; enabled state, listener, text
			// and background are all set again below, so nothing carries over from the previous
			// row.
			View view = convertView;
			if (view == null) {
				view = lInflater.inflate(R.layout.item_wizard_recurrence,
						parent, false);
			}

			final DurationItem item = getDurationItem(position);

			name = (TextView) view
					.findViewById(R.id.textViewSchemeItemDescription);
			name.setEnabled(!item.disabled);
			view.setEnabled(!item.disabled);
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Type goes to the dialog as its id, with an initial interval of 5.
					if (item.count == 1000) {
						DialogDuration dlg = new DialogDuration();
						Bundle args = new Bundle();

						args.putInt("Type", item.type.getId());
						args.putInt("Interval", 5);
						dlg.setArguments(args);
						dlg.setOnEditDialogListener(adapter);

						dlg.show(getFragmentManager(), "DialogDuration");
					} else {

						// Otherwise the row's values go to the wizard through a read-only
						// IDuration view of the item.
						MainActivity.winManager.showScreen("FragmentWizard");
						FragmentWizard fw = (FragmentWizard) MainActivity.winManager
								.getScreen("FragmentWizard")
								.getFragmentByClass(FragmentWizard.class);
						fw.updateDurationContent(item.getIDuration(), true);
					}
				}

			});

			name.setText(getDurationItem(position).getDescription());

			// The checked row, the one matching the scheme, gets the selected background.
			if (item.checked) {
				view.setBackgroundResource(R.color.color_item_selected);
			} else {
				view.setBackgroundResource(R.color.color_calendar_text);
			}

			return view;
		}

		class ArrayDuration extends ArrayList<DurationItem> implements
				Comparator<DurationItem> {
			private static final long serialVersionUID = 6029028653242232611L;

			/**
			 * Linear scan returning the index of the first row whose cached description equals
			 * desc, or -1 if none does.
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

			@Override
			public int compare(DurationItem lhs, DurationItem rhs) {
				int result = -1;

				// Each flag is true exactly when its argument is null; a null on either side makes
				// the comparison return -1.
				boolean c1 = lhs != null ? lhs == null : true;
				boolean c2 = rhs != null ? rhs == null : true;

				if (c1 | c2) {
					return -1;
				}

				// Orders by a rank of the duration type, then by dimension, then by count.
				result = getModifiedId(lhs.type).compareTo(
						(getModifiedId(rhs.type)));

				if (result == 0) {
					result = lhs.dimension.compareTo(rhs.dimension);
				}
				if (result == 0) {
					result = lhs.count.compareTo(rhs.count);
				}

				return result;
			}

			/**
			 * Ranks Period 0, Always 1, EventsCount and ToDate 2, so those last two types tie and
			 * fall through to dimension and count.
			 */
			private Integer getModifiedId(DurationType type) {
				int result = 0;

				switch (type) {
				case Always:
					result = 1;
					break;
				case EventsCount:
					result = 2;
					break;
				case Period:
					result = 0;
					break;
				case ToDate:
					result = 2;
					break;
				default:
					break;
				}

				return result;
			}

			/**
			 * Sorts the list in place, using itself as the comparator.
			 */
			public void sort() {
				Collections.sort(this, this);
			}

		}

		class DurationItem {
			/**
			 * Set from the millisecond end date passed to the constructor.
			 */
			GregorianCalendar endDate = new GregorianCalendar();
			boolean checked = false;
			boolean disabled = false;
			String description = "";
			final DurationType type;
			final Period dimension;
			final Integer count;

			
			public DurationItem(DurationType type, Period dimension,
					int count, long endDate, boolean disabled) {
				this.type = type;
				this.dimension = dimension;
				this.count = count;
				this.disabled = disabled;
				this.endDate.setTimeInMillis(endDate);

				// Cached once here; containsDescription compares against this cached value, while
				// callers pass a freshly built one.
				description = getDescription();

			}

			/**
			 * Setters do nothing; getters read this item's fields, so the result always describes
			 * this item.
			 */
			IDuration getIDuration() {
				return new IDuration() {

					@Override
					public void setDurationType(DurationType durationType) {
					}

					@Override
					public void setDurationEndDate(long durationEndDate) {
					}

					@Override
					public void setDurationDimension(Period durationDimension) {
					}

					@Override
					public void setDurationCount(int durationCount) {
					}

					@Override
					public DurationType getDurationType() {
						return type;
					}

					@Override
					public long getDurationEndDate() {
						return endDate.getTimeInMillis();
					}

					@Override
					public Period getDurationDimension() {
						return dimension;
					}

					@Override
					public int getDurationCount() {
						return count;
					}
				};
			}

			/**
			 * Text built by StringUtils from the item's values plus the scheme's markerImage, with
			 * StringUtils.Padej.RodPad as the form argument.
			 */
			String getDescription() {
				return new StringUtils(getActivity()).stringDurationBuilder(
						getIDuration(), Session.currentEditableScheme.markerImage ,StringUtils.Padej.RodPad);
			}
		}

		@Override
		public void updateResult(String tag, Object result) {
			// Only results tagged DialogDuration are handled; the result is read as an IDuration.
			if (tag.equals("DialogDuration")) {
				// Генерируем событие изменения режима

				DurationItem newItem = new DurationItem(
						((IDuration) result).getDurationType(),
						((IDuration) result).getDurationDimension(),
						((IDuration) result).getDurationCount(),
						((IDuration) result).getDurationEndDate(), false);

				// A duration from the dialog is inserted at the top unless an existing row already
				// reads the same; the list is redrawn only in that case.
				if (dictionary
						.containsDescription(newItem.getDescription()) == -1) {
					dictionary.add(0, newItem);

					notifyDataSetChanged();
				}

				// The result is forwarded to the wizard whether or not a row was added.
				FragmentWizard fw = (FragmentWizard) MainActivity.winManager
						.getScreen("FragmentWizard")
						.getFragmentByClass(FragmentWizard.class);
				fw.updateDurationContent((IDuration) result, true);

				MainActivity.winManager.showScreen("FragmentWizard");

			}

		}
	}
}
