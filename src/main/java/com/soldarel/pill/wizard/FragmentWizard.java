/*
 * Edits one medication schedule, held in the shared Session.currentEditableScheme, and shows its
 * settings as swipe panels that each open a sub-screen. The scheme comes either from
 * PrepareToCreateNewSchemeItem, which builds defaults, or from PrepareToEditSchemeItem, which
 * makes a parcel copy of a stored scheme; both end by taking a field hash that dlgQuit later
 * compares to detect edits. When the fragment is shown, onHiddenChanged recalculates the scheme
 * and the update*Content methods refresh each panel; called with recalc true, the same methods
 * copy a sub-screen's choices into the scheme. saveScheme inserts or updates the scheme, and when
 * the start date moved it marks doses between the start and now as accepted. A tooltip walk,
 * driven by Session.toolTipName and toolTipIndex, opens the panels one after another for new
 * schemes.
 */
package com.soldarel.pill.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.ModelServiceActionListener;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.CleverEditAction;
import com.soldarel.pill.controls.CleverEditActionListener;
import com.soldarel.pill.controls.CleverEditText;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.ExpandableHeightGridView;
import com.soldarel.pill.controls.SwipePanel;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.dialogs.DialogDateTime;
import com.soldarel.pill.dialogs.DialogDateTimeEndless;
import com.soldarel.pill.dialogs.DialogInfo;
import com.soldarel.pill.dialogs.DialogQuestion;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.DayLightTime;
import com.soldarel.pill.model.DependencyType;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IDailyEvents;
import com.soldarel.pill.model.IDependency;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.model.IDuration;
import com.soldarel.pill.model.IRecurrence;
import com.soldarel.pill.model.IRepeat;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.RecurrenceType;
import com.soldarel.pill.model.RepeatType;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.model.WeekTimesSettings;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.notifications.CommonAlarmServiceHelper;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentWizard extends WinManagerFragment implements View.OnClickListener,
		ModelServiceActionListener {
	static int titleHash = 0;
	/**
	 * Hash of the scheme taken when preparation finished; dlgQuit asks about saving only when the
	 * current hash differs. It is static because the static PrepareToCreateNewSchemeItem sets it
	 * too.
	 */
	private static int totalHash = 0;
	/**
	 * When true before PrepareToEditSchemeItem runs, the stored scheme becomes a new unsaved copy
	 * starting now; onHiddenChanged sets it back to false when the fragment is hidden.
	 */
	public static boolean isRestart = false;
	/**
	 * Step of the tooltip walk: 0 is none, 1 to 7 name the panel whose slider is open, and 8 is
	 * past the end. showToolTip only moves it forward, except for the name step, which resets it
	 * to 0.
	 */
	static int toolTipIndex = 0;

	private ContentLayout fragment_wizard;
	private CleverEditText schemeName;
	private TextView textDescriptionInfo;
	private TextView textDescriptionAccepted;
	private TextView textDescriptionMissed;
	private TextView textDescriptionRest;
	private TextView textDescriptionDose;
	private TextView textDescriptionDoseRest;
	private TextView textViewEventTimeHeader;
	private LinearLayout bottomActionPanel;

	AppSettings aps;
	private ImageView pillImage;
	private SwipePanel panelEventDose;
	private SwipePanel panelDailyEvents;
	private SwipePanel panelRecurrence;
	private SwipePanel panelDependence;
	private SwipePanel panelDuration;
	private SwipePanel panelRepeat;
	private SwipePanel panelStartDate;
	private LinearLayout layoutEventTime;
	private LinearLayout layoutEventTimeHeader;

	private AdapterGetPillList gridViewEventTimesAdapter;

	private StringUtils stringUtils = null;
	private final String LOG_TAG = FragmentWizard.class.getSimpleName();

	ActionPanel bottomPanel = null;
	/**
	 * Number of recent taps on the rest text; each tap schedules its own reset to 0 two seconds
	 * later.
	 */
	private int restValueTapCount = 0;
	/**
	 * Set by updateStartDateContent when a different start date is applied; saveScheme uses it to
	 * choose between plain saving and back-filling accepted doses.
	 */
	private boolean theStartDateWasChanged = false;
	// the course whose start was changed: the flag holds for it alone
	private SchemeItem startChangedScheme = null;
	/**
	 * Copy of the stored scheme taken before a restart rewrites it; saveScheme puts it into
	 * deleted mode once the new copy is stored.
	 */
	SchemeItem reactivatedScheme = null; 

	private int mIndex;
	private String mText;
	private final Handler mHandler = new Handler();
	// Types mText into the name hint one character at a time
	private final Runnable characterAdder = new Runnable() {
		@Override
		public void run() {
			schemeName.setHint((String) mText.subSequence(0, mIndex++));
			if (mIndex <= mText.length()) {
				mHandler.postDelayed(FragmentWizard.this.characterAdder, 30);
			}
		}
	};

	/**
	 * Builds a default scheme in Session.currentEditableScheme and restarts the tooltip walk. It
	 * also refreshes the static daylight and rounding settings on SchemeItem that schedule
	 * calculation reads.
	 */
	public static void PrepareToCreateNewSchemeItem(GregorianCalendar initDate) {
		toolTipIndex = 0;
		Session.toolTipName = "";

		int schemeID = 0;
		String name = "";
		String description = "Описание";
		SchemeState schemeState = SchemeState.Active;
		String markerColor = "red";
		String markerImage = "tablet";
		GregorianCalendar starttime;
		GregorianCalendar calendar;
		AppSettings aps = new AppSettings(MainActivity.winManager
				.getActivityContext());
		// The up and sleep times from settings become minutes after midnight. For example, 07:30
		// gives 7 * 60 + 30 = 450. The values are static on SchemeItem, so they apply to every
		// scheme, not just this one.
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(aps.getUpTime());
		SchemeItem.DayLightStartInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		calendar.setTimeInMillis(aps.getSleepTime());
		SchemeItem.DayLightEndInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		SchemeItem.RoundTimeEventsInMinutes = aps.getTimeInterval();

		GregorianCalendar now = new GregorianCalendar();
		// The start is the later of initDate and now, passed through roundTimeOnlyPlus with the
		// interval from settings, so a past initDate never yields a past start.
		if (initDate.before(now)) {
			starttime = (GregorianCalendar) CommonSchemeItemHelper
					.roundTimeOnlyPlus(now,
							SchemeItem.RoundTimeEventsInMinutes);
		} else {
			starttime = (GregorianCalendar) CommonSchemeItemHelper
					.roundTimeOnlyPlus(initDate,
							SchemeItem.RoundTimeEventsInMinutes);
		}

		// Defaults are a 10-day period, every day of the week, 3 daily events spaced by daylight,
		// no food dependency and no repeat.
		DurationType durationType = DurationType.Period;
		long durationEndDate = System.currentTimeMillis();
		Period durationDimension = Period.Day;
		int durationCount = 10;
		RecurrenceType recurrenceType = RecurrenceType.Everyday;
		// The EnumSet is cloned so that edits to this scheme's week days cannot change the shared
		// THE_WHOLE_WEEK constant.
		EnumSet<WeekDays> recurrenceWeekDays = WeekDays.THE_WHOLE_WEEK.clone();
		Period recurrenceDimension = Period.Month;
		int recurrenceInterval = 1;
		int hourlyEventsPeriod = 3;
		int dailyEventsCount = 3;
		DayLightTime typeOfdaytime = DayLightTime.DayLight;
		DependencyType dependencyType = DependencyType.Independent;

		schemeID = 0;
		boolean foodReminder = false;
		long foodReminderDelta = 0;
		RepeatType repeatType = RepeatType.Never;
		Period repeatDimension = Period.Day;
		int repeatDimensionInterval = 10;
		int repeatCount = 4;
		long repeatDate = System.currentTimeMillis();

		// Id 0 marks the scheme as not yet stored; saveScheme, showToolTip and onHiddenChanged all
		// branch on id == 0.
		Session.currentEditableScheme = new SchemeItem(0, name, markerColor,
				markerImage, description, schemeState,
				starttime.getTimeInMillis(), durationType, durationDimension,
				durationEndDate, durationCount, recurrenceType,
				recurrenceWeekDays, recurrenceDimension, recurrenceInterval,
				hourlyEventsPeriod, dailyEventsCount, typeOfdaytime,
				dependencyType, schemeID, foodReminder, foodReminderDelta,
				repeatType, repeatDimension, repeatDimensionInterval,
				repeatCount, repeatDate, null, null, null, null, null, 1, 0, 1, 0.0f, "");

		// Hashing right after creation means that leaving an untouched new scheme asks no save
		// question.
		totalHash = getSchemeHash(Session.currentEditableScheme);
	}

	public void PrepareToEditSchemeItem(long schemeID) {
		// The wizard edits a copy, so the stored scheme stays as it is until the edit is saved.
		Parcel copy = Parcel.obtain();
		// The stored scheme is written into the parcel, the read position is rewound to 0 so that
		// createFromParcel reads from the start, and the parcel is then returned to the pool with
		// recycle.
		Session.adxCache.getSchemeById(schemeID).writeToParcel(copy, 0);
		copy.setDataPosition(0);
		Session.currentEditableScheme = SchemeItem.CREATOR.createFromParcel(copy);
		copy.recycle();
		// The copy's modified date is set to now; a restart below clears it again.
		Session.currentEditableScheme.setModifiedDate(new GregorianCalendar());

		// The same daylight and rounding refresh as for a new scheme, so that calculate uses the
		// current settings.
		AppSettings aps = new AppSettings(MainActivity.winManager
				.getActivityContext());
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(aps.getUpTime());
		SchemeItem.DayLightStartInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		calendar.setTimeInMillis(aps.getSleepTime());
		SchemeItem.DayLightEndInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		SchemeItem.RoundTimeEventsInMinutes = aps.getTimeInterval();

		// A restart keeps a clone of the original, then turns the copy into a new scheme: start
		// one minute from now, id 0 so that saveScheme inserts it, history fields cleared and
		// state Active.
		if (isRestart) {
			try {
				reactivatedScheme = (SchemeItem)Session.currentEditableScheme.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			GregorianCalendar currentDate = new GregorianCalendar();
			currentDate.add(Calendar.MINUTE, 1);
			CommonSchemeItemHelper.roundTimeOnlyPlus(currentDate,
					SchemeItem.RoundTimeEventsInMinutes);
			Session.currentEditableScheme.setStartdate(currentDate.getTimeInMillis());

			Session.currentEditableScheme.id = 0;
			Session.currentEditableScheme.setModifiedDate(null);
			Session.currentEditableScheme.setLastPillEvent(null);
			Session.currentEditableScheme.setCurrentActivityBegin(0);
			Session.currentEditableScheme.setEndOfCourse(null);
			Session.currentEditableScheme.state = SchemeState.Active;
		}
		// The hash is taken after any restart rewrite, so a restarted scheme left without further
		// edits counts as unchanged in dlgQuit.
		totalHash = getSchemeHash(Session.currentEditableScheme);
	}

	/**
	 * Redraws the pill image. With recalc true it also resets the dose fields according to which
	 * resource name the markerImage starts with. Each check is a separate if, so if a name matched
	 * several prefixes, the last matching block would win.
	 */
	public void updateImagePill(boolean recalc) {
		createImagePill();

		String res = Session.currentEditableScheme.markerImage;
		// Tablets, pills, drops, injections and sprays all get one whole dose with no fraction
		// (numerator 0 over denominator 1) and no dosage value or unit.
		if (res != "" && recalc == true) {
			if (res.startsWith(getResources().getString(
					R.string.pills_tablet))) {
				Session.currentEditableScheme.setDoseWhole(1);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
			if (res.startsWith(getResources().getString(
					R.string.pills_pill))) {
				Session.currentEditableScheme.setDoseWhole(1);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
			if (res.startsWith(getResources().getString(
					R.string.pills_drops))) {
				Session.currentEditableScheme.setDoseWhole(1);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
			if (res.startsWith(getResources().getString(
					R.string.pills_injection))) {
				Session.currentEditableScheme.setDoseWhole(1);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
			// A mixture measures its dose by value instead: 1.0 of the unit at index 4 of
			// sb_array_dose_units. The whole count is left unchanged.
			if (res.startsWith(getResources().getString(
					R.string.pills_mixture))) {
				Session.currentEditableScheme.setDosageValue(1.0f);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDosageUnit(getResources()
						.getStringArray(R.array.sb_array_dose_units)[4]);
			}
			if (res.startsWith(getResources().getString(
					R.string.pills_spray))) {
				Session.currentEditableScheme.setDoseWhole(1);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(1);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
			// Procedures and tubes zero every dose field, including the denominator.
			if (res.startsWith(getResources().getString(
					R.string.pills_procedures))
					|| res.startsWith(getResources().getString(R.string.pills_tube))) {
				Session.currentEditableScheme.setDoseWhole(0);
				Session.currentEditableScheme.setDoseNumerator(0);
				Session.currentEditableScheme.setDoseDenominator(0);
				Session.currentEditableScheme.setDosageValue(0.0f);
				Session.currentEditableScheme.setDosageUnit("");
			}
		}
	}

	/**
	 * Copies the name into the scheme, when there is one, and into the field. Quit, save, stop and
	 * e-mail all call it first, so that typed text reaches the scheme before it is hashed or
	 * stored.
	 */
	void updateSchemeName(String name) {
		if (Session.currentEditableScheme != null) {
			Session.currentEditableScheme.title = name;  
		}
		schemeName.setText(name);
	}

	/**
	 * With recalc true, copies the daily count, hourly period and daytime type from the sub-screen
	 * into the scheme. It drops the custom event times and then recalculates. Either way, it
	 * refreshes the panel text and the times grid.
	 */
	public void updateDailyEventsContent(IDailyEvents item, boolean recalc) {
		if (Session.currentEditableScheme != null && recalc) {
			Session.currentEditableScheme.weekTimesSettings = null;
			Session.currentEditableScheme.setDailyEventsCount(item
					.getDailyEventsCount());
			Session.currentEditableScheme.setHourlyEventsPeriod(item
					.getHourlyEventsPeriod());
			Session.currentEditableScheme.setTypeOfdayTime(item
					.getTypeOfdayTime());
			Session.currentEditableScheme.calculate();
		}

		panelDailyEvents.setMainText(stringUtils
				.stringDailyEventsBuilder(item));

		String text = MainActivity.winManager.getActivityContext().getString(
				R.string.ui_wizard_schedule_title);
		// Hourly schedules have no fixed times of day, so the times grid and its header are
		// hidden, and recurrence is forced to Everyday with only its panel redrawn (recalc false).
		if (item.getTypeOfdayTime() == DayLightTime.Hourly) {
			layoutEventTime.setVisibility(View.GONE);
			layoutEventTimeHeader.setVisibility(View.GONE);
			Session.currentEditableScheme.setRecurrenceType(RecurrenceType.Everyday);
			updateRecurrenceContent(Session.currentEditableScheme, false);
		} else {
			layoutEventTime.setVisibility(View.VISIBLE);
			layoutEventTimeHeader.setVisibility(View.VISIBLE);
		}

		textViewEventTimeHeader.setText(text);

		// The grid adapter takes its count from dailyEventsCount, so it has to be told after the
		// count may have changed.
		gridViewEventTimesAdapter.notifyDataSetChanged();

	}

	/**
	 * Unlike the other update methods, this one copies the dose fields without a recalc flag. When
	 * onHiddenChanged passes the scheme itself, the scheme is copied onto itself and nothing
	 * changes.
	 */
	public void updateDoseCountContent(IDoseEvent item) {
		if (Session.currentEditableScheme != null) {
			Session.currentEditableScheme.setDoseWhole(item.getDoseWhole());
			Session.currentEditableScheme.setDoseNumerator(item
					.getDoseNumerator());
			Session.currentEditableScheme.setDoseDenominator(item
					.getDoseDenominator());
			Session.currentEditableScheme.setDosageValue(item.getDosageValue());
			Session.currentEditableScheme.setDosageUnit(item.getDosageUnit());
		}
		panelEventDose
				.setMainText(stringUtils.stringDoseContentBuilder(item,
						Session.currentEditableScheme.markerImage, true));
	}

	/**
	 * With recalc true, copies recurrence settings into the scheme and recalculates. The
	 * ByWeekDays text goes to the panel's week-days line, and every other type goes to its main
	 * text.
	 */
	public void updateRecurrenceContent(IRecurrence item, boolean recalc) {
		if (Session.currentEditableScheme != null && recalc) {
			Session.currentEditableScheme.setRecurrenceDimension(item
					.getRecurrenceDimension());
			Session.currentEditableScheme.setRecurrenceInterval(item
					.getRecurrenceInterval());
			Session.currentEditableScheme.setRecurrenceType(item
					.getRecurrenceType());
			Session.currentEditableScheme.setRecurrenceWeekDays(item
					.getRecurrenceWeekDays());
			Session.currentEditableScheme.calculate();
		}
		if (item.getRecurrenceType() == RecurrenceType.ByWeekDays) {
			panelRecurrence.setWeekDaysText(stringUtils
					.stringRecurrenceBuilder(item));
		} else {
			panelRecurrence.setMainText(stringUtils
					.stringRecurrenceBuilder(item));
		}
	}

	/**
	 * With recalc true, copies the food dependency and reminder delta into the scheme and
	 * recalculates, then redraws the panel text.
	 */
	public void updateDependencyContent(IDependency item, boolean recalc) {
		if (Session.currentEditableScheme != null && recalc) {
			Session.currentEditableScheme.setDependencyType(item
					.getDependencyType());
			Session.currentEditableScheme
					.setFoodReminder(item.isFoodReminder());
			Session.currentEditableScheme.setFoodReminderDelta(item
					.getFoodReminderDelta());
			Session.currentEditableScheme.calculate();
		}
		panelDependence.setMainText(stringUtils
				.stringDependencyBuilder(item));
	}

	/**
	 * With recalc true, copies duration settings into the scheme and recalculates. The panel text
	 * is built for the scheme's marker image with the RodPad form.
	 */
	public void updateDurationContent(IDuration item, boolean recalc) {
		if (Session.currentEditableScheme != null && recalc) {
			// An endless course gets its repeat type set to Never before the duration is copied,
			// so an endless scheme never carries a repeat.
			if (item.getDurationType() == DurationType.Always) {
				Session.currentEditableScheme.setRepeatType(RepeatType.Never);
			}
			Session.currentEditableScheme.setDurationType(item
					.getDurationType());
			Session.currentEditableScheme.setDurationDimension(item
					.getDurationDimension());
			Session.currentEditableScheme.setDurationCount(item
					.getDurationCount());
			Session.currentEditableScheme.setDurationEndDate(item
					.getDurationEndDate());
			Session.currentEditableScheme.calculate();
		}
		panelDuration.setMainText(stringUtils.stringDurationBuilder(item,
				Session.currentEditableScheme.markerImage,
				StringUtils.Padej.RodPad));
	}

	/**
	 * With recalc true, copies all repeat settings, including the repeat date, into the scheme and
	 * recalculates, then redraws the panel.
	 */
	public void updateRepeatContent(IRepeat item, boolean recalc) {
		if (Session.currentEditableScheme != null && recalc) {
			Session.currentEditableScheme.setRepeatType(item.getRepeatType());
			Session.currentEditableScheme.setRepeatDimension(item
					.getRepeatDimension());
			Session.currentEditableScheme.setRepeatDimensionInterval(item
					.getRepeatDimensionInterval());
			Session.currentEditableScheme.setRepeatCount(item.getRepeatCount());
			Session.currentEditableScheme.setRepeatDate(item.getRepeatDate());
			Session.currentEditableScheme.calculate();
		}
		panelRepeat.setMainText(stringUtils
				.stringRepeatBuilder(item));
	}

	/**
	 * Refreshes the statistics block. Row visibility is set here on the UI thread; the description
	 * texts are built by an AsyncTask and filled in when it finishes.
	 */
	void updateDescriptionContent(SchemeItem item) {

		// Completed and endless schemes hide the rest and dose rows. Otherwise the dose-rest row
		// shows only when dosageValue is 0, meaning the dose is counted in units rather than
		// measured.
		if (Session.currentEditableScheme.state == SchemeState.Completed 
				|| Session.currentEditableScheme.getDurationType() == DurationType.Always) {
			fragment_wizard.findViewById(R.id.tableRowSchemeItemRest).setVisibility(View.GONE);
			fragment_wizard.findViewById(R.id.tableRowSchemeItemDose).setVisibility(View.GONE);
			fragment_wizard.findViewById(R.id.tableRowSchemeItemDoseRest).setVisibility(View.GONE);
		} else {
			fragment_wizard.findViewById(R.id.tableRowSchemeItemRest).setVisibility(View.VISIBLE);
			fragment_wizard.findViewById(R.id.tableRowSchemeItemDose).setVisibility(View.VISIBLE);
			if (item.getDosageValue() == 0) {
				fragment_wizard.findViewById(R.id.tableRowSchemeItemDoseRest).setVisibility(View.VISIBLE);
			} else {
				fragment_wizard.findViewById(R.id.tableRowSchemeItemDoseRest).setVisibility(View.GONE);
			}
		}		
		
		// A fresh task is made on each call, because an AsyncTask instance can be executed only
		// once.
		UpdateDescriptionContentAsync task = new UpdateDescriptionContentAsync();
		task.execute(item);


		String value = stringUtils.stringDoseContentBuilder(item,
				Session.currentEditableScheme.markerImage, true);
		// In English only, " each" is appended to the dose text, unless the text is the empty-dose
		// string.
		if (Locale.getDefault().getLanguage()
				.equals(Locale.ENGLISH.getLanguage())) {
			if (!value.equals(getString(R.string.empty_dose))) {
				value += " each";
			}
		}
		textDescriptionDose.setText(value);
	}

	/**
	 * Inflates the layout, finds the views and wires the click listeners and tooltip texts.
	 * Filling them with data waits for initFragment, which needs the data service.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragment_wizard = (ContentLayout) inflater.inflate(
				R.layout.fragment_wizard, null);

		stringUtils = new StringUtils(getActivity());

		schemeName = (CleverEditText) fragment_wizard
				.findViewById(R.id.editTextName);
		aps = new AppSettings(getActivity().getApplicationContext());

		textDescriptionInfo = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemInfoValue);

		textDescriptionAccepted = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemAcceptedValue);

		textDescriptionMissed = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemMissedValue);
		
		textDescriptionRest = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemRestValue);
		
		textDescriptionDose = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemDoseValue);
		
		textDescriptionDoseRest = (TextView) fragment_wizard
				.findViewById(R.id.textViewSchemeItemDoseRestValue);

		bottomActionPanel = (LinearLayout) fragment_wizard
				.findViewById(R.id.bottomActionPanel);

		pillImage = (ImageView) fragment_wizard
				.findViewById(R.id.imageViewPill);
		
		textViewEventTimeHeader = (TextView) fragment_wizard
				.findViewById(R.id.textViewEventTimeHeader);
		
		pillImage.setOnClickListener(this);

		layoutEventTime = (LinearLayout) fragment_wizard
				.findViewById(R.id.layoutEventTime);
		layoutEventTimeHeader = (LinearLayout) fragment_wizard
				.findViewById(R.id.layoutEventTimeHeader);

		((ImageView) fragment_wizard.findViewById(R.id.imageView2)).getDrawable().setAlpha(152);
		// The rest value is clickable only to feed the tap counter in onClick.
		textDescriptionRest.setOnClickListener(this);
		


		panelEventDose = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelEventDose);
		panelEventDose.setOnClickListener(this);
		panelEventDose.setToolTipText(getString(R.string.tool_tip_dose));

		panelDailyEvents = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelDailyEvents);
		panelDailyEvents.setOnClickListener(this);
		panelDailyEvents.setToolTipText(getString(R.string.tool_tip_day_events));

		panelRecurrence = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelRecurrence);
		panelRecurrence.setOnClickListener(this);
		panelRecurrence.setToolTipText(getString(R.string.tool_tip_recurrence));

		panelDependence = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelDependence);
		panelDependence.setOnClickListener(this);
		panelDependence.setToolTipText(getString(R.string.tool_tip_food_dep));

		panelDuration = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelDuration);
		panelDuration.setOnClickListener(this);
		panelDuration.setToolTipText(getString(R.string.tool_tip_duration));

		panelRepeat = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelRepeat);
		panelRepeat.setOnClickListener(this);
		panelRepeat.setToolTipText(getString(R.string.tool_tip_repeat));
		

		panelStartDate = (SwipePanel) fragment_wizard
				.findViewById(R.id.panelStartDate);
		panelStartDate.setOnClickListener(this);
		panelStartDate.setToolTipText(getString(R.string.tool_tip_start));
				
		return fragment_wizard;
	}

	/**
	 * Scheme notifications are suppressed while the wizard is on screen; onStop lifts the block.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Session.needNotification = false;
		Session.notificationsBlocked = true;
	}

	/**
	 * If the data service is not connected yet, the fragment registers for the callback and
	 * onServiceConnected runs initFragment later. Otherwise initFragment runs now.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Session.DataAccessor == null) {
			MainActivity.addModelServiceActionListener(this);
		} else {
			initFragment();
		}
	}
	
	/**
	 * Fills the name suggestions from the data service, builds the event-times grid, redraws every
	 * panel through onHiddenChanged(false) and rebuilds the bottom action panel. If loading names
	 * throws RemoteException, the field simply has no suggestions.
	 */
	void initFragment() {
		showToolTip();
			
		try {
			String[] data = Session.DataAccessor.loadPillNames();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					MainActivity.winManager.getActivityContext(),
					android.R.layout.simple_dropdown_item_1line, data);
			schemeName.setAdapter(adapter);

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Any action from the name field moves the tooltip walk on to the dose step.
		schemeName.setOnCleverEditActionListener(new CleverEditActionListener() {

			@Override
			public void onCleverEditAction(CleverEditAction action) {
				Session.toolTipName = "FragmentWizardDose";
				showToolTip();							
			}
		});

		ExpandableHeightGridView gridViewEventTimes = (ExpandableHeightGridView) fragment_wizard
				.findViewById(R.id.gridViewEventTimes);
		// A new adapter is made on each init, and its constructor refills the times; if no scheme
		// exists yet, a default one is built first.
		gridViewEventTimesAdapter = new AdapterGetPillList(getActivity()
				.getApplicationContext());
		gridViewEventTimes.setAdapter(gridViewEventTimesAdapter);
		gridViewEventTimes.setExpanded(true);
		onHiddenChanged(false);

		// The previous panel, if any, is hidden and a new one is added to bottomActionPanel.
		bottomPanel = openContextPanel(bottomActionPanel, bottomPanel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as theStartDateWasChanged and reactivatedScheme
		// across configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Pulls the typed name into the scheme, drops focus, hides the keyboard and lets notifications
	 * through again.
	 */
	@Override
	public void onStop() {
		super.onDetach();
		updateSchemeName(schemeName.getText());
		schemeName.clearFocus();
		hideSoftwareKeyboard();

		Session.notificationsBlocked = false;
	}

	/**
	 * Advances the tooltip walk to the step named by Session.toolTipName, closes the panel for the
	 * old step and opens the one for the new step. For example, with old index 2 and the name
	 * FragmentWizardRecurrence, the index becomes 3, the daily-events panel closes and the
	 * recurrence panel opens.
	 */
	public void showToolTip() {

		String pageName = Session.toolTipName;
		
		int oldIndex = toolTipIndex;
		// The name step turns editing on only for a new scheme whose name is still empty. It is
		// then treated as an empty page name, which resets the walk to 0.
		if (Session.toolTipName == "schemeName") {
			if ((Session.currentEditableScheme.id == 0) &&
			    (schemeName.getText().length() == 0)){
				schemeName.turnOnEdit();
			} else {
				schemeName.turnOffEdit();				
			}
			pageName = "";
		} 

		// The walk runs only for unsaved schemes (id 0) and while the stored wizardTipsShowed
		// count is at most 10.
		if (aps != null && Session.currentEditableScheme != null && aps.loadIntSetting("wizardTipsShowed", 0) <= 10 && Session.currentEditableScheme.id == 0) 
		{
			if (pageName == "") {
				toolTipIndex = 0;
			} else if (pageName.equals("FragmentWizardDose")) {
				if (toolTipIndex < 1) {
					toolTipIndex = 1;
				}
			} else if (pageName.equals("FragmentWizardDailyEvents")) {
				if (toolTipIndex < 2) {
					toolTipIndex = 2;
				}
			} else if (pageName.equals("FragmentWizardRecurrence")) {
				if (toolTipIndex < 3) {
					toolTipIndex = 3;
				}
			} else if (pageName.equals("FragmentWizardDependency")) {
				if (toolTipIndex < 4) {
					toolTipIndex = 4;
				}
			} else if (pageName.equals("FragmentWizardDuration")) {
				if (toolTipIndex < 5) {
					toolTipIndex = 5;
				}
			} else if (pageName.equals("FragmentWizardRepeat")) {
				if (toolTipIndex < 6) {
					toolTipIndex = 6;
				}
			} else if (pageName == "StartDate") {
				if (toolTipIndex < 7) {
					toolTipIndex = 7;
				}
			} else {
				toolTipIndex = 8;
			}
			
			// The old step's panel is closed before the new one opens. If the index did not
			// change, the same panel is told to close and then opened again.
			if (oldIndex == 1){
				panelEventDose.needToClose();
			}
			if (oldIndex == 2){
				panelDailyEvents.needToClose();
			}
			if (oldIndex == 3){
				panelRecurrence.needToClose();
			}
			if (oldIndex == 4){
				panelDependence.needToClose();
			}
			if (oldIndex == 5){
				panelDuration.needToClose();
			}
			if (oldIndex == 6){
				panelRepeat.needToClose();
			}
			// The start-date panel is closed with closeSlider, not needToClose like the others.
			if (oldIndex == 7){
				panelStartDate.closeSlider();							
			}

			if (toolTipIndex == 1) {
				panelEventDose.openSlider();
			} else if (toolTipIndex == 2) {
				panelDailyEvents.openSlider();
			} else if (toolTipIndex == 3) {
				panelRecurrence.openSlider();
			} else if (toolTipIndex == 4) {
				panelDependence.openSlider();
			} else if (toolTipIndex == 5) {
				panelDuration.openSlider();
			} else if (toolTipIndex == 6) {
				panelRepeat.openSlider();
			} else if (toolTipIndex == 7) {
				panelStartDate.openSlider();
			}
		}
	}

	/**
	 * The bitmap comes from the window manager's memory cache, keyed by the scheme's image
	 * resource.
	 */
	private void createImagePill() {
		pillImage.setImageBitmap(MainActivity.winManager
				.getBitmapFromMemCache(Session.currentEditableScheme
						.getImageResource()));
	}

	@Override
	public void onClick(View v) {
		// Each panel opens its sub-screen and sets toolTipName to the step after it, which
		// showToolTip reads the next time it runs.
		switch (v.getId()) {
		case R.id.imageViewPill:
			MainActivity.winManager.showScreen("FragmentColorImage");
			break;

		case R.id.panelEventDose:
			MainActivity.winManager.showScreen("FragmentWizardDose");
			Session.toolTipName = "FragmentWizardDailyEvents";
			break;

		case R.id.panelDailyEvents:
			MainActivity.winManager.showScreen("FragmentWizardDailyEvents");
			Session.toolTipName = "FragmentWizardRecurrence";
			break;

		case R.id.panelRecurrence:
			MainActivity.winManager.showScreen("FragmentWizardRecurrence");
			Session.toolTipName = "FragmentWizardDependency";
			break;

		case R.id.panelDependence:
			MainActivity.winManager.showScreen("FragmentWizardDependency");
			Session.toolTipName = "FragmentWizardDuration";
			break;

		case R.id.panelDuration:
			MainActivity.winManager.showScreen("FragmentWizardDuration");
			Session.toolTipName = "FragmentWizardRepeat";
			break;

		case R.id.panelRepeat:
			MainActivity.winManager.showScreen("FragmentWizardRepeat");
			Session.toolTipName = "StartDate";
			break;

		// The start date is edited in a dialog rather than a sub-screen. Its result is rounded and
		// applied, then showToolTip runs with "Finish", which moves the walk to 8 and closes the
		// start panel.
		case R.id.panelStartDate:
			Session.toolTipName = "Finish";
			hideSoftwareKeyboard();

			DialogDateTimeEndless dlg = new DialogDateTimeEndless(
					Session.currentEditableScheme.getStartdate());

			dlg.show(getFragmentManager(), "DialogDataTime");
			dlg.setOnEditDialogListener(new OnEditDialogListener() {
				@Override
				public void updateResult(String tag, Object result) {
					updateStartDate((GregorianCalendar) result);
					showToolTip();
				}
			});
			break;

		// Each tap raises the count and schedules a reset to 0 after 2000 ms.
		case R.id.textViewSchemeItemRestValue:				
			if (restValueTapCount == 3){
				
			}
			restValueTapCount++;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					restValueTapCount = 0;
				}
			}, 2000);
			break;

		}
	}

	/**
	 * Works on a clone, so the dialog's calendar is not changed, and rounds it with the scheme
	 * rounding interval before applying it.
	 */
	private void updateStartDate(GregorianCalendar date) {
		GregorianCalendar dateTemp = (GregorianCalendar) date.clone();
		dateTemp = (GregorianCalendar) CommonSchemeItemHelper
				.roundTimeOnlyPlus(dateTemp,
						SchemeItem.RoundTimeEventsInMinutes);
		updateStartDateContent(dateTemp.getTimeInMillis());
	}

	/**
	 * A different date flags the change and records which scheme it belongs to. It deletes the
	 * scheme's stored pill events through the data service, then sets the date and recalculates.
	 * The panel text is always redrawn as the start label, short date, delimiter and short time.
	 */
	void updateStartDateContent(long date) {
		if (Session.currentEditableScheme != null){

			if (Session.currentEditableScheme.getStartdate() != date) {
				theStartDateWasChanged = true;
				startChangedScheme = Session.currentEditableScheme;
				try {
					// The deletion runs at once, before the scheme itself is saved. A
					// RemoteException is only printed, and the new date is still applied.
					Session.DataAccessor.deletePills(Session.currentEditableScheme.id, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				Session.currentEditableScheme.setStartdate(date);
				Session.currentEditableScheme.calculate();
				updateDescriptionContent(Session.currentEditableScheme);
			}
		}
		
		DateFormat dateFormat = DateFormat
				.getDateInstance(DateFormat.SHORT);
		DateFormat timeFormat = DateFormat
				.getTimeInstance(DateFormat.SHORT);

		panelStartDate.setMainText(getString(R.string.simple_date_format_start)
				+ " " + dateFormat.format(date) + " "
				+ getString(R.string.sb_start_date_time_delim) + " "
				+ timeFormat.format(date));
	}

	/**
	 * Hides the keyboard, then maps bar buttons to actions. The left button asks about saving
	 * unsaved changes, and the right button saves. The back button asks as well but also shows the
	 * scheme list at once and returns false.
	 */
	@Override
	public boolean onActionWinManager(WinManagerActions action) {
		super.onActionWinManager(action);
		if (schemeName != null) {
			hideSoftwareKeyboard();
		}
		boolean result = true;
		switch (action) {
		case ActionBarLeftButtonClick:
			dlgQuit();
			result = true;
			break;

		case ActionBarRightButtonClick:
			saveScheme();
			result = true;
			break;
		case DeviceBackButtonPressed:
			dlgQuit();
			MainActivity.winManager.showScreen("FragmentSchemesList");
			result = false;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Pulls the typed name into the scheme and compares its hash with totalHash. If they are
	 * equal, nothing is shown. Otherwise a question dialog offers saving, and only Ok saves.
	 */
	private void dlgQuit() {
		hideSoftwareKeyboard();
		updateSchemeName(schemeName.getText());
		if (getSchemeHash(Session.currentEditableScheme) != totalHash) {
			DialogQuestion dlg = new DialogQuestion(getActivity()
					.getApplicationContext());
			dlg.setTitle(getString(R.string.ui_dialog_title_save));
			dlg.setQuestionText(getString(R.string.ui_dialog_text_save));
			dlg.setBtnOkText(getString(R.string.ui_dialog_save_ok));
			dlg.setBtnCancelText(getString(R.string.ui_dialog_save_cancel));
			dlg.show(getFragmentManager(), "DialogQuestion");
			dlg.setOnEditDialogListener(new OnEditDialogListener() {
				@Override
				public void updateResult(String tag, Object result) {
					DialogQuestion.Results choice = (DialogQuestion.Results) result;
					switch (choice) {
					case Ok:
						saveScheme();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Stores the scheme: a new one (id 0) is inserted, and an existing one has its alarms
	 * cancelled before it is updated. If the start date changed, doses from the new start up to
	 * now are stored as accepted. Finally, it either asks about a finished course or announces the
	 * change.
	 */
	private void saveScheme() {
		updateSchemeName(schemeName.getText());
		PillEventCollection acceptPills = new PillEventCollection();
		// The flag stays set only if the changed scheme is still the one being edited. For
		// example, a start change on scheme A followed by opening scheme B, a new object, clears
		// it.
		theStartDateWasChanged &= startChangedScheme == Session.currentEditableScheme;
				
		if (Session.currentEditableScheme.id == 0) {
			// The argument is the negated start-change flag, so an insert gets true only when the
			// start date was left alone.
			Session.currentEditableScheme.AddInToDB(!theStartDateWasChanged);
		} else {

			CommonAlarmServiceHelper.cancelAlarm(Session.DataAccessor,
					getActivity().getApplicationContext(),
					Session.currentEditableScheme.id);
			Session.currentEditableScheme.UpdateInToDB(true);
		}
		
		// After a restart, the original stored scheme is switched to deleted mode once its copy
		// has been saved.
		if (isRestart && reactivatedScheme != null) {
			reactivatedScheme.turnDeletedMode();
		}

		// With a new start date, the last pill event is cleared and the schedule recalculated. The
		// events between the start and now are then collected to be stored as already taken.
		if (theStartDateWasChanged) {

			Session.currentEditableScheme.setLastPillEvent(null);
			Log.d("SchemeItem", "schemeMap:calc");

			Session.currentEditableScheme.calculate();
			Log.d("SchemeItem",
					"schemeMap:"
							+ Session.currentEditableScheme.getSchemeMap().get(
									0));
			Log.i("SchemeItem",
					"saveScheme:"
							+ Session.currentEditableScheme.id
							+ ", generate:"
							+ new java.text.SimpleDateFormat()
									.format(Session.currentEditableScheme
											.getStartdate()));

			GregorianCalendar inDate = new GregorianCalendar();
			inDate.setTimeInMillis(Session.currentEditableScheme.getStartdate());
			acceptPills.addAll(Session.currentEditableScheme.getPillsByPeriod(
					inDate,
					new GregorianCalendar()));

			Log.i("SchemeItem", "saveScheme:"
					+ Session.currentEditableScheme.id + ", append:"
					+ acceptPills.size());

			// Every collected event is marked Accepted, and the latest newEventDate becomes the
			// last pill event. maxDate starts at the start date, so events at start+8h and
			// start+16h give start+16h.
			if (acceptPills.size() > 0) {
				long maxDate = Session.currentEditableScheme.getStartdate();
				for (int index = acceptPills.size() - 1; index >= 0; index--) {
					acceptPills.get(index).pillStatus = PillStatus.Accepted;
					if (acceptPills.get(index).newEventDate > maxDate) {
						maxDate = acceptPills.get(index).newEventDate;
					}
				}

				try {
					Log.i("SchemeItem", "saveScheme:setLastPillEvent"
							+ ":"
							+ new java.text.SimpleDateFormat()
									.format(maxDate));
					GregorianCalendar lastDate = new GregorianCalendar();
					lastDate.setTimeInMillis(maxDate);
					Session.currentEditableScheme
							.setLastPillEvent(lastDate);
					
					Log.i("SchemeItem", "saveScheme:UpdateLastPillEventDB");
					Session.currentEditableScheme.UpdateLastPillEventDB();

					// добавить события принятии пилюли
					Log.i("SchemeItem", "saveScheme:addPillEvents");
					Session.DataAccessor.addPillEvents(acceptPills, false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}			
		}
		
		Log.i("SchemeItem", "saveScheme:isSchemeIsFinished");
		// The call with false only checks whether the course has ended. Ok repeats it with true;
		// Cancel deletes the scheme through the data service and reopens the wizard screen.
		if (Session.currentEditableScheme.isSchemeIsFinished(false)) {
			DialogQuestion dlg = new DialogQuestion(getActivity().getApplicationContext());
			dlg.setTitle(getString(R.string.ui_dialog_title_attention));
			dlg.setQuestionText(getString(R.string.ui_wizard_scheme_finished));
			dlg.setBtnOkText(getString(R.string.ui_dialog_btn_ok_yes));
			dlg.setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
			dlg.show(getFragmentManager(), "DialogQuestion");
			dlg.setOnEditDialogListener(new OnEditDialogListener() {
				@Override
				public void updateResult(String tag, Object result) {
					DialogQuestion.Results choice = (DialogQuestion.Results) result;
					switch (choice) {
					case Ok:
						Session.currentEditableScheme.isSchemeIsFinished(true);
						break;
					case Cancel:
						try {
							Session.DataAccessor.deleteScheme(Session.currentEditableScheme.id, true);
						} catch (RemoteException e) {
							e.printStackTrace();
						}		
						MainActivity.winManager.showScreen("FragmentWizard");
						break;
					default:
						break;
					}
				}
			});
		}else{
			// If doses were back-filled, an info dialog tells the user. The Added change event is
			// sent only on this branch.
			if (acceptPills.size() > 0) {
				Log.i("SchemeItem", "saveScheme:acceptPills.size()>0");
				DialogInfo dlgInfo = new DialogInfo(getActivity()
						.getApplicationContext());
				dlgInfo.setQuestionText(getString(R.string.ui_mark_pills_as_accepted));
				dlgInfo.setTitle(getString(R.string.ui_dialog_title_attention));
				dlgInfo.setBtnOkText("Ok");
				dlgInfo.show(getFragmentManager(), "DialogInfo");
			}
			Log.i("SchemeItem", "saveScheme:fireEvent");
			CommonDataAccessor.fireEvent(EventChangeType.Added,
					Session.currentEditableScheme);
		}
	}

	/**
	 * On show, recalculates and redraws every panel from the scheme itself with recalc false, so
	 * nothing is copied back. It then sets the header to new, restarted or edited and rebuilds the
	 * bar buttons. On hide, it clears isRestart. With no scheme, nothing happens, not even the
	 * super call.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (Session.currentEditableScheme != null) {
			if (hidden == false) {
				Session.currentEditableScheme.calculate();
				updateImagePill(false);
				updateSchemeName(Session.currentEditableScheme.title);
				updateStartDateContent(Session.currentEditableScheme.getStartdate());
				updateDailyEventsContent(Session.currentEditableScheme, false);
				updateRecurrenceContent(Session.currentEditableScheme, false);
				updateDependencyContent(Session.currentEditableScheme, false);
				updateDurationContent(Session.currentEditableScheme, false);
				updateRepeatContent(Session.currentEditableScheme, false);
				updateDoseCountContent(Session.currentEditableScheme);
				updateDescriptionContent(Session.currentEditableScheme);		
				
				if (Session.currentEditableScheme.id == 0) {
					if (isRestart) {
						MainActivity.winManager.getActionBar().setHeaderText(
								getString(R.string.ui_wizard_restart_scheme));
					} else {
						MainActivity.winManager.getActionBar().setHeaderText(
								getString(R.string.ui_wizard_new_scheme));
					}
				}else{
					MainActivity.winManager.getActionBar().setHeaderText(
							getString(R.string.ui_wizard_edit_scheme));
				}
				MainActivity.winManager.getActionBar().forceCreateButtons();
				
			} else {

				isRestart = false;
			}
			super.onHiddenChanged(hidden);
		}
	}

	/**
	 * Joins the fields into a "name:value|" string and returns its hashCode, so only the listed
	 * fields count as changes; description and modified date, for example, do not. Event times are
	 * included only when weekTimesSettings is not null.
	 */
	static int getSchemeHash(SchemeItem sItem) {
		StringBuilder dest = new StringBuilder();
		dest.append("id:").append(sItem.id).append("|");
		dest.append("title:").append(sItem.title).append("|");
		dest.append("markerColor:").append(sItem.markerColor).append("|");
		dest.append("markerImage:").append(sItem.markerImage).append("|");
		dest.append("state:").append(sItem.state.getId()).append("|");
		dest.append("schemestartdate:").append(sItem.getStartdate())
				.append("|");
		dest.append("durationType:").append(sItem.getDurationType().getId())
				.append("|");
		dest.append("durationDimension:")
				.append(sItem.getDurationDimension().getId()).append("|");
		dest.append("durationEndDate:").append(sItem.getDurationEndDate())
				.append("|");
		dest.append("durationCount:").append(sItem.getDurationCount())
				.append("|");
		dest.append("recurrenceType:")
				.append(sItem.getRecurrenceType().getId()).append("|");
		dest.append("WeekDays:")
				.append(WeekDays.encode(sItem.getRecurrenceWeekDays()))
				.append("|");
		dest.append("recurrenceDimension:")
				.append(sItem.getRecurrenceDimension().getId()).append("|");
		dest.append("recurrenceInterval:")
				.append(sItem.getRecurrenceInterval()).append("|");
		dest.append("dailyEventsCount:").append(sItem.getDailyEventsCount())
				.append("|");
		dest.append("hourlyEventsPeriod:")
				.append(sItem.getHourlyEventsPeriod()).append("|");
		dest.append("typeOfdaytime:").append(sItem.getTypeOfdayTime().getId())
				.append("|");
		dest.append("dependencyType:")
				.append(sItem.getDependencyType().getId()).append("|");
		dest.append("schemeID:").append(sItem.getSchemeID()).append("|");
		dest.append("foodReminder:").append(sItem.isFoodReminder()).append("|");
		dest.append("foodReminderDelta:")
				.append(sItem.getFoodReminderDelta()).append("|");
		dest.append("repeatType:").append(sItem.getRepeatType().getId())
				.append("|");
		dest.append("repeatDimension:")
				.append(sItem.getRepeatDimension().getId()).append("|");
		dest.append("repeatDimensionInterval:")
				.append(sItem.getRepeatDimensionInterval()).append("|");
		dest.append("repeatCount:").append(sItem.getRepeatCount()).append("|");
		dest.append("repeatDate:").append(sItem.getRepeatDate()).append("|");

		dest.append("doseWhole:").append(sItem.getDoseWhole()).append("|");
		dest.append("doseNumerator:").append(sItem.getDoseNumerator())
				.append("|");
		dest.append("doseDenominator:").append(sItem.getDoseDenominator())
				.append("|");
		dest.append("dosageValue:").append(sItem.getDosageValue()).append("|");
		dest.append("dosageUnit:").append(sItem.getDosageUnit()).append("|");

		if (sItem.weekTimesSettings != null) {
			for (int index = 0; index < sItem.weekTimesSettings.size(); index++) {
				int indexTime = sItem.weekTimesSettings.get(index).time;
				dest.append("getTimeToGetPill(").append(index).append("):")
						.append(indexTime).append("|");
			}
		}
		return dest.toString().hashCode();
	}

	/**
	 * Writes the scheme's XML as UTF-16 to "<name>.pill". The file goes in the app's external
	 * files directory when storage is mounted, or in internal files otherwise. It returns the
	 * path, or "" when the file cannot be opened or the writer fails with an IOException.
	 */
	public String saveToFile(String nameScheme) {
		File storageDir = null;
		if (Environment.getExternalStorageState().contentEquals(
				Environment.MEDIA_MOUNTED)) {
			storageDir = getActivity().getApplicationContext()
					.getExternalFilesDir(null);
		} else {
			storageDir = getActivity().getApplicationContext().getFilesDir();
		}

		final File pillXML = new File(storageDir, nameScheme + ".pill");
		// ownerOnly false asks for the file to be readable by all users, so that other apps can
		// read the attachment.
		pillXML.setReadable(true, false);

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(pillXML);

			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(fos, "UTF-16");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				try {
					// A failure inside saveToXML is caught here, so the file is still flushed and
					// closed, and its path is still returned.
					osw.write(Session.currentEditableScheme.saveToXML());
				} catch (Exception e) {
					e.printStackTrace();
				}
				osw.flush();
				osw.close();
				return pillXML.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * Shares the scheme with ACTION_SEND and the custom MIME type. The HTML body has three
	 * anchors: the scheme link labelled with its name, and the two store links labelled with their
	 * own addresses. The .pill file written by saveToFile is attached.
	 */
	public void emailAsLink() {
		updateSchemeName(schemeName.getText());
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/pillscheme");
		String link = Session.currentEditableScheme.buildLink();
		Log.d("buildLink", link);
		sendIntent
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_scheme_subject));

		String name = Session.currentEditableScheme.title;
		// An empty title is replaced by sb_no_name both in the link label and in the attachment's
		// file name.
		if ("".equals(name)) {
			name = getString(R.string.sb_no_name);
		}
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						Html.fromHtml(String
								.format(getString(R.string.send_scheme_body),
										"<a href=\"" + link + "\">" + name
												+ "</a>",
										"<a href=\""
												+ getString(R.string.link_google_play)
												+ "\">"
												+ getString(R.string.link_google_play)
												+ "</a>",
										"<a href=\""
												+ getString(R.string.link_app_store)
												+ "\">"
												+ getString(R.string.link_app_store)
												+ "</a>")));
		Uri fileUri = Uri.parse("file://" + saveToFile(name));
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.ui_selector_email_title)));
	}

	/**
	 * Hides the given panel. It returns null in both branches, so the caller always builds a new
	 * one.
	 */
	private ActionPanel closeContextPanel(ActionPanel actionPanel) {
		if (actionPanel != null) {
			actionPanel.setVisibleNavigation(View.INVISIBLE, false);
			actionPanel = null;
		}
		return actionPanel;
	}

	/**
	 * Builds a dark action panel with one SendScheme button that calls emailAsLink, adds it to
	 * place and shows it. Because closeContextPanel always returns null, the old panel is hidden
	 * and a new one is added on every call.
	 */
	private ActionPanel openContextPanel(ViewGroup place,
			ActionPanel actionPanel) {
		ActionPanel panel = closeContextPanel(actionPanel);

		if (panel == null) {
			ActionPanelButtonCollection childBtns = new ActionPanelButtonCollection();
			childBtns.add(new ActionPanelButton(false, false,
					ButtonType.SendScheme, true));

			panel = new ActionPanel(getActivity().getApplicationContext(),
					ActionPanelTheme.dark, 62);
			panel.addButtons(childBtns);

			panel.setOnClickListener(new ActionPanelButtonClick() {
				@Override
				public void onClick(ActionPanel sender, View v, ButtonType type) {
					switch (type) {
					case SendScheme:
						emailAsLink();
						break;
					default:
						break;
					}
				}
			}

			).forceCreateButtons();
			place.addView(panel);
			panel.setVisibleNavigation(View.VISIBLE, false);

		}
		return panel;
	}

	/**
	 * Builds the statistics texts off the UI thread and writes them in onPostExecute, which runs
	 * on the UI thread.
	 */
	class UpdateDescriptionContentAsync extends
			AsyncTask<SchemeItem, Void, StringUtils.SchemeInfo> {
		@Override
		protected StringUtils.SchemeInfo doInBackground(SchemeItem... params) {
			StringUtils.SchemeInfo info;			
			
			// Completed or endless schemes get the rest-with-date text. A completed scheme reads
			// the stored copy from adxCache rather than the edited one. Other schemes get the
			// general description, with a flag that is true for an unsaved scheme.
			if (Session.currentEditableScheme.state == SchemeState.Completed 
					|| Session.currentEditableScheme.getDurationType() == DurationType.Always) {				
				SchemeItem sItem = params[0];
				if (Session.currentEditableScheme.state == SchemeState.Completed){
					sItem = Session.adxCache.getSchemeById(Session.currentEditableScheme.id);
				}
				info = stringUtils
						.stringRestWithDateDescriptionBuilder(sItem);
			}else{
				info = stringUtils
						.stringDescriptionBuilder(params[0],
								params[0].id == 0);
			}
			return info;
		}

		@Override
		protected void onPostExecute(StringUtils.SchemeInfo schemeInfo) {						
			textDescriptionInfo.setText(schemeInfo.schemeDescription);
			textDescriptionAccepted.setText(schemeInfo.acceptedDescription);
			textDescriptionMissed.setText(schemeInfo.missedDescription);
			textDescriptionRest.setText(schemeInfo.restDescription);
			textDescriptionDoseRest.setText(schemeInfo.doseRestDescription);
			super.onPostExecute(schemeInfo);
		}
	}

	/**
	 * Grid adapter for the times of day of a non-hourly scheme. Tapping a time opens a time
	 * dialog, and the new time is written back into the scheme's weekTimesSettings.
	 */
	public class AdapterGetPillList extends BaseAdapter {

		// коллекция для хранения времени напоминания
		final ArrayList<GregorianCalendar> getPillTimes = new ArrayList<GregorianCalendar>();
		private class ViewHolder {
			TextView time;
		}
		final LayoutInflater lInflater;

		public AdapterGetPillList(Context context) {
			super();
			lInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ReFillTimes();
		}

		@Override
		public int getCount() {
			// The count comes from dailyEventsCount rather than the list size, so the two have to
			// agree while the grid is shown. For Hourly, ReFillTimes leaves the list empty and
			// updateDailyEventsContent hides the grid.
			return Session.currentEditableScheme
					.getDailyEventsCount();
		}

		@Override
		public GregorianCalendar getItem(int position) {
			return getPillTimes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebuilds the list from the scheme, creating a default scheme first if none exists. Each
		 * entry with weekDay 0 becomes today at midnight plus its time in milliseconds, and it
		 * gets the next eventNo. Times of 28,800,000 and 72,000,000 ms become today at 08:00 and
		 * 20:00, with eventNo 0 and 1.
		 */
		public void ReFillTimes() {

			getPillTimes.clear();

			if (Session.currentEditableScheme == null) {
				FragmentWizard
						.PrepareToCreateNewSchemeItem(new GregorianCalendar());
			}

			if (Session.currentEditableScheme.getTypeOfdayTime() != DayLightTime.Hourly) {
				GregorianCalendar cal = new GregorianCalendar();

				int eventNo = 0;
				for (int index = 0; index < Session.currentEditableScheme.weekTimesSettings
						.size(); index++) {
					// The calendar is reset to midnight on every pass, so each entry's offset is
					// added from midnight rather than from the previous time.
					cal = CommonSchemeItemHelper.clearTimeFields(cal);
					DateFormat timeFormat = DateFormat.getTimeInstance(
							DateFormat.SHORT, Session.currentLocale);

					if (Session.currentEditableScheme.weekTimesSettings
							.get(index).weekDay == 0) {

						cal.add(
								GregorianCalendar.MILLISECOND,
								Session.currentEditableScheme.weekTimesSettings
										.get(index).time);
						Session.currentEditableScheme.weekTimesSettings
								.get(index).eventNo = eventNo;
						eventNo++;
						getPillTimes.add((GregorianCalendar) cal.clone());
					}
				}

			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			AdapterGetPillList.ViewHolder holder;

			if (view == null) {
				view = lInflater.inflate(R.layout.item_event_time, parent,
						false);
				holder = new AdapterGetPillList.ViewHolder();
				holder.time = (TextView) view
						.findViewById(R.id.textViewItemEventTime);
				view.setTag(holder);
			} else {
				holder = (AdapterGetPillList.ViewHolder) view.getTag();
			}

			DateFormat timeFormat = DateFormat.getTimeInstance(
					DateFormat.SHORT, Session.currentLocale);
			holder.time.setText(timeFormat.format(getItem(position).getTime()));
			holder.time.setTag(position);

			holder.time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int calPosition = ((Integer) v.getTag()).intValue();
					hideSoftwareKeyboard();

					DialogDateTime dlg = new DialogDateTime(DialogDateTime.DialogType.Time,
							getItem(calPosition));

					dlg.show(getFragmentManager(), "DialogDataTime");
					dlg.setOnEditDialogListener(new OnEditDialogListener() {
						@Override
						public void updateResult(String tag, Object result) {
							// The chosen time becomes milliseconds after midnight. For example,
							// 9:30 gives 9 * 3,600,000 + 30 * 60,000 = 34,200,000.
							GregorianCalendar cal = (GregorianCalendar) result;
							int hours = cal.get(Calendar.HOUR_OF_DAY);
							int minutes = cal.get(Calendar.MINUTE);

							WeekTimesSettings wts = Session.currentEditableScheme.weekTimesSettings;
							WeekTimesSettings clearWts = new WeekTimesSettings();

							// Only weekDay 0 entries are kept, so entries for particular week days
							// are dropped. The entry whose eventNo matches the tapped position
							// gets the new time.
							for (TimeSetting tItem : wts) {
								if (tItem.weekDay == 0) {
									clearWts.add(tItem);
								}
							}

							for (TimeSetting tItem : clearWts) {
								if (tItem.weekDay == 0) {
									if (tItem.eventNo == calPosition) {
										tItem.time = hours
												* 60
												* 60
												* 1000
												+ minutes
												* 60
												* 1000;
									}
								}
							}

							// After the times are sorted, the scheme is recalculated and the list
							// refilled, which renumbers eventNo in the new order, and the grid and
							// description are redrawn.
							Session.currentEditableScheme.weekTimesSettings = clearWts;
							Session.currentEditableScheme.weekTimesSettings
									.sortTimes();

							Session.currentEditableScheme.calculate();
							ReFillTimes();
							notifyDataSetChanged();
							updateDescriptionContent(Session.currentEditableScheme);

						}
					});
				}
			});

			return view;
		}

	}

	/**
	 * Runs the initialisation that onResume deferred until the data service was connected.
	 */
	@Override
	public void onServiceConnected() {
		initFragment();
	}

	@Override
	public void onServiceDisconnected() {

	}
}
