/*
 * Lets the user pick a medication dose for the scheme being edited, from a list whose options
 * depend on the prefix of Session.currentEditableScheme.markerImage. onStart builds
 * DoseCountAdapter, which fills the options, skips duplicates by description text, marks the
 * current dose and sorts them, while getView wires each row's click. A plain row is committed at
 * once through commitData; marker rows open DialogDoseCount or DialogCustomDose, whose results
 * come back through updateResult and are committed the same way. commitData hands the choice to
 * the FragmentWizard screen as an IDoseEvent and switches to it, as the device back button also
 * does.
 */
package com.soldarel.pill.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.dialogs.DialogCustomDose;
import com.soldarel.pill.dialogs.DialogDoseCount;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FragmentWizardDose extends WinManagerFragment {

	/**
	 * Root view from onCreateView; onStart finds the list and the window token through it, so
	 * onCreateView must have run first.
	 */
	private View fragment_wizard_dose;
	/**
	 * Replaced on every onStart; the row click handlers register it as the listener of both
	 * dialogs, so their results reach updateResult.
	 */
	DoseCountAdapter adapterDoseCount;
	
	/**
	 * Wraps dcItem in an IDoseEvent whose getters read the item's fields and whose setters do
	 * nothing. It then pushes that event into the FragmentWizard screen before showing that
	 * screen.
	 */
	void commitData(DoseCountAdapter.DoseCountItem dcItem) {
		// Finds the wizard fragment through the shared MainActivity.winManager by the screen name
		// "FragmentWizard".
		FragmentWizard fw = (FragmentWizard) MainActivity.winManager.getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);

		IDoseEvent doseEvent = new IDoseEvent() {
			@Override
			public void setDoseWhole(int doseWhole) {
			}

			@Override
			public void setDoseNumerator(int doseNumerator) {
			}

			@Override
			public void setDoseDenominator(int doseDenominator) {
			}

			@Override
			public void setDosageValue(float dosageValue) {
			}

			@Override
			public void setDosageUnit(String dosageUnit) {
			}

			@Override
			public int getDoseWhole() {
				// WHOLE_MARKER and DOSE_MARKER are list markers, not amounts, so they come
				// out as 0 before the event reaches the wizard screen.
				return dcItem.whole == DoseCountAdapter.DoseCountItem.WHOLE_MARKER ? 0 : dcItem.whole;
			}

			@Override
			public int getDoseNumerator() {
				return dcItem.numerator;
			}

			@Override
			public int getDoseDenominator() {
				return dcItem.denominator;
			}

			@Override
			public float getDosageValue() {
				// DOSE_MARKER is never passed on as an amount; for example, the "other" item
				// reports a dosage of 0.
				return dcItem.dose == DoseCountAdapter.DoseCountItem.DOSE_MARKER ? 0 : dcItem.dose;
			}

			@Override
			public String getDosageUnit() {
				return dcItem.doseUnit;
			}
		};
	
		// The wizard is updated before it is shown, so the new dose is already in place when it
		// appears.
		fw.updateDoseCountContent(doseEvent);		
		MainActivity.winManager.showScreen("FragmentWizard");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fragment_wizard_dose = inflater.inflate(R.layout.fragment_wizard_dose, null);
		return fragment_wizard_dose;
	}

	@Override
	public void onStart() {
		super.onStart();

		ListView listDoseCount = (ListView) fragment_wizard_dose.findViewById(R.id.listDoses);
		// Building the adapter here re-reads Session.currentEditableScheme on each start, so the
		// options and the checked row follow the scheme as it is now.
		adapterDoseCount = new DoseCountAdapter(getActivity());
		listDoseCount.setAdapter(adapterDoseCount);

		// Hides the soft keyboard for this fragment's window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment_wizard_dose.getWindowToken(), 0);
	}

	@Override
	public boolean onActionWinManager(WinManagerActions action) {
		// Every action goes to the superclass first. Only the device back button also switches to
		// the wizard screen and reports false; all other actions report true.
		super.onActionWinManager(action);
		boolean result = true;
		if (action == WinManagerActions.DeviceBackButtonPressed) {
			MainActivity.winManager.showScreen("FragmentWizard");
			result = false;
		}
		return result;
	}

	/**
	 * Holds the dose options in dictionary, renders one row per option, and as
	 * OnEditDialogListener receives the results of both dose dialogs.
	 */
	class DoseCountAdapter extends BaseAdapter implements OnEditDialogListener {

		/**
		 * A list that is its own comparator, so sort() can order it by dose value without a
		 * separate comparator object.
		 */
		class ArrayDoseCount extends ArrayList<DoseCountItem> implements Comparator<DoseCountItem> {
			private static final long serialVersionUID = 1L;
			
			/**
			 * Linear search on description text that returns the first matching index, or -1 if
			 * none matches. Two items that render the same text count as the same option, even if
			 * their fields differ.
			 */
			public int containsDescription(String desc) {
				int result = -1;
				for (int i=0; i<this.size(); i++) {
					if (this.get(i).description.equals(desc)) {
						result = i;
						break;
					}
				}

				return result;
			}

			@Override
			public int compare(DoseCountItem lhs, DoseCountItem rhs) {
				// Orders by whole, then fraction, then dose. Unit-dose and manual items carry
				// WHOLE_MARKER as whole, so they sort after every counted item. A tablet list, for
				// example, ends up as 1/4, 1/2, 1, 2, the manual-count item (dose 0), 5, 10 and
				// the "other" item.
				int result = -1;
				if ((lhs == null) | (rhs == null)) result = -1;
				else {
					//сравниваем целую часть
					result = lhs.whole.compareTo(rhs.whole);
					//если целая часть равная, то сравниваем дроби
					if (result == 0) {
						// Cross-multiplying compares a/b with c/d without division. For example,
						// 1/2 against 1/4 gives 1*4=4 against 1*2=2, so 1/2 sorts after 1/4.
						Integer mulnumerator1 = lhs.numerator * rhs.denominator;
						Integer mulnumerator2 = rhs.numerator * lhs.denominator;
						result = mulnumerator1.compareTo(mulnumerator2);
					}
					//если дробь равная, то сравниваем сами дозы в назначении
					if (result == 0) {
						// Float comparison breaks the remaining ties, so 5 comes before 10 and
						// DOSE_MARKER comes last.
						result = lhs.dose.compareTo(rhs.dose);
					}
				}
				return result;
			}
			public void sort() {
				Collections.sort(this, this);
			}
			
		}

		/**
		 * One dose option: either a count given as whole plus numerator/denominator, or an amount
		 * given as dose with doseUnit. description caches the row text and serves as the key for
		 * finding duplicates.
		 */
		class DoseCountItem {
			/**
			 * Stored as whole for the manual-count item and for every item with a nonzero dose.
			 * getView opens a dialog when it is paired with dose 0 or with DOSE_MARKER.
			 */
			private final static int WHOLE_MARKER = Integer.MAX_VALUE;
			/**
			 * Dose value that marks the "other" option; getDescription shows
			 * R.string.ui_wizard_other for it.
			 */
			private final static float DOSE_MARKER = Integer.MAX_VALUE;
			private Integer whole = 0;
			private Integer numerator = 0;
			private Integer denominator = 0;
			private Float dose = 0f;
			private String doseUnit = "";			
			boolean checked = false;
			String description = "";
			/**
			 * Read from the scheme when the item is created; getDescription uses it to word the
			 * pill count.
			 */
			String pillType = Session.currentEditableScheme.markerImage;
					
			public DoseCountItem(int whole, int numerator, int denominator, float dose, String doseUnit) {
				// A nonzero dose with whole 0 gets WHOLE_MARKER as whole, so every unit-dose item
				// (5, 10 and the DOSE_MARKER "other" item) carries the marker. The click
				// handler's "other" test relies on this, since it needs both markers.
				if ((dose != 0)&&(whole == 0)) this.whole = WHOLE_MARKER;
				else this.whole = whole;
				this.numerator = numerator;
				this.denominator = denominator;
				this.dose = dose;
				this.doseUnit = doseUnit;
				// Computed last, because getDescription reads all the fields set above.
				description = getDescription();
			}
			
			/**
			 * Builds the row text by testing the fields in this order: all zero, amount dose,
			 * manual-count marker, plain count.
			 */
			String getDescription() {
				String value = "";
				// Four zero fields, as in the procedures and tube list, give the empty-dose text.
				if ((denominator == 0) & (dose == 0) & (numerator == 0) & (whole == 0)) {
					value = getString(R.string.empty_dose);
				}
				else 
					if (dose != 0) {
						if (dose == DOSE_MARKER) //значение-маркер для пункта "другое"
							value = getString(R.string.ui_wizard_other);
						else {
							// Prints up to four decimals with no trailing zeros, using the default
							// locale's separator: 5 prints as "5" and 2.5 as "2.5".
							DecimalFormat df = new DecimalFormat("0.####");
							value += getString(R.string.ui_predlog_by)+" "+ 
								df.format(dose)+" "+doseUnit;
						}
					}
					else { //если доза 0, то лучше отображать другой текст
						// Manual-count item: "???" plus the StringUtils pill wording for the
						// marker count, followed by "...".
						if (whole == WHOLE_MARKER) {
							value += "??? "+new StringUtils(getActivity()).stringEventsBuilder(whole, pillType, numerator == 0 ? StringUtils.Padej.DatPad : StringUtils.Padej.RodPad)+"...";
						}
						else {
							value += getString(R.string.ui_predlog_by)+" ";
							if (whole !=0) { value += whole+" "; }
							if (numerator !=0) {
								// A half after a whole number is written as a glyph joined to the
								// number. Whole 1 with 1/2 becomes "1½" once trim drops the space,
								// while 0 with 1/2 stays "1/2".
								if ((whole != 0) && (numerator == 1) && (denominator==2)) { value = value.trim()+"½ "; }
								else { value +=  numerator+"/"+denominator+" "; }
							}
							// The count is whole, or 1 when only a fraction is set. The case
							// argument is DatPad when there is no fraction, otherwise Default for
							// English and RodPad for other languages.
							value += new StringUtils(getActivity()).stringEventsBuilder(whole !=0 ? whole : 1, pillType, numerator == 0 ? StringUtils.Padej.DatPad : 
								Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) ? StringUtils.Padej.Default : StringUtils.Padej.RodPad);
						}
					}
				// trim removes the trailing space that each appended piece leaves behind.
				return value.trim();
			}
		}	
		
		final LayoutInflater lInflater;
		
		/**
		 * Filled once in the constructor; getView, getSelected and clearCheck all read this same
		 * list.
		 */
		ArrayDoseCount dictionary = null;
		public DoseCountAdapter(Context context) {
			lInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
			dictionary = new ArrayDoseCount();
			
			//заполняем список вариантов дозы в зависимости от типа препарата
			String res = Session.currentEditableScheme.markerImage;
			// Each prefix test below is a separate if, so every block whose prefix matches the
			// marker appends its options.
			if (res != "") {
				if (res.startsWith(context.getResources().getString(R.string.pills_tablet))) {
					//только целое число
					dictionary.add(new DoseCountItem(2, 0, 1, 0, "")); 
					dictionary.add(new DoseCountItem(1, 0, 1, 0, ""));
					//только дробная часть
					dictionary.add(new DoseCountItem(0, 1, 2, 0, "")); 
					dictionary.add(new DoseCountItem(0, 1, 4, 0, ""));
					//Прочее вручную
					dictionary.add(new DoseCountItem(DoseCountItem.WHOLE_MARKER, 0, 1, 0, ""));
					//доза с единицей измерения
					String[] units = getResources().getStringArray(R.array.sb_array_dose_units);
					// Amount options take their unit text from R.array.sb_array_dose_units by
					// index.
					dictionary.add(new DoseCountItem(0, 0, 1, 5, units[1]));
					dictionary.add(new DoseCountItem(0, 0, 1, 10, units[1]));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_pill))) {
					//только целое число
					dictionary.add(new DoseCountItem(3, 0, 1, 0, ""));
					dictionary.add(new DoseCountItem(2, 0, 1, 0, ""));
					dictionary.add(new DoseCountItem(1, 0, 1, 0, ""));
					//Прочее вручную
					dictionary.add(new DoseCountItem(DoseCountItem.WHOLE_MARKER, 0, 1, 0, ""));
					//доза с единицей измерения
					String[] units = getResources().getStringArray(R.array.sb_array_dose_units);
					dictionary.add(new DoseCountItem(0, 0, 1, 5, units[1]));
					dictionary.add(new DoseCountItem(0, 0, 1, 10, units[1]));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_mixture))) {
					//доза с единицей измерения
					String[] units = getResources().getStringArray(R.array.sb_array_dose_units);
					dictionary.add(new DoseCountItem(0, 0, 1, 1, units[4]));
					dictionary.add(new DoseCountItem(0, 0, 1, 1, units[5]));
					dictionary.add(new DoseCountItem(0, 0, 1, 1, units[6]));
					dictionary.add(new DoseCountItem(0, 0, 1, 2, units[0]));
					dictionary.add(new DoseCountItem(0, 0, 1, 5, units[0]));
					dictionary.add(new DoseCountItem(0, 0, 1, 10, units[0]));
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_injection))) {
					//только целое число
					dictionary.add(new DoseCountItem(1, 0, 1, 0, "")); 
					dictionary.add(new DoseCountItem(DoseCountItem.WHOLE_MARKER, 0, 1, 0, ""));
					//доза с единицей измерения
					String[] units = getResources().getStringArray(R.array.sb_array_dose_units);
					dictionary.add(new DoseCountItem(0, 0, 1, 1, units[7]));
					dictionary.add(new DoseCountItem(0, 0, 1, 2, units[7]));
					dictionary.add(new DoseCountItem(0, 0, 1, 3, units[7]));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_procedures)) || res.startsWith(context.getResources().getString(R.string.pills_tube))) {
					// An all-zero item, listed as an option that shows the empty-dose text.
					dictionary.add(new DoseCountItem(0, 0, 0, 0, ""));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_spray))) {
					//только целое число
					dictionary.add(new DoseCountItem(1, 0, 1, 0, ""));
					dictionary.add(new DoseCountItem(2, 0, 1, 0, ""));
					//Прочее вручную
					dictionary.add(new DoseCountItem(DoseCountItem.WHOLE_MARKER, 0, 1, 0, ""));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
				if (res.startsWith(context.getResources().getString(R.string.pills_drops))) {
					//только целое число
					dictionary.add(new DoseCountItem(3, 0, 1, 0, ""));
					dictionary.add(new DoseCountItem(2, 0, 1, 0, ""));
					dictionary.add(new DoseCountItem(1, 0, 1, 0, ""));
					//Прочее вручную
					dictionary.add(new DoseCountItem(DoseCountItem.WHOLE_MARKER, 0, 1, 0, ""));
					//прочее...
					dictionary.add(new DoseCountItem(0, 0, 1, DoseCountItem.DOSE_MARKER, ""));
				}
			}
			
			//дополнительно добавим текущую дозу назначения, если её нет в списке
			DoseCountItem newItem = new DoseCountItem(Session.currentEditableScheme.getDoseWhole(), 
					Session.currentEditableScheme.getDoseNumerator(), 
					Session.currentEditableScheme.getDoseDenominator(),
					Session.currentEditableScheme.getDosageValue(), 
					Session.currentEditableScheme.getDosageUnit());
			// If the scheme's dose renders the same text as a listed option, that option is reused
			// and not added. Either way, the lookup that follows finds an index to mark as
			// checked.
			if (dictionary.containsDescription(newItem.getDescription()) == -1)
				dictionary.add(newItem);
			
			//проставляем флаг для текущего назначения
			dictionary.get(dictionary.containsDescription(newItem.getDescription())).checked = true;
			//сортируем
			dictionary.sort();
			//уведомляем, что данные изменились (возможно, что это лишнее)
			notifyDataSetChanged();
		}	
		
		@Override
		public int getCount() { return dictionary.size(); }
		@Override
		public DoseCountItem getItem(int position) { return dictionary.get(position);  }
		/**
		 * Same lookup as getItem, typed for use inside this adapter.
		 */
		public DoseCountItem getDoseCountItem(int position) { return dictionary.get(position); }
		@Override
		public long getItemId(int position) { return position; }

		void clearCheck() {
			//снимаем все отметки
			for (DoseCountItem item : dictionary) { 
				item.checked = false;
			}
		}
		
		/**
		 * Returns the first checked item, or null if no item is checked.
		 */
		public DoseCountItem getSelected() {
			for (DoseCountItem item : dictionary) { 
				if (item.checked) {
					return item;
				}
			}
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled, so the background and the click listener are set again on every
			// bind, not only when a row is inflated.
			if (view == null) {
				view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);
			}

			final DoseCountItem item = getDoseCountItem(position);
			
			TextView name = (TextView) view.findViewById(R.id.textViewSchemeItemDescription);

			if (item.checked) 
				view.setBackgroundResource(R.color.color_item_selected);
			else 
				view.setBackgroundResource(R.color.color_calendar_text);

			// The listener captures this position's item. Both markers open the custom dose
			// dialog, dose 0 with WHOLE_MARKER opens the count dialog, and any other item is
			// committed at once.
			view.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					//если text = "other..."
					if ((item.dose == DoseCountItem.DOSE_MARKER) && (item.whole == DoseCountItem.WHOLE_MARKER)) {
							//Окошко с выбором пользовательской дозы
							DialogCustomDose dlg = new DialogCustomDose();
							Bundle args = new Bundle();
							args.putString("markerImage", Session.currentEditableScheme.markerImage);
							dlg.setArguments(args);
							dlg.setOnEditDialogListener(adapterDoseCount);
							dlg.show(getFragmentManager(), "DialogCustomDose");
					}
					else 
					//Если условия выполняются, то запускаем окошко с описанием настроечным
					if ((item.dose == 0) && (item.whole == DoseCountItem.WHOLE_MARKER)) {
							//Окошко с выбором количества текущей дозы
							DialogDoseCount dlg = new DialogDoseCount();
							//Параметры дозы
							Bundle args = new Bundle();
							// For the manual item, whole reaches the dialog as WHOLE_MARKER, not
							// as 0.
							args.putInt("whole", item.whole);
							args.putInt("numerator", item.numerator);
							args.putInt("denominator", item.denominator);
							args.putString("markerImage", Session.currentEditableScheme.markerImage);
							dlg.setArguments(args);
							//Назначаем обработчик событий
							dlg.setOnEditDialogListener(adapterDoseCount);
							dlg.show(getFragmentManager(), "DialogDoseCount");
					}
					else {
						commitData(item); 
					}
				}
			});
			
			//заполняем View
			name.setText(getDoseCountItem(position).getDescription()); 

			return view;
		}

		/**
		 * Dialog results arrive keyed by the tag each dialog was shown with; a null result commits
		 * nothing.
		 */
		@Override
		public void updateResult(String tag, Object result) {
			if (tag.equals("DialogDoseCount")) {
				if (result != null) {
					// A count result is rebuilt with dose 0, so the constructor keeps whole as
					// given and getDoseWhole passes it on unchanged unless it equals WHOLE_MARKER.
					DoseCountItem newItem = new DoseCountItem(((IDoseEvent)result).getDoseWhole(), 
							((IDoseEvent)result).getDoseNumerator(), 
							((IDoseEvent)result).getDoseDenominator(),
							0f, 
							"");
					// Commits straight to the wizard screen; the checked row in this list is left
					// as it was.
					commitData(newItem);
				}
			}
			if (tag.equals("DialogCustomDose")) {
				if (result != null) {
					// The custom dose is rebuilt with whole 0. Because its dose is nonzero, the
					// constructor stores WHOLE_MARKER, which getDoseWhole then reports as 0.
					DoseCountItem newItem = new DoseCountItem(0,
							0, 
							((IDoseEvent)result).getDoseDenominator(),
							((IDoseEvent)result).getDosageValue(), 
							((IDoseEvent)result).getDosageUnit());
					commitData(newItem);
				}
			}
		}
	}

}
