/*
 * Shows dose events as an expandable list whose groups, taken from a PillsByTimeCollection, each
 * hold a dose time and the PillEventItemView rows due at it. Data arrives through
 * setPillsCollection or getMissedEvents; getGroupView keeps every group expanded and getChildView
 * binds each row through a ChildHolder. setPillsCollection or getMissedEvents must run before a
 * row is selected: they fill the shared childBtns, and openContextPanelItem reads its Accept and
 * Cancel buttons without a null check. setSelectedPosition flags at most one row, and getChildView
 * then opens an ActionPanel on it. The panel's buttons and the delay dialogs change event status
 * and times through Session.DataAccessor, cancel the matching alarms, regroup the events and
 * refresh the calendar grid.
 */
package com.soldarel.pill.today;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.calendar.FragmentCalendar;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.dialogs.DialogDelay;
import com.soldarel.pill.dialogs.DialogDelay.DialogDelayType;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.TimeSetting;
import com.soldarel.pill.model.WeekTimesSettings;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.myschemes.FragmentSchemesList;
import com.soldarel.pill.notifications.CommonAlarmServiceHelper;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

class AdapterToday extends BaseExpandableListAdapter {
	/**
	 * Shared by every child action panel; each load sets its buttons afresh.
	 */
	final private ActionPanelButtonCollection childBtns = new ActionPanelButtonCollection();

	final private LayoutInflater inflater;
	private final Context context;
	/**
	 * Short time style in Session.currentLocale, read once here, so a later locale change does not
	 * reach this adapter.
	 */
	final private DateFormat timeFormat;
	/**
	 * Day of month and abbreviated month name, shown only when the bottom menu is on.
	 */
	final private DateFormat dateFormat;
	/**
	 * Backs every position lookup. The constructor creates it, and the loaders clear and refill it
	 * in place.
	 */
	PillsByTimeCollection pillsByTime = null;
	/**
	 * Declared as WinManagerFragment but always a FragmentTodayList from the constructor, so the
	 * casts in getChildView hold.
	 */
	private final WinManagerFragment fragmentTodayList;
	/**
	 * -1 means nothing is selected. A group of 0 or more with a child of -1 means the group itself
	 * is selected.
	 */
	private int selectedGroup = -1, selectedChild = -1;


	/**
	 * Stored as the row's tag so a recycled row skips findViewById. It also carries the row's
	 * scheme ID, which GoBack reads back through the tag, and the row's open action panel, or null
	 * when none is open.
	 */
	static final class ChildHolder {
		ImageView pillImage;
		ImageView dependencyImage;
		TextView schemeName;
		ActionPanel actionPanel = null;
		TextView schemeTime;
		TextView schemeDate;
		LinearLayout layoutTodayDataTime;
		long schemeID;
		LinearLayout layoutTodayContent;
		LinearLayout layoutTodayChild;
		View missedPillsIndicator;
	}

	public AdapterToday(FragmentTodayList fragmentTodayList, Context context) {
		this.fragmentTodayList = fragmentTodayList;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pillsByTime = new PillsByTimeCollection();
		timeFormat = DateFormat
				.getTimeInstance(DateFormat.SHORT, Session.currentLocale);
		dateFormat = new SimpleDateFormat("dd MMM", Session.currentLocale);
	}

	/**
	 * Toggles selection: calling (2,1) twice leaves both fields at -1 and nothing flagged. A child
	 * of -1 selects the group instead, because getChild returns null for -1. All flags are cleared
	 * before one is set, so at most one item is flagged.
	 */
	public void setSelectedPosition(int groupPosition, int childPosition) {
		if (selectedGroup == groupPosition && selectedChild == childPosition) {
			selectedChild = -1;
			selectedGroup = -1;
		} else {
			selectedGroup = groupPosition;
			selectedChild = childPosition;
		}
		unMarkSelected();
		if (selectedGroup >= 0)
			if (selectedChild >= 0)
				getChild(selectedGroup, selectedChild).setSelected(true);
			else
				getGroup(selectedGroup).setSelected(true);
		// Redraws so getChildView opens or closes panels to match the new flags.
		notifyDataSetChanged();
	}

	/**
	 * Clears the flag on every child and every group, so a stale selection anywhere in the list is
	 * dropped.
	 */
	private void unMarkSelected() {
		int gCount = getGroupCount();
		for (int groupIndex = 0; groupIndex < gCount; groupIndex++) {
			int chCount = getChildrenCount(groupIndex);
			for (int childIndex = 0; childIndex < chCount; childIndex++)
				getChild(groupIndex, childIndex).setSelected(false);
			getGroup(groupIndex).setSelected(false);
		}
	}

	/**
	 * Only empties the groups; the caller must call notifyDataSetChanged.
	 */
	public void clearPills() {
		if (pillsByTime == null) {
			pillsByTime = new PillsByTimeCollection();
		} else {
			pillsByTime.clear();
		}
	}
	
	/**
	 * Copies the groups into the existing collection rather than keeping the caller's object. It
	 * rebuilds childBtns with Accept, Cancel, Move and GoBack, so panels opened afterwards offer
	 * all four. It does not redraw.
	 */
	void setPillsCollection(PillsByTimeCollection pills){
		pillsByTime.clear();
		pillsByTime.addAll(pills);
		childBtns.clear();
		childBtns.add(new ActionPanelButton(false, false, ButtonType.Accept,
				true));
		childBtns.add(new ActionPanelButton(false, false, ButtonType.Cancel,
				true));
		childBtns.add(new ActionPanelButton(false, false, ButtonType.Move,
				true));
		childBtns.add(new ActionPanelButton(false, false, ButtonType.GoBack,
				true));
	}

	/**
	 * Fills the list with events up to endDate and keeps only Active or Delayed ones, so accepted
	 * and missed doses are skipped. childBtns is then rebuilt with only Accept and Cancel, which
	 * is why the panel code checks Move and GoBack for null. On RemoteException the groups keep
	 * whatever was added before the failure, are neither sorted nor redrawn, and childBtns keeps
	 * its previous buttons.
	 */
	public void getMissedEvents(GregorianCalendar endDate) {
		if (pillsByTime == null) {
			pillsByTime = new PillsByTimeCollection();
		} else {
			pillsByTime.clear();
		}
		PillEventCollection pills;
		try {
			Log.i(getClass().getName(),
					"  >>> getMissedEvents - Session.DataAccessor.getAllPillEventsByPeriod");
			// Passes -1, 0 and the end instant in milliseconds.
			pills = Session.DataAccessor.getAllPillEventsByPeriod(-1, 0,
					endDate.getTimeInMillis());
			for (PillEventItem event : pills) {
				if (!(event.pillStatus == PillStatus.Active || event.pillStatus == PillStatus.Delayed))
					continue;
				pillsByTime.addNewEvent(new PillEventItemView(event));
			}
			pillsByTime.sort();
			this.notifyDataSetChanged();
			childBtns.clear();
			childBtns.add(new ActionPanelButton(false, false, ButtonType.Accept,
					true));
			childBtns.add(new ActionPanelButton(false, false, ButtonType.Cancel,
					true));
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public int getGroupCount() {
		return pillsByTime.size();
	}

	/**
	 * Returns null for a child of -1, the value setSelectedPosition uses for a group-only
	 * selection. The group index is not checked here.
	 */
	@Override
	public PillEventItemView getChild(int groupPosition, int childPosition) {
		if (childPosition == -1)
			return null;

		return pillsByTime.get(groupPosition).events.get(childPosition);
	}

	/**
	 * Returns null for a negative group, so getChildrenCount reports 0 for it.
	 */
	@Override
	public PillsByTimeItem getGroup(int groupPosition) {
		if (groupPosition >= 0)
			return pillsByTime.get(groupPosition);
		else
			return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition) != null ? getGroup(groupPosition).events
				.size() : 0;
	}

	/**
	 * Uses the group's event date as its ID. hasStableIds returns false, so the list does not rely
	 * on these IDs across changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return pillsByTime.get(groupPosition).eventDate;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Expands each group the first time it is drawn, so groups never stay collapsed and the list
	 * reads as one flat run of doses.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_today_list_group, null);
		}

		// Assumes the adapter is attached directly to an ExpandableListView; any other parent
		// fails this cast.
		ExpandableListView eLV = (ExpandableListView) parent;

		if (!eLV.isGroupExpanded(groupPosition)) {
			eLV.expandGroup(groupPosition);
		}
		// The first group header is hidden; a recycled header is shown again for the others.
		if (groupPosition == 0) {
			convertView.findViewById(R.id.layoutGroup).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.layoutGroup).setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		final PillEventItemView item = getChild(groupPosition, childPosition);
		final PillsByTimeItem groupItem = getGroup(groupPosition);
		final ChildHolder ch;

		// Holder fields are looked up once when the row is inflated and then reused through the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_today_list_child_new, null);
			ch = new ChildHolder();
			ch.pillImage = (ImageView) convertView
					.findViewById(R.id.imageViewTodayPill);
			ch.dependencyImage = (ImageView) convertView
					.findViewById(R.id.imageViewTodayDependency);

			ch.schemeName = (TextView) convertView
					.findViewById(R.id.textViewTodaySchemeName);
			ch.layoutTodayContent = (LinearLayout) convertView
					.findViewById(R.id.layoutTodayContent);
			ch.layoutTodayChild = (LinearLayout) convertView
					.findViewById(R.id.layoutTodayChild);
			ch.layoutTodayDataTime = (LinearLayout) convertView
					.findViewById(R.id.layoutTodayDataTime);
			ch.schemeTime = (TextView) convertView
					.findViewById(R.id.textViewTodayChildTime);
			ch.schemeDate = (TextView) convertView
					.findViewById(R.id.textViewTodayChildDate);
			if (!((FragmentTodayList)fragmentTodayList).showBottomMenu)
				ch.schemeDate.setVisibility(View.GONE);
			ch.missedPillsIndicator = convertView
					.findViewById(R.id.viewMissedPills);
			convertView.setTag(ch);
		} else {
			ch = (ChildHolder) convertView.getTag();
		}
		// May be null when the scheme is not in the cache; the click handler and the panel code
		// below both check for this.
		final SchemeItem sItem = Session.adxCache.getSchemeById(item.event.schemeID);
		ch.schemeID = item.event.schemeID;
		// Rebuilt on every bind from the marker image and colour key, so a postpone icon set by a
		// handler lasts only until the next bind.
		item.pillImage = MainActivity.winManager.getBitmapFromMemCache(
				SchemeItem.getImageResource(item.event.markerImage.intern(),
						item.event.markerColor.intern()));
		ch.schemeTime.setText(timeFormat.format(item.event.newEventDate)
				.intern());
		ch.schemeDate.setText(dateFormat.format(item.event.newEventDate)
				.intern());
		// Accepted and missed doses show their status image in the dimmed text colour and never
		// the overdue marker. Other doses show the pill image and are marked overdue once their
		// current time has passed.
		if ((item.event.pillStatus == PillStatus.Missed)
				|| (item.event.pillStatus == PillStatus.Accepted)) {
			ch.schemeName.setTextColor(context.getResources().getColor(
					R.color.today_accept_text));
			ch.pillImage.setImageBitmap(item.statusImage);
			ch.missedPillsIndicator.setVisibility(View.INVISIBLE);
		} else {
			ch.schemeName.setTextColor(context.getResources().getColor(
					R.color.color_main_text));
			ch.pillImage.setImageBitmap(item.pillImage);
			if (item.event.newEventDate < System.currentTimeMillis()) {
				ch.missedPillsIndicator.setVisibility(View.VISIBLE);
			} else {
				ch.missedPillsIndicator.setVisibility(View.INVISIBLE);
			}
		}

		// Only the first child of a group gets the time click, and only when the bottom menu is
		// off and the scheme is neither completed nor deleted; a recycled row drops its old one.
		// The listener delays every dose in the group together.
		ch.layoutTodayDataTime.setOnClickListener(null);
		if ((childPosition == 0) && !((FragmentTodayList)fragmentTodayList).showBottomMenu) {
			if ((sItem != null)
					&& (!(sItem.state == SchemeState.Completed || sItem.state == SchemeState.Deleted))) {
				ch.layoutTodayDataTime
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								groupItem.setSelected(true);
								notifyDataSetChanged();
								// The dialog opens preset to 15 minutes, with its checkbox shown.
								DialogDelay dlg = new DialogDelay(item.event,
										DialogDelayType.Delay);
								dlg.setTitle(context
										.getString(R.string.ui_dialog_delay));
								Bundle args = new Bundle();
								args.putInt("Delay", 15);
								dlg.setCheckBoxVisible(true);
								dlg.setArguments(args);
								dlg.setOnEditDialogListener(new OnEditDialogListener() {
									public void updateResult(String tag,
											Object result) {
										// A null result means the dialog closed without a choice;
										// only the group highlight is cleared below.
										if (result != null) {
											// Cancels the alarm at the first child's time, which
											// every dose in the group shares.
											CommonAlarmServiceHelper
													.cancelAlarmByTime(context,
															item.event.newEventDate,
															true);
											for (PillEventItemView pItem : groupItem.events) {
												int delay;
												// A result of 0 puts every dose in the group back on
												// its scheduled time and makes it Active.
												if (((Integer) result == 0)) {
													pItem.event.newEventDate = pItem.event.eventDate;
													pItem.event.setPillStatus(
															Session.DataAccessor,
															PillStatus.Active,
															true);
												} else if (tag == "DialogDelay") {
													delay = (Integer) result;
													pItem.event.newEventDate += delay * 60000;
													if (pItem.event.pillStatus == PillStatus.Active)
														pItem.event
																.setPillStatus(
																		Session.DataAccessor,
																		PillStatus.Delayed,
																		true);
													else
														pItem.event
																.setPillStatus(
																		Session.DataAccessor,
																		pItem.event.pillStatus,
																		true);
													// The postpone icon lasts until the next bind
													// recomputes the pill image.
													pItem.pillImage = MainActivity.winManager
															.getBitmapFromMemCache("ic_pills_postpone");
												} else {
													// move the dose time in the scheme itself for this weekday;
													// a dose whose scheme is not in the cache stays as it is
													SchemeItem sItem = Session.adxCache
															.getSchemeById(pItem.event.schemeID);
													if (sItem == null)
														continue;
													try {
														// Deletes the scheme's Delayed events that fall on
														// the same weekday and have the same dose index,
														// each removed at its own moved time. The weekday
														// comes from the dose's time before the shift.
														PillEventCollection delayedPills = Session.DataAccessor
																.getPillsByStatus(
																		pItem.event.schemeID,
																		PillStatus.Delayed
																				.getId());
														GregorianCalendar dayOfWeekCurrent = new GregorianCalendar();
														dayOfWeekCurrent
																.setTimeInMillis(pItem.event.newEventDate);
														int dayOfWeek = dayOfWeekCurrent
																.get(Calendar.DAY_OF_WEEK);
														GregorianCalendar cal1 = new GregorianCalendar();
														for (PillEventItem itemDelayed : delayedPills) {
															cal1.setTimeInMillis(itemDelayed.eventDate);
															if (cal1.get(Calendar.DAY_OF_WEEK) == dayOfWeek)
																if (itemDelayed.indexPills == pItem.event.indexPills) {

																	Session.DataAccessor
																			.deletePillsPeriod(
																					pItem.event.schemeID,
																					itemDelayed.newEventDate,
																					itemDelayed.newEventDate,
																					false);
																}
														}
														delay = (Integer) result;
														pItem.event.newEventDate += delay * 60000;

														// Replaces this dose index's time for the weekday
														// with the time of day after the shift. If
														// clearTimeFields returns local midnight, a dose at
														// 08:15 stores 29,700,000.
														WeekTimesSettings weekTimesSettingsDelay = sItem.weekTimesSettings;

														weekTimesSettingsDelay
																.removeTime(
																		pItem.event.indexPills,
																		dayOfWeek);
														weekTimesSettingsDelay
																.add(new TimeSetting(
																		pItem.event.indexPills,
																		(int) (pItem.event.newEventDate - CommonSchemeItemHelper
																				.clearTimeFields(pItem.event.newEventDate)),
																		dayOfWeek));
														sItem.weekTimesSettings = weekTimesSettingsDelay;

														// The TimeSetting list was changed in place on the
														// cached scheme, so this saves the cached object
														// itself.
														Session.DataAccessor.updateScheme(sItem, false);

													} catch (RemoteException e2) {
														e2.printStackTrace();
													}

												}
												// Each dose refreshes its view fields inside the
												// loop. Regrouping waits until all doses have moved,
												// because their shared time has changed.
												pItem.initData();
											}
											pillsByTime.regroupEvents();
										}
										// Runs whether or not a choice was made, so the group
										// highlight never outlives the dialog.
										groupItem.setSelected(false);
										notifyDataSetChanged();
									}
								});
								dlg.show(fragmentTodayList.getFragmentManager(),
										"DialogDelay");
							}
						});
			}

		}
		// Only the first child, or a selected row, shows the time, so each group reads as one time
		// label.
		if ((childPosition == 0) || item.isSelected) {			
			ch.schemeTime.setVisibility(View.VISIBLE);
			if (((FragmentTodayList)fragmentTodayList).showBottomMenu) {
				ch.schemeDate.setVisibility(View.VISIBLE);
			}			
		} else {
			ch.schemeTime.setVisibility(View.INVISIBLE);
			if (((FragmentTodayList)fragmentTodayList).showBottomMenu) {
				ch.schemeDate.setVisibility(View.INVISIBLE);
			}				
		}
		
		// A panel opens only for a selected row whose scheme is cached. An Active scheme gets the
		// full panel; any other state gets the reduced one, which hides GoBack for a Deleted
		// scheme. That visibility is written into the shared childBtns before the panel is built.
		if ((item.isSelected)&&(sItem!=null)) {	
			if (sItem.state == SchemeState.Active) ch.actionPanel = openContextPanelItem(
					(ViewGroup) convertView, groupPosition, childPosition,
					ch.actionPanel);
			else { // scheme is not active
				ActionPanelButton btn=childBtns.findButton(ButtonType.GoBack);				
				if (btn!=null) btn.visible = sItem.state != SchemeState.Deleted;							
				ch.actionPanel = openContextPanelItemForRemoved(
						(ViewGroup) convertView, groupPosition, childPosition,
						ch.actionPanel);
			}	
		} else
			ch.actionPanel = closeContextPanel(ch.actionPanel);
		// Highlighting is separate from selection and only changes the row colours.
		if (item.isHighlighted) {

			convertView
					.setBackgroundResource(R.color.color_item_selected);
			ch.layoutTodayContent
					.setBackgroundResource(R.color.color_item_selected);
		} else {
			convertView
					.setBackgroundResource(R.color.color_wizard_header_background);
			ch.layoutTodayContent
					.setBackgroundResource(R.color.color_calendar_text);
		}
		// The image is set even when it is null, which clears a bitmap left in a recycled row.
		if (item.foodImage == null) {
			ch.dependencyImage.setVisibility(View.GONE);
		} else {
			ch.dependencyImage.setVisibility(View.VISIBLE);
		}
		ch.dependencyImage.setImageBitmap(item.foodImage);
		ch.schemeName.setText(item.event.schemeName.intern());

		return convertView;
	}

	/**
	 * Always returns null, so the holder drops its panel reference and a new panel is built on the
	 * next selection; the hidden panel leaves the row.
	 */
	private ActionPanel closeContextPanel(ActionPanel actionPanel) {
		if (actionPanel != null) {
			actionPanel.setVisibleNavigation(View.INVISIBLE, true);
			actionPanel.removeWhenHidden();
			actionPanel = null;
		}
		return actionPanel;
	}

	/**
	 * Builds a panel only when the holder has none, so the panel and its listener keep the event
	 * the row showed when it was built, for as long as the row stays selected. It returns the
	 * panel so the caller can store it in the holder.
	 */
	private ActionPanel openContextPanelItem(final ViewGroup place,
			final int groupPosition, final int childPosition, ActionPanel actionPanel) {
		final View fv = place;
		final PillEventItemView pItemView = getChild(groupPosition, childPosition);
		final PillEventItem pItem = getChild(groupPosition, childPosition).event;
		if (actionPanel == null) {
			actionPanel = new ActionPanel(context, ActionPanelTheme.dark, 62);
			// Forces GoBack visible again, because the reduced panel may have hidden it on the
			// shared childBtns.
			if (childBtns.findButton(ButtonType.GoBack)!=null) 
				childBtns.findButton(ButtonType.GoBack).visible = true;		
			// Accept and Cancel are marked from the current status, and Move is marked when the
			// dose has left its scheduled time.
			childBtns.findButton(ButtonType.Accept).selected = pItem.pillStatus == PillStatus.Accepted;
			childBtns.findButton(ButtonType.Cancel).selected = pItem.pillStatus == PillStatus.Missed;
			if (childBtns.findButton(ButtonType.Move) != null)
				childBtns.findButton(ButtonType.Move).selected = pItem.eventDate != pItem.newEventDate;
			actionPanel.addButtons(childBtns);

			// Looked up once per panel. Every click first sets internalAction to true; a move to
			// another day, a change to the scheme, or a dismissed dialog sets it back to false.
			FragmentCalendar fCalendar = ((FragmentCalendar) MainActivity.winManager
					.getScreen("FragmentCalendar").getFragmentByClass(
							FragmentCalendar.class));
			actionPanel
					.setOnClickListener(new ActionPanelButtonClick() {

						@Override
						public void onClick(ActionPanel sender, View v,
								ButtonType type) {
							fCalendar.internalAction = true;
							switch (type) {
							// Switches to the schemes list and selects the scheme of whatever row
							// now holds this panel, read through the row's tag.
							case GoBack:
								MainActivity.winManager
										.showScreen("FragmentSchemesList");
								FragmentSchemesList fSchemesList = ((FragmentSchemesList) MainActivity.winManager
										.getScreen("FragmentSchemesList")
										.getFragmentByClass(FragmentSchemesList.class));

								ChildHolder ch = (ChildHolder) fv.getTag();
								fSchemesList.selectScheme(ch.schemeID);

								break;
							case Move:
								DialogDelay dlg = new DialogDelay(pItem,
										DialogDelayType.Delay);
								dlg.setTitle(context
										.getString(R.string.ui_dialog_delay));
								Bundle args = new Bundle();
								args.putInt("Delay", 15);
								dlg.setArguments(args);
								final SchemeItem sItem = Session.adxCache.getSchemeById(pItem.schemeID);
								dlg.setCheckBoxVisible(true);
								dlg.setOnEditDialogListener(new OnEditDialogListener() {
									public void updateResult(String tag,
											Object result) {
										if (result != null) {
											// Start of the day before the shift. For example,
											// 23:50 plus 15 minutes lands on the next day, which
											// differs from this value and clears internalAction.
											long oldDate = CommonSchemeItemHelper.clearTimeFields(pItem.newEventDate);
											CommonAlarmServiceHelper
													.cancelAlarmByTime(context,
															pItem.newEventDate,
															true);
											if (tag == "DialogDelay") {
												int delay = (Integer) result;
												// 0 puts the dose back on its scheduled time, makes
												// it Active and unmarks Move.
												if (delay == 0) {
													pItem.newEventDate = pItem.eventDate;
													pItem.setPillStatus(
															Session.DataAccessor,
															PillStatus.Active,
															true);
													sender.getButtons().setSelected(
															ButtonType.Move, false);
												} else {
													pItem.newEventDate += (Integer) result * 60000;
													if (oldDate != CommonSchemeItemHelper.clearTimeFields(pItem.newEventDate))
														fCalendar.internalAction = false; 
													// Only an Active dose becomes Delayed and marks
													// Move; other statuses are saved again as they are.
													if (pItem.pillStatus == PillStatus.Active){
														pItem.setPillStatus(
																Session.DataAccessor,
																PillStatus.Delayed,
																true);
														sender.getButtons().setSelected(
																ButtonType.Move, true);
													}	
													else
														pItem.setPillStatus(
																Session.DataAccessor,
																pItem.pillStatus,
																true);
													pItemView.pillImage = MainActivity.winManager
															.getBitmapFromMemCache("ic_pills_postpone");
												}

												// Redraws the buttons after the mark changes and
												// regroups, because the dose's time, and so possibly
												// its group, has changed.
												sender.forceCreateButtons();
												pItemView.initData();
												pillsByTime.regroupEvents();
												notifyDataSetChanged();
											} else {
												// move the dose time in the scheme itself for this weekday
												try {
													// Same weekday rewrite as the group click, but for
													// this single dose, and the scheme is saved with
													// true.
													PillEventCollection delayedPills = Session.DataAccessor
															.getPillsByStatus(
																	pItem.schemeID,
																	PillStatus.Delayed
																			.getId());
													GregorianCalendar dayOfWeekCurrent = new GregorianCalendar();
													dayOfWeekCurrent
															.setTimeInMillis(pItem.newEventDate);
													int dayOfWeek = dayOfWeekCurrent
															.get(Calendar.DAY_OF_WEEK);
													GregorianCalendar cal1 = new GregorianCalendar();
													for (PillEventItem itemDelayed : delayedPills) {
														cal1.setTimeInMillis(itemDelayed.eventDate);
														if (cal1.get(Calendar.DAY_OF_WEEK) == dayOfWeek)
															if (itemDelayed.indexPills == pItem.indexPills) {

																Session.DataAccessor
																		.deletePillsPeriod(
																				pItem.schemeID,
																				itemDelayed.newEventDate,
																				itemDelayed.newEventDate,
																				false);
															}
													}
													pItem.newEventDate += (Integer) result * 60000;
													fCalendar.internalAction = false;	

													WeekTimesSettings weekTimesSettingsDelay = sItem.weekTimesSettings;

													weekTimesSettingsDelay
															.removeTime(
																	pItem.indexPills,
																	dayOfWeek);
													weekTimesSettingsDelay
															.add(new TimeSetting(
																	pItem.indexPills,
																	(int) (pItem.newEventDate - CommonSchemeItemHelper
																			.clearTimeFields(pItem.newEventDate)),
																	dayOfWeek));
													sItem.weekTimesSettings = weekTimesSettingsDelay;

													Session.DataAccessor
															.updateScheme(
																	sItem, true);

													pItemView.initData();		
													pillsByTime.regroupEvents();
													notifyDataSetChanged();

												} catch (RemoteException e2) {
													e2.printStackTrace();
												}

											}
										}
										else {
																	
											// The dialog closed without a choice, so
											// internalAction goes back to false.
											fCalendar.internalAction = false;
										}
									}
								});
								dlg.show(fragmentTodayList.getFragmentManager(),
										"DialogDelay");
								break;
							// Toggles the dose: an Accepted dose goes back to Active, and any
							// other status cancels its alarm and becomes Accepted. Both marks are
							// cleared first, so Accept and Cancel are never marked together.
							case Accept:
								clearActionButtons(sender);
								if (pItem.pillStatus == PillStatus.Accepted) {
									pItem.setPillStatus(Session.DataAccessor,
											PillStatus.Active, true);
									sender.getButtons().setSelected(
											ButtonType.Accept, false);
								} else {
									CommonAlarmServiceHelper.cancelAlarmByTime(
											context, pItem.newEventDate, true);
									pItem.setPillStatus(Session.DataAccessor,
											PillStatus.Accepted, true);
									sender.getButtons().setSelected(
											ButtonType.Accept, true);
								}
								sender.forceCreateButtons();
								pItemView.initData();
								notifyDataSetChanged();
								break;
							// Mirrors Accept using Missed: a Missed dose goes back to Active, and
							// any other status cancels its alarm and becomes Missed.
							case Cancel:
								clearActionButtons(sender);
								if (pItem.pillStatus == PillStatus.Missed) {
									pItem.setPillStatus(Session.DataAccessor,
											PillStatus.Active, true);
									sender.getButtons().setSelected(
											ButtonType.Cancel, false);
								} else {
									CommonAlarmServiceHelper.cancelAlarmByTime(
											context, pItem.newEventDate, true);
									pItem.setPillStatus(Session.DataAccessor,
											PillStatus.Missed, true);
									sender.getButtons().setSelected(
											ButtonType.Cancel, true);
								}
								sender.forceCreateButtons();
								pItemView.initData();
								notifyDataSetChanged();
								break;
							default:
								break;
							}
							// Runs after every button, including Move, which refreshes here before
							// its dialog has returned.
							fCalendar.updateCalendarGrid();
						}

					});

			actionPanel.forceCreateButtons();
			place.addView(actionPanel);

			actionPanel.setVisibleNavigation(ActionPanel.VISIBLE, true);
		}
		actionPanel.getButtons()
				.clearSelection();
		// Move stays marked whenever the dose has been moved off its scheduled time, so the panel
		// reflects a pending delay after every reopen.
		if (pItem.eventDate != pItem.newEventDate)
			childBtns.setSelected(ButtonType.Move, true);
		return actionPanel;
	}

	/**
	 * The panel for schemes that are not Active. Move only shifts or resets the time and keeps the
	 * status. Accept and Cancel always set their status rather than toggling it.
	 */
	private ActionPanel openContextPanelItemForRemoved(final ViewGroup place,
			final int groupPosition, final int childPosition, ActionPanel actionPanel) {
		final View fv = place;
		final PillEventItemView pItemView = getChild(groupPosition, childPosition);
		final PillEventItem pItem = getChild(groupPosition, childPosition).event;
		if (actionPanel == null) {
			actionPanel = new ActionPanel(context, ActionPanelTheme.dark, 62);

			childBtns.findButton(ButtonType.Accept).selected = pItem.pillStatus == PillStatus.Accepted;
			childBtns.findButton(ButtonType.Cancel).selected = pItem.pillStatus == PillStatus.Missed;
			actionPanel.addButtons(childBtns);

			FragmentCalendar fCalendar = ((FragmentCalendar) MainActivity.winManager
					.getScreen("FragmentCalendar").getFragmentByClass(
							FragmentCalendar.class));
			actionPanel
					.setOnClickListener(new ActionPanelButtonClick() {

						@Override
						public void onClick(ActionPanel sender, View v,
								ButtonType type) {
							fCalendar.internalAction = true;						
							switch (type) {
							case GoBack:
								MainActivity.winManager
										.showScreen("FragmentSchemesList");
								FragmentSchemesList fSchemesList = ((FragmentSchemesList) MainActivity.winManager
										.getScreen("FragmentSchemesList")
										.getFragmentByClass(FragmentSchemesList.class));

								ChildHolder ch = (ChildHolder) fv.getTag();
								fSchemesList.selectScheme(ch.schemeID);

								break;
							case Move:
								DialogDelay dlg = new DialogDelay(pItem,
										DialogDelayType.Delay);
								dlg.setTitle(context
										.getString(R.string.ui_dialog_delay));
								Bundle args = new Bundle();
								args.putInt("Delay", 15);
								dlg.setArguments(args);
								dlg.setOnEditDialogListener(new OnEditDialogListener() {
									public void updateResult(String tag,
											Object result) {
										if (result != null) {
											long oldDate = CommonSchemeItemHelper.clearTimeFields(pItem.newEventDate);
											// Only this tag acts on the dose, and the alarm is
											// cancelled only in that case; any other tag leaves
											// the dose unchanged.
											if (tag == "DialogDelay") {
												CommonAlarmServiceHelper
														.cancelAlarmByTime(
																context,
																pItem.newEventDate,
																true);
												int delay = (Integer) result;
												// 0 puts the dose back on its scheduled time without
												// changing its status.
												if (delay == 0) {
													pItem.newEventDate = pItem.eventDate;												
												} else {
													pItem.newEventDate += (Integer) result * 60000;
													if (oldDate != CommonSchemeItemHelper.clearTimeFields(pItem.newEventDate))
														fCalendar.internalAction = false;	
												}
												// Saves the status unchanged so that the new time is
												// stored.
												pItem.setPillStatus(
														Session.DataAccessor,
														pItem.pillStatus,
														true);

												sender.forceCreateButtons();
												pItemView.initData();
												pillsByTime.regroupEvents();
												notifyDataSetChanged();
											}
										}
									}
								});
								dlg.show(fragmentTodayList.getFragmentManager(),
										"DialogDelay");
								break;
							// Always sets Accepted, even when the dose is already Accepted, and
							// unmarks Cancel.
							case Accept:
								clearActionButtons(sender);
								pItem.setPillStatus(Session.DataAccessor,
										PillStatus.Accepted, true);
								sender.getButtons().setSelected(
										ButtonType.Accept, true);
								sender.getButtons().setSelected(
										ButtonType.Cancel, false);
								sender.forceCreateButtons();
								pItemView.initData();
								notifyDataSetChanged();
								break;
							// Always sets Missed and unmarks Accept.
							case Cancel:
								clearActionButtons(sender);
								pItem.setPillStatus(Session.DataAccessor,
										PillStatus.Missed, true);
								sender.getButtons().setSelected(
										ButtonType.Cancel, true);
								sender.getButtons().setSelected(
										ButtonType.Accept, false);
								sender.forceCreateButtons();
								pItemView.initData();
								notifyDataSetChanged();
								break;
							default:
								break;
							}
							fCalendar.updateCalendarGrid();
						}

					});

			actionPanel.forceCreateButtons();
			place.addView(actionPanel);

			actionPanel.setVisibleNavigation(ActionPanel.VISIBLE, true);
		}
		actionPanel.getButtons()
				.clearSelection();
		if (pItem.eventDate != pItem.newEventDate)
			childBtns.setSelected(ButtonType.Move, true);
		return actionPanel;
	}

	/**
	 * Unmarks both buttons so that a handler can then mark only its own.
	 */
	private void clearActionButtons(ActionPanel sender) {
		sender.getButtons().setSelected(
				ButtonType.Cancel, false);
		sender.getButtons().setSelected(
				ButtonType.Accept, false);
	}

	/**
	 * Every row is selectable, so a click on any dose reaches the list.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
