/*
 * Shows a pill-taking calendar as a day strip, a week row or a month grid above a pager of day
 * pages, with the chosen date held in _calendar. Buttons, swipes, grid taps, pager scrolls and the
 * action panel move _calendar or change the style, then call refreshCalendar. That method starts
 * an AsyncTask for the current style: its background step builds DayItem lists with events grouped
 * by day from getEventsMap, and its post step fills the grid and pager adapters and then selects
 * the date. The internalAction flag is raised around pager changes made by code, so onPageSelected
 * does not step the date a second time. Nothing is built until the data accessor in Session
 * exists: onResume either refreshes at once or waits for onServiceConnected.
 */
package com.soldarel.pill.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.ModelServiceActionListener;
import com.soldarel.pill.Session;
import com.soldarel.pill.TourManagement;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.settings.AppSettings;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Gets scheme change events from CommonDataAccessor while attached, and service-connect callbacks
 * from MainActivity. onTouch is registered on the header and on the grid to detect swipes.
 */
public class FragmentCalendar extends WinManagerFragment implements UpdateSchemeListener, ModelServiceActionListener {

	private ActionPanel appNavigation;
	private ViewPager mViewPager;
	private TodayPagerAdapter pagerAdapter;
	private CalendarAdapter calendarAdapter;
	private TextView textViewTitle;
	private GridView gridViewWeekdays;
	private WeekDaysAdapter weekDaysAdapter;
	private GridView gridView;
	/**
	 * Pager position last reported to onPageSelected. A user scroll compares it with the new
	 * position to decide whether to step the date forward or back.
	 */
	private int currentPageIndex;
	/**
	 * Distance, in the pixel units of MotionEvent.getX/getY, that a finger must travel between
	 * down and up to count as a swipe.
	 */
	private static final int MIN_DISTANCE = 20;
	/**
	 * Recorded on ACTION_DOWN and compared with the ACTION_UP position in onTouch.
	 */
	private float downX, downY;
	/**
	 * Mirrors whether both grids are shown. showCalendar acts only when this is false, and
	 * onCreateView uses it to pick a month or a full-date title.
	 */
	private boolean isCalendarVisible = true;
	/**
	 * Default before onCreateView reads the saved choice. A saved value outside 1..3 leaves this
	 * value as it is.
	 */
	private CalendarStyle style = CalendarStyle.Week;
	private boolean needRefreshCalendar = false;
	/**
	 * Lets the anonymous action panel listener reach the fragment, because inside that listener
	 * `this` is the listener.
	 */
	private final FragmentCalendar fragmentCalendar = this;

	enum CalendarStyle{ Month, Week, Day };

	/**
	 * The page number is stored in the fragment arguments under "arg_page_number", so it survives
	 * the fragment being recreated.
	 */
	public static FragmentCalendar newInstance(int page) {
		FragmentCalendar pageFragment = new FragmentCalendar();
		Bundle arguments = new Bundle();
		arguments.putInt("arg_page_number", page);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}
	/**
	 * Only redraws the existing cells. It does not rebuild the day list, so new events need
	 * refreshCalendar instead.
	 */
	public void updateCalendarGrid() {
		if (calendarAdapter != null)
			calendarAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the shared date with the current moment, including the time of day, and rebuilds
	 * for the current style.
	 */
	public void selectToday() {
		_calendar = new GregorianCalendar();
		refreshCalendar();
	}

	private void showCalendar() {
		if (!isCalendarVisible) {
			gridView.setVisibility(View.VISIBLE);
			gridViewWeekdays.setVisibility(View.VISIBLE);

			isCalendarVisible = true;
		}
	}

	/**
	 * Null checks let this run before onCreateView has found the grids. The flag is cleared either
	 * way.
	 */
	private void hideCalendar() {
		if (gridView != null)
			gridView.setVisibility(View.GONE);
		if (gridViewWeekdays != null)
			gridViewWeekdays.setVisibility(View.GONE);

		isCalendarVisible = false;
	}

	/**
	 * Closes the shared action panel if it is open, so it is not left showing over the next
	 * screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (MainActivity.winManager.getActionBar().isAppNavigationVisible())
			MainActivity.winManager.getActionBar().ToogleActionPanel();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

    // Without the data accessor, getEventsMap would return an empty map. The fragment instead
    // registers for the connect callback, and onServiceConnected calls initFragment later.
    if (Session.DataAccessor == null) {
			MainActivity.addModelServiceActionListener(this);
		} else
			initFragment();
  }

    void initFragment(){
      refreshCalendar();
    }

    @Override
    public void onFragmentAfterShow() {
        super.onFragmentAfterShow();
        // The tour overlay appears at most once per session. Calendar is added to Session.showTour
        // before the overlay is shown, so later calls skip it.
        if(Session.overlayFrameLayout != null && !Session.showTour.contains(TourManagement.Calendar)) {
            LayoutInflater inflater = (LayoutInflater) MainActivity.winManager.getActivityContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View overlay_view = inflater.inflate(R.layout.demo_activity_calendar, Session.overlayFrameLayout, false);
            Session.showTour.add(TourManagement.Calendar);
            Session.overlayFrameLayout.addView(overlay_view);
            overlay_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch removes the overlay. Returning false leaves the event unconsumed.
                    Session.overlayFrameLayout.removeView(v);
                    return false;
                }
            });
        }

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps _calendar, style and the flags across configuration changes.
		// onCreateView still runs again and rebinds every view field.
		setRetainInstance(true);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		View fragment_calendar = inflater.inflate(R.layout.fragment_calendar, container, false);

		((ContentLayout)fragment_calendar.findViewById(R.id.calendarFragment)).setParent(this.getClass());

  	textViewTitle = (TextView) fragment_calendar.findViewById(R.id.title);
  	if (isCalendarVisible) {
		// Russian month names come from a resource array indexed by Calendar.MONTH, where January
		// is 0. The array must hold 12 names in calendar order.
		if(Session.currentLocale.getLanguage().equals("ru")){
			String[] months = getResources().getStringArray(R.array.array_months_ru);
			textViewTitle.setText(String.format("%s %d",months[_calendar.get(Calendar.MONTH)], _calendar.get(Calendar.YEAR))); //set correct title...
		}else
  			textViewTitle.setText(DateFormat.format("MMM yyyy", _calendar)); //set correct title...
  	}else
  		textViewTitle.setText(DateFormat.format("dd MMM yyyy", _calendar));

  	weekDaysAdapter = new WeekDaysAdapter(getActivity().getApplicationContext());
  	gridViewWeekdays = (GridView) fragment_calendar.findViewById(R.id.gridViewCalendarWeekdays);
  	gridViewWeekdays.setAdapter(weekDaysAdapter);

  	fragment_calendar.findViewById(R.id.imageViewPrevious).setOnClickListener(clickListener);
    fragment_calendar.findViewById(R.id.imageViewNext).setOnClickListener(clickListener);
    // The header gets the same swipe detection as the grid, so a horizontal swipe over either
    // moves to the next or previous period.
    fragment_calendar.findViewById(R.id.header).setOnTouchListener(this); // for Swipe move..

    gridView = (GridView) fragment_calendar.findViewById(R.id.gridViewCalendar);
    mViewPager = (ViewPager) fragment_calendar.findViewById(R.id.pager_today);
		// The grid and pager adapters are created here, but they stay empty until refreshCalendar
		// runs from onResume or onServiceConnected.
		initCalendarGrid(gridView);

		AppSettings s= new AppSettings(getActivity().getApplicationContext());
		// The codes match those written by the action panel: 1 for Day, 2 for Week, 3 for Month.
		// The style is read after the views are built and before the first refresh, so the first
		// build uses the saved style.
		switch (s.getSelectedCalendar()) {
			case 1:
				style = CalendarStyle.Day;
				break;
			case 2:
				style = CalendarStyle.Week;
				break;
			case 3:
				style = CalendarStyle.Month;
				break;
		}

		return fragment_calendar;
	}

	/**
	 * Creates the grid adapter and the pager, then wires touch and tap handling. An exception from
	 * pager setup is caught so the grid still gets its listeners.
	 */
	private void initCalendarGrid(GridView gridView) {
		calendarAdapter = new CalendarAdapter(getActivity().getApplicationContext());
		gridView.setAdapter(calendarAdapter);
		try{
		 initViewPager();
		}catch(Exception e){
		}
		gridView.setOnTouchListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				calendarAdapter.setSelected(position);
				calendarAdapter.notifyDataSetChanged();
				// The item id of a cell is used as that day's time in milliseconds, so the shared
				// date jumps to the tapped day.
				_calendar.setTimeInMillis(calendarAdapter.getItemId(position));

				// Days outside the shown month get color_calendar_weekdays_text in
				// printMonthAsync. Tapping one rebuilds the grid so that the tapped day's month is
				// shown.
				if(calendarAdapter.getItem(position).dayColor == MainActivity.winManager.getResources().getColor(R.color.color_calendar_weekdays_text)){
					refreshCalendar();
				}

			    // The pager page for a grid cell is one ahead of the cell index, matching the +1
			    // the week and month callbacks use. The flag stops onPageSelected from also
			    // stepping the date.
			    internalAction = true;
				mViewPager.setCurrentItem(position+1,false);
				internalAction = false;
			}
		});
	}

	private void initViewPager(){
		 pagerAdapter = new TodayPagerAdapter(getChildFragmentManager(), getActivity().getApplicationContext());
		 mViewPager.setAdapter(pagerAdapter);
		 // Keeps up to seven pages on each side of the current one alive, so a whole week of day
		 // pages stays built.
		 mViewPager.setOffscreenPageLimit(7);
		 mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			 @Override
			 public void onPageScrolled(int arg0, float arg1, int arg2) {
			 }

			 @Override
			 public void onPageSelected(int position) {

				 // Only a real user scroll changes the date. Changes made by code with
				 // internalAction set just record the new position below.
				 if(!internalAction){ //непосредственно скролл

				 	 // Assumes a move of a single page, so the date steps exactly one day either
				 	 // way, however far the position jumped.
				 	 if (currentPageIndex < position) _calendar.add(Calendar.DAY_OF_YEAR, 1);
				 	 else  _calendar.add(Calendar.DAY_OF_YEAR, -1);

				 	 calendarAdapter.setSelected(_calendar);
				 	 calendarAdapter.notifyDataSetChanged();

					 // In month style, scrolling onto a day outside the shown month (the
					 // weekdays_text colour) rebuilds the grid so that day's month is displayed.
					 if(style == CalendarStyle.Month && calendarAdapter.getSelected() != null && calendarAdapter.getSelected().dayColor == getResources().getColor(R.color.color_calendar_weekdays_text)){
					 	refreshCalendar();
					 }

					 if (style == CalendarStyle.Day && textViewTitle!=null) {
						  textViewTitle.setText(DateFormat.format("dd MMMM yyyy", _calendar));
					   }

					 // Reaching the first page or the last page rebuilds the lists around the new
					 // date, so there are again pages on both sides. For example, with 9 pages
					 // lastReal is 7, and reaching page 8 triggers a refresh.
					 int lastReal = mViewPager.getAdapter().getCount() - 2;

					 if (position == 0) {
						 refreshCalendar();
					 }
					 else if (position > lastReal) {
						 refreshCalendar();
					 }
				 }
				 // Updated on every selection, including internal ones, so the next scroll is
				 // compared with the page actually shown.
				 currentPageIndex=position;
			 }

			 @Override
			 public void onPageScrollStateChanged(int arg0) {
			 }
		 });
	}

	void selectNextMonth() {
	  // Calendar clamps the day of month: 31 January plus one month gives 28 February, or 29 in a
	  // leap year.
	  _calendar.add(Calendar.MONTH, 1);
	 refreshCalendar();
  }
  void selectPreviousMonth() {
	  _calendar.add(Calendar.MONTH, -1);
	refreshCalendar();
  }

	void selectNextDay() {
		_calendar.add(Calendar.DAY_OF_MONTH, 1);
		// The title is updated at once. The Day callback sets it again after the rebuild.
		if (textViewTitle != null) {
		    textViewTitle.setText(DateFormat.format("dd MMMM yyyy", _calendar));
	    }
		refreshCalendar();
	}

	void selectPreviousDay() {
		_calendar.add(Calendar.DAY_OF_MONTH, -1);
		if (textViewTitle != null) {
		  textViewTitle.setText(DateFormat.format("dd MMMM yyyy", _calendar));
	  }
		refreshCalendar();
	}

	void selectNextWeek() {
		_calendar.add(Calendar.WEEK_OF_YEAR, 1);
		refreshCalendar();
	}

	void selectPreviousWeek() {
		_calendar.add(Calendar.WEEK_OF_YEAR, -1);
		refreshCalendar();
	}

	/**
	 * Runs on the task's background thread. It returns event lists keyed by the start-of-day time
	 * of each day in the range, or an empty map when the data accessor is missing. If loading the
	 * schemes fails, the collection stays empty and so does the map.
	 */
	private HashMap<Long, ArrayList<PillEventItem>> getEventsMap(long startDate, GregorianCalendar endDate) {
		HashMap<Long, ArrayList<PillEventItem>> pillsByDate = new HashMap<>();

		if (Session.DataAccessor != null) {
			// Moves the range start back to the start of its day, so events early on the first day
			// are included.
			startDate = CommonSchemeItemHelper.clearTimeFields(startDate);

			SchemeItemsCollection schemes = new SchemeItemsCollection();

			try {
				schemes = Session.DataAccessor.getSchemes();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// setEndOfTheDay returns a moved copy, which is not kept: endDate, and so the callers'
			// nextCal, stay as given.
			CommonSchemeItemHelper.setEndOfTheDay(endDate);
			PillEventCollection pills = new PillEventCollection();

			for (SchemeItem element : schemes) {
				// For each scheme, the events generated for the period and the events stored for
				// it are both added. They overlap until trimToUniquePills runs.
				pills.addAll(element.getPillsByPeriodWithBD(startDate, endDate));

				try {
					// Pulls the scheme's stored events in the same range; the duplicates this adds
					// with the generated ones are removed by trimToUniquePills below.
					pills.addAll( Session.DataAccessor.getAllPillEventsByPeriodWithNot("" + element.id, startDate, endDate.getTimeInMillis()));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			pills.trimToUniquePills();

			for (PillEventItem pillEventItem : pills) {
				// Events with the MissedInPause status never reach the map, so they are not shown.
				if (pillEventItem.pillStatus != PillStatus.MissedInPause) {

					// An event can belong to a scheme missing from the list. That scheme is
					// fetched once and added, so later events with the same id find it in the
					// collection.
					if (schemes.getById(pillEventItem.schemeID) == null){
						try {
							schemes.add(Session.DataAccessor.getSchemeById(pillEventItem.schemeID));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
						// For a paused scheme with a known pause start, events after that moment
						// are dropped. If the pause began on the 10th, an event on the 12th is
						// skipped and one on the 8th is kept.
						if (!(schemes.getById(pillEventItem.schemeID) == null) && schemes.getById(pillEventItem.schemeID).state == SchemeState.Paused &&
								schemes.getById(pillEventItem.schemeID).getPausemode_startpause() != null && (pillEventItem.newEventDate > schemes.getById(pillEventItem.schemeID).getPausemode_startpause().getTimeInMillis())){
							continue;
						}

						// Key by start of day, matching the lookups the builders make with
						// clearTimeFields, so each event lands in its day's bucket.
						long eventDate = CommonSchemeItemHelper.clearTimeFields(pillEventItem.newEventDate);

						if (!pillsByDate.containsKey(eventDate))
							pillsByDate.put(eventDate, new ArrayList<PillEventItem>());

						pillsByDate.get(eventDate).add(pillEventItem);
				}
			}
		}

		return pillsByDate;
	}

	/**
	 * Builds seven days centred on initialDate, keeping its time of day. For the 10th, cal starts
	 * on the 7th and nextCal is the 14th, and the loop yields the 7th to the 13th. Any exception
	 * returns null, and onPostExecute then skips the update.
	 */
	private List<DayItem> printDayAsync(GregorianCalendar initialDate) {

		List<DayItem> list = null;

		try {
			list = new ArrayList<DayItem>();

			GregorianCalendar cal = (GregorianCalendar) initialDate.clone();
			cal.add(Calendar.DATE, -3);

			GregorianCalendar nextCal = (GregorianCalendar) initialDate.clone();
			nextCal.add(Calendar.DATE, 4);

			HashMap<Long, ArrayList<PillEventItem>> pillsMap = getEventsMap(cal.getTimeInMillis(), nextCal);

			int textColor = getResources().getColor(R.color.color_calendar_text);

			while (cal.before(nextCal)) {
				// A day with no events gets null from the map rather than an empty list.
				list.add(new DayItem(
						cal.getTimeInMillis(),
						textColor,
						pillsMap.get(CommonSchemeItemHelper.clearTimeFields(cal).getTimeInMillis()),
						false));

				cal.add(Calendar.DAY_OF_MONTH, 1);
			}

		} catch (Exception e) {
		  list = null;
		}

		return list;
	}

	/**
	 * Builds the seven days of the week that holds initialDate. Any exception is printed and null
	 * is returned.
	 */
	private List<DayItem> printWeekAsync(GregorianCalendar initialDate) {

  	List<DayItem> result;

  	try {
      result = new ArrayList<DayItem>();

  		GregorianCalendar cal = (GregorianCalendar) initialDate.clone();

  		// Steps back to the first day of the week, using the clone's own first-day setting. With a
  		// Monday start, a Thursday goes back three days.
  		while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
  			cal.add(Calendar.DATE, -1);

  		GregorianCalendar nextCal = (GregorianCalendar) cal.clone();
  		// Exclusive end. The loop below yields exactly the seven days before this point, for
  		// example Monday to Sunday.
  		nextCal.add(Calendar.DATE, 7);

  		HashMap<Long, ArrayList<PillEventItem>> pillsMap = getEventsMap(cal.getTimeInMillis(), nextCal);

      int textColor = getResources().getColor(R.color.color_calendar_text);
  		GregorianCalendar calTmp = (GregorianCalendar) cal.clone();

  		while (calTmp.before(nextCal)) {

      	result.add(new DayItem(
      			calTmp.getTimeInMillis(),
      			textColor,
      			pillsMap.get(CommonSchemeItemHelper.clearTimeFields(calTmp).getTimeInMillis()),
      			false));

      	calTmp.add(Calendar.DAY_OF_MONTH, 1);
      }
  	} catch (Exception e) {
  		e.printStackTrace();
  		result = null;
  	}

  	return result;
  }

	/**
	 * Builds a grid in whole weeks: the tail of the previous month, every day of this month, then
	 * the head of the next month. On an exception it logs and returns the list built so far, never
	 * null.
	 */
	private List<DayItem> printMonthAsync(GregorianCalendar initialDate) {
		List<DayItem> list = new ArrayList<DayItem>();

		try {
			GregorianCalendar cal = (GregorianCalendar) initialDate.clone();
			cal.set(Calendar.DAY_OF_MONTH, 1);

			GregorianCalendar prevCal = (GregorianCalendar) cal.clone();
			GregorianCalendar nextCal = (GregorianCalendar) cal.clone();
			prevCal.add(Calendar.MONTH, -1);
			nextCal.add(Calendar.MONTH, 1);
			// The event range runs from the 21st of the previous month to the 7th of the next. At
			// most six leading and six trailing days are shown, and the earliest leading day is at
			// least the 23rd, so the range covers every cell.
			prevCal.set(Calendar.DAY_OF_MONTH, 21);
			nextCal.set(Calendar.DAY_OF_MONTH, 7);

			HashMap<Long, ArrayList<PillEventItem>> pillsMap = getEventsMap(prevCal.getTimeInMillis(), nextCal);

			int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int daysInPrevMonth = prevCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Uses the same first-day source as WeekDaysAdapter, so the columns line up with the
			// weekday header.
			int calendarOffsetWeekDayFirst = Calendar.getInstance().getFirstDayOfWeek();

			int leadingDays = cal.get(Calendar.DAY_OF_WEEK) - calendarOffsetWeekDayFirst;

			// A negative offset wraps around the week: a month starting on Sunday gives 1 - 2 = -1
			// with a Monday week start, so 6 leading days, and 1 - 7 = -6 with a Saturday one, so 1.
			if (leadingDays < 0)
				leadingDays += 7;

			// Previous month days
			int i = 0;
			while (i < leadingDays) {
					// Takes the last leadingDays days of the previous month. With 31 days and 2
					// leading days, this gives the 30th and the 31st.
					prevCal.set(Calendar.DAY_OF_MONTH, daysInPrevMonth - leadingDays + 1 + i);

				list.add(new DayItem(
						prevCal.getTimeInMillis(),
						getResources().getColor(R.color.color_calendar_weekdays_text),
						pillsMap.get(CommonSchemeItemHelper.clearTimeFields(prevCal).getTimeInMillis()),
						false));
				i++;
			}

			// Current month days
			int textColor = getResources().getColor(R.color.color_calendar_text);
			i = 1;
			while (i <= daysInMonth) {

				// Setting the day on the calendar already at the 1st keeps month and year fixed,
				// since i never exceeds the month's actual maximum.
				cal.set(Calendar.DAY_OF_MONTH, i);
				list.add(new DayItem(
						cal.getTimeInMillis(),
						textColor,
						pillsMap.get(CommonSchemeItemHelper.clearTimeFields(cal).getTimeInMillis()),
						false));

				i++;
			}

			// Next month days

			for (i = 0; i < list.size() % 7; i++) {
					// The bound is re-read after each add, and the loop stops once the size is a
					// multiple of 7. For 31 cells, 31 % 7 = 3, so 4 days are added to reach 35; at
					// 35 cells, none are added.
					nextCal.set(Calendar.DAY_OF_MONTH, i + 1);

				list.add(new DayItem(
						nextCal.getTimeInMillis(),
						getResources().getColor(R.color.color_calendar_weekdays_text),
						pillsMap.get(CommonSchemeItemHelper.clearTimeFields(nextCal).getTimeInMillis()),
						false));
			}
		} catch (Exception e) {
			Log.e("printMonthAsync", e.getMessage());
		}

		return list;
	}

	/**
	 * Does nothing until onCreateView has created the grid adapter. Each call starts a new task,
	 * which is passed the shared _calendar.
	 */
	private void refreshCalendar() {
		Log.i("FragmentCalendar", "refreshCalendar()");
		if (calendarAdapter != null) {
			switch (getStyle()){
				case Day:
				// Day style hides both grids and shows only the pager.
				hideCalendar();
				PrintDayAsyncTask printDayAsyncTask = new PrintDayAsyncTask(new FragmentCallback() {
						@Override
						public void onTaskDone() {
							if (textViewTitle != null) {
								textViewTitle.setText(DateFormat.format("dd MMMM yyyy", _calendar));
							}
							calendarAdapter.setSelected(_calendar);
							calendarAdapter.notifyDataSetChanged();

							internalAction = true;
							// No +1 here, unlike the week and month callbacks, because the day
							// task fills the pager with false as its second argument.
							mViewPager.setCurrentItem(calendarAdapter.getSelectedItemPos(),false);
							internalAction = false;
						}
					});
				printDayAsyncTask.execute(_calendar);
				break;
				case Week:
				showCalendar();
				PrintWeekAsyncTask printWeekAsyncTask = new PrintWeekAsyncTask(new FragmentCallback() {
						@Override
						public void onTaskDone() {
							// The title spans the first and last built days, for example "03 Mar -
							// 09 Mar". The check avoids reading from an empty list.
							if (calendarAdapter.list.size() > 0) {
								textViewTitle.setText(
									DateFormat.format("dd MMM", calendarAdapter.list.get(0).date) +
									" - " + DateFormat.format("dd MMM", calendarAdapter.list.get(calendarAdapter.list.size() - 1).date));
							}
							calendarAdapter.setSelected(_calendar);
							calendarAdapter.notifyDataSetChanged();

							internalAction = true;
						    mViewPager.setCurrentItem(calendarAdapter.getSelectedItemPos()+1,false);
						    internalAction = false;
						}
					});
				printWeekAsyncTask.execute(_calendar);
				break;
				case Month:
				showCalendar();
				// The title is set before the task, which sets it again in onPreExecute.
				if(Session.currentLocale.getLanguage().equals("ru")){
					 String[] months = getResources().getStringArray(R.array.array_months_ru);
					 textViewTitle.setText(String.format("%s %d",months[_calendar.get(Calendar.MONTH)], _calendar.get(Calendar.YEAR))); //set correct title...
				}else
		  			textViewTitle.setText(DateFormat.format("MMMM yyyy", _calendar)); //set correct title...

				PrintMonthAsyncTask printMonthAsyncTask = new PrintMonthAsyncTask(new FragmentCallback() {
						@Override
						public void onTaskDone() {
							calendarAdapter.setSelected(_calendar);
							calendarAdapter.notifyDataSetChanged();

						    internalAction = true;
						    mViewPager.setCurrentItem(calendarAdapter.getSelectedItemPos()+1,false);
						    internalAction = false;
						}
					});
				printMonthAsyncTask.execute(_calendar);
				break;
			}

		}
	}

	/**
	 * A finger moving from right to left advances by one unit of the current style.
	 */
	private void onRightToLeftSwipe() {

		switch (getStyle()) {
		case Day:
			selectNextDay();
			break;
		case Week:
			selectNextWeek();
			break;
		case Month:
			selectNextMonth();
			break;
		}

	}

	private void onLeftToRightSwipe() {

		switch (getStyle()) {
		case Day:
			selectPreviousDay();
			break;
		case Week:
			selectPreviousWeek();
			break;
		case Month:
			selectPreviousMonth();
			break;
		}
	}

	private void onTopToBottomSwipe() {
	}

	private void onBottomToTopSwipe() {
	}

	/**
	 * ACTION_DOWN records the start point and falls through with zero deltas, so it returns false.
	 * On ACTION_UP, horizontal movement wins. For example, down at x=300 and up at x=200 gives
	 * deltaX 100, which is above 20 and positive, so the next period is selected. Returning true
	 * consumes the up event, so a swipe on the grid does not also count as a cell tap.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// falls through: deltas are zero here, so false is returned and the view keeps handling the touch
		case MotionEvent.ACTION_UP:
			float upX = event.getX();
			float upY = event.getY();

			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// swipe horizontal?
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// left or right
				if (deltaX < 0) {
					onLeftToRightSwipe();
					return true;
				}
				if (deltaX > 0) {
					onRightToLeftSwipe();
					return true;
				}
			} else if (Math.abs(deltaY) > MIN_DISTANCE) {
				// top or down

				if (deltaY < 0) {
					onTopToBottomSwipe();
					return true;
				}
				if (deltaY > 0) {
					onBottomToTopSwipe();
					return true;
				}
			}

		// Reached by every other action, and by ACTION_UP when neither delta exceeds MIN_DISTANCE.
		default:
			return false;
		}

	}

	/**
	 * The main menu button for this screen. onActionWinManager looks it up to highlight the panel
	 * button.
	 */
	@Override
	public ButtonType getSelectedMainMenuItem() {
		return ButtonType.Calendar;
	}

	@Override
	public void handleUpdateSchemeEvent(EventChangeType type, long schemeID) {
		Log.d(getClass().getCanonicalName(), " >> handleUpdateSchemeEvent " +  type.name());

		// An update that arrives while internalAction is set is dropped, and the flag is cleared.
		if(internalAction){
			internalAction = false;
			return;
		}

		needRefreshCalendar=true;
		// Every other change rebuilds the calendar at once. A Notified change only sets
		// needRefreshCalendar.
		if (type != EventChangeType.Notified)
			refreshCalendar();
	}

	@Override
	public void onAttach(Activity activity) {
		// Registration lasts from attach to detach, matched by removeEventListener in onDetach.
		CommonDataAccessor.addEventListener(this);
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		CommonDataAccessor.removeEventListener(this);
	}

	@Override
	public boolean onActionWinManager(WinManagerActions action) {
		if (action == WinManagerActions.ActionBarRightButtonClick) {

			// The panel buttons are built only on the first press. The first button is
			// CalendarToday, followed by the three styles, with the current style selected.
			if (appNavigation == null) {

				appNavigation = MainActivity.winManager.getActionBar().getActionPanel();

				ActionPanelButtonCollection btns = new ActionPanelButtonCollection();

				btns.add(new ActionPanelButton(false, false, ButtonType.CalendarToday, true));
				btns.add(new ActionPanelButton(getStyle() == CalendarStyle.Day, false,
						ButtonType.CalendarOneDay, false));
				btns.add(new ActionPanelButton(getStyle() == CalendarStyle.Week, false,
						ButtonType.CalendarWeek, false));
				btns.add(new ActionPanelButton(getStyle() == CalendarStyle.Month, false,
						ButtonType.CalendarMounth, false));

				appNavigation.addButtons(btns).setOnClickListener(new ActionPanelButtonClick() {

					@Override
					public void onClick(ActionPanel sender, View v, ButtonType type) {
							switch (type) {
								case CalendarToday:
									appNavigation.forceCreateButtons();
									_calendar = new GregorianCalendar();
									refreshCalendar();
									break;
								case CalendarOneDay:
									// A style button acts only when it changes the style. setStyle
									// rebuilds, and the code 1, 2 or 3 is saved for the switch in
									// onCreateView. The activity check skips saving once the
									// fragment is detached.
									if (fragmentCalendar.getStyle() != CalendarStyle.Day) {
										appNavigation.clearSelected();
										appNavigation.getActionButton(type).selected = true;
										appNavigation.forceCreateButtons();
										fragmentCalendar.setStyle(CalendarStyle.Day);

										if (getActivity() != null) {
										 	AppSettings s = new AppSettings(getActivity().getApplicationContext());
											s.setSelectedCalendar(1);
										}
									}
									break;
								case CalendarWeek:
									if (fragmentCalendar.getStyle() != CalendarStyle.Week) {
										appNavigation.clearSelected();
										appNavigation.getActionButton(type).selected = true;
										appNavigation.forceCreateButtons();

										fragmentCalendar.setStyle(CalendarStyle.Week);
										if (getActivity() != null) {
											AppSettings s = new AppSettings(getActivity().getApplicationContext());
											s.setSelectedCalendar(2);
										}
									}
									break;
								case CalendarMounth:
									if (fragmentCalendar.getStyle() != CalendarStyle.Month) {
										appNavigation.clearSelected();
										appNavigation.getActionButton(type).selected = true;
										appNavigation.forceCreateButtons();

										fragmentCalendar.setStyle(CalendarStyle.Month);
										if (getActivity() != null) {
											AppSettings s = new AppSettings(getActivity().getApplicationContext());
											s.setSelectedCalendar(3);
										}
									}
									break;
							}
						}
					}).forceCreateButtons();
			}

			// On every press, the panel button matching the current screen's main menu item is
			// highlighted, if the panel has one, and then the panel is toggled.
			ButtonType btn = MainActivity.winManager.getCurrentScreenOptions().getFragment().getSelectedMainMenuItem();

			ActionPanelButton selectedBtn =  appNavigation.getActionButton(btn);

			if (selectedBtn != null) {
				appNavigation.clearSelected();
				selectedBtn.selected = true;
				appNavigation.forceCreateButtons();
			}

			MainActivity.winManager.getActionBar().ToogleActionPanel();
		}
		return super.onActionWinManager(action);

	}

	/**
	 * The previous and next arrows step by one day, week or month depending on the style. The
	 * title case toggles the grids.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imageViewPrevious: {
					switch (getStyle()) {
						case Day:
							selectPreviousDay();
							break;
						case Week:
							selectPreviousWeek();
							break;
						case Month:
							selectPreviousMonth();
							break;
					}
					break;
				}
				case R.id.title: {
					if (isCalendarVisible) {
						hideCalendar();
					} else {
						showCalendar();
					}
					break;
				}
				case R.id.imageViewNext: {
					switch (getStyle()) {
						case Day:
							selectNextDay();
							break;
						case Week:
							selectNextWeek();
							break;
						case Month:
							selectNextMonth();
							break;
					}
					break;
				}
			}
		}
	};

	/**
	 * Called on the UI thread from onPostExecute, after the new days are in both adapters, to set
	 * the title, the selection and the pager page.
	 */
	public interface FragmentCallback {
		void onTaskDone();
	}

	/**
	 * Invalidates the grid and sets the month title first, builds the days in the background, then
	 * applies them only if the fragment still has an activity and the result is not null.
	 */
	private class PrintMonthAsyncTask extends AsyncTask<GregorianCalendar, Void, List<DayItem>> {
		private final FragmentCallback mFragmentCallback;

		public PrintMonthAsyncTask(FragmentCallback fragmentCallback) {
			mFragmentCallback = fragmentCallback;
		}

		@Override
		protected void onPreExecute() {
			calendarAdapter.notifyDataSetInvalidated();

			if (Session.currentLocale.getLanguage().equals("ru")) {
				String[] months = getResources().getStringArray(R.array.array_months_ru);
				textViewTitle.setText(String.format("%s %d",months[_calendar.get(Calendar.MONTH)], _calendar.get(Calendar.YEAR))); //set correct title...
			} else {
				textViewTitle.setText(DateFormat.format("MMMM yyyy", _calendar));
			}

			super.onPreExecute();
		}

		@Override
		protected List<DayItem> doInBackground(GregorianCalendar... params) {
			return printMonthAsync(params[0]);
		}

		@Override
		protected void onPostExecute(List<DayItem> result) {
			if (getActivity() != null && result != null) {
				calendarAdapter.addCalendarDays(result);

				internalAction=true;
				// internalAction is held while the pager items are replaced, so page selections
				// this causes do not step the date.
				pagerAdapter.setPagerItems(result,true);
				internalAction=false;

				mFragmentCallback.onTaskDone();
			}
		}
	}

	/**
	 * Unlike the month and day tasks, the grid is not invalidated first, so the old week stays
	 * visible until the new one arrives.
	 */
	private class PrintWeekAsyncTask extends AsyncTask<GregorianCalendar, Void, List<DayItem>> {
		private final FragmentCallback mFragmentCallback;

		public PrintWeekAsyncTask(FragmentCallback fragmentCallback) {
			mFragmentCallback = fragmentCallback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<DayItem> doInBackground(GregorianCalendar... params) {
			return printWeekAsync(params[0]);
		}

		@Override
		protected void onPostExecute(List<DayItem> result) {

			if (getActivity() != null && result != null) {
				calendarAdapter.addCalendarDays(result);

				internalAction=true;
			    pagerAdapter.setPagerItems(result,true);
			    internalAction=false;

				mFragmentCallback.onTaskDone();
			}
		}
	}

	/**
	 * The day task fills the pager with false as the second argument, where the week and month
	 * tasks pass true.
	 */
	private class PrintDayAsyncTask extends AsyncTask<GregorianCalendar, Void, List<DayItem>> {
		private final FragmentCallback mFragmentCallback;

		public PrintDayAsyncTask(FragmentCallback fragmentCallback) {
			mFragmentCallback = fragmentCallback;
		}

		@Override
		protected void onPreExecute() {
			calendarAdapter.notifyDataSetInvalidated();
			super.onPreExecute();
		}

		@Override
		protected List<DayItem> doInBackground(GregorianCalendar... params) {
			return printDayAsync(params[0]);
		}

		@Override
		protected void onPostExecute(List<DayItem> result) {

			if (getActivity() != null && result != null) {
				calendarAdapter.addCalendarDays(result);
				internalAction = true;
				pagerAdapter.setPagerItems(result, false);
				internalAction = false;
				mFragmentCallback.onTaskDone();
			}
		}
	}

	// Adapters
	private class WeekDaysAdapter extends BaseAdapter {
		/**
		 * Application context, used only to get the layout inflater.
		 */
		Context context;
		/**
		 * Short weekday names in display order, computed once when the adapter is created.
		 */
		final ArrayList<String> weekdays;

		public WeekDaysAdapter(Context context) {
			this.context = context;
			weekdays = getWeekdays();
		}

		/**
		 * getShortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7). The loop starts at
		 * the locale's first day and wraps, so a Monday start (2) gives indices 2 to 7 and then 8
		 * - 7 = 1, which is Monday through Sunday.
		 */
		private ArrayList<String> getWeekdays() {
			ArrayList<String> result = new ArrayList<String>();

			String[] weekdays = new DateFormatSymbols().getShortWeekdays();
			int calendarOffsetWeekDayFirst = Calendar.getInstance().getFirstDayOfWeek();

			for (int i = calendarOffsetWeekDayFirst; i < calendarOffsetWeekDayFirst + 7; i++) {
				result.add(weekdays[i < 8 ? i : i - 7]);
			}

			return result;
		}

		@Override
		public int getCount() {
			return weekdays.size();
		}

		@Override
		public String getItem(int position) {
			return weekdays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when the grid provides one, and inflates only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_calendar_weekday, parent, false);
			}

			TextView textViewCalendarDay = (TextView) v.findViewById(R.id.textViewCalendarWeekDay);
			textViewCalendarDay.setText(getItem(position));

			return v;
		}
	}
	/**
	 * Icon names are returned as plain strings, not resource ids, for the unselected and selected
	 * states.
	 */
	@Override
	public  String getIcon(){
		return "ic_navigation_schedule_light";
	}

	@Override
	public String getIconSelected(){
		return "ic_navigation_schedule_dark";
	}

	/**
	 * The other half of the wait started in onResume: the first build happens once the data
	 * accessor exists.
	 */
	@Override
	public void onServiceConnected() {
		initFragment();
	}
	@Override
	public void onServiceDisconnected() {

	}

		CalendarStyle getStyle() {
			return style;
		}

		/**
		 * Every style change rebuilds at once, and refreshCalendar hides or shows the grids to
		 * match the new style.
		 */
		void setStyle(CalendarStyle style) {
			this.style = style;
			refreshCalendar();
		}

		/**
		 * True only while code changes the pager itself, so onPageSelected does not treat the
		 * change as a user scroll. handleUpdateSchemeEvent also consumes and clears it.
		 */
		public boolean internalAction = false;
		/**
		 * The selected date that every view is built around. It starts at the current moment and
		 * is changed in place by all navigation.
		 */
		public GregorianCalendar _calendar = new GregorianCalendar();
	}
