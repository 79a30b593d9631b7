/*
 * Shows schemes in an expandable list grouped by scheme state, with an action panel inside the
 * selected row. setSchemes wraps each model item in an ExtSchemeItem and files it in a
 * SchemesByStateCollection, whose groups and schemes become the list's groups and children.
 * setSelection marks one scheme, and getChildView then opens the panel on that row through
 * openContextPanel and closes it on the others. Panel clicks change the scheme's state, regroup
 * the collection, refresh the adapter and notify the registered DataSetChangedListener. All panels
 * share one button collection, menuBtns, whose first slot and Complete visibility are rewritten
 * before each new panel is filled.
 */
package com.soldarel.pill.myschemes;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.dialogs.DialogQuestion;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.notifications.CommonAlarmServiceHelper;
import com.soldarel.pill.settings.FunctionalType;
import com.soldarel.pill.today.DataSetChangedListener;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.wizard.FragmentWizard;

class AdapterSchemesList extends BaseExpandableListAdapter {
	
	/**
	 * Selects the scheme with the given id, or deselects it if it was already selected, and
	 * deselects every other id. For example, calling it twice with the same id leaves nothing
	 * selected.
	 */
	public void setSelection(long schemeID) {
		Log.i(this.getClass().getName(), "setSelection:" + schemeID);
		for (SchemesByState schemesGroup : schemesCollection) {
			for (ExtSchemeItem scheme : schemesGroup.schemes) {
				scheme.selected = scheme.item.id == schemeID
						&& scheme.selected == false;
			}
		}
		// Redraws the rows so getChildView opens or closes panels to match the new flags.
		AdapterSchemesList.this.notifyDataSetChanged();
	}

	/**
	 * Fills the groups from the given list, then builds the panel buttons in the order Pause,
	 * Complete, Edit, Delete; slot 0 is the state button that later gets swapped between Start,
	 * Pause and ReStart.
	 */
	public AdapterSchemesList(Context context, SchemeItemsCollection list,
			Fragment sender) {
		super();
		parentFragment = sender;
		this.lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		this.schemesCollection = new SchemesByStateCollection();
		this.setSchemes(list);

		this.menuBtns = new ActionPanelButtonCollection();

		this.menuBtns.add(new ActionPanelButton(false, false, ButtonType.Pause,
				true));
		this.menuBtns.add(new ActionPanelButton(false, false,
				ButtonType.Complete, true));
		this.menuBtns.add(new ActionPanelButton(false, false, ButtonType.Edit,
				true));
		this.menuBtns.add(new ActionPanelButton(false, false, ButtonType.Delete,
				true));
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}

	/**
	 * Owner fragment whose FragmentManager shows the yes/no dialogs.
	 */
	private final Fragment parentFragment;
	private final LayoutInflater lInflater;

	private final SchemesByStateCollection schemesCollection;

	private final Context context;
	/**
	 * Button set shared by every panel this adapter builds; the click handler edits it and then
	 * calls forceCreateButtons on the clicked panel.
	 */
	private final ActionPanelButtonCollection menuBtns;

	/**
	 * Reloads from the session cache, replacing all groups.
	 */
	public void update() {
		this.setSchemes(Session.adxCache.schemes);
	}

	/**
	 * Rebuilds all groups from scratch: clear, wrap, file by state, then sort. A null list leaves
	 * the adapter empty, and the list is refreshed in both cases.
	 */
	void setSchemes(SchemeItemsCollection list) {
		this.schemesCollection.clear();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// Only a list with exactly one item starts with that item selected, so its panel
				// shows without a tap.
				ExtSchemeItem eP = new ExtSchemeItem(list.get(i),
						list.size() == 1, this.context);
				this.schemesCollection.addNewScheme(eP);
			}
			this.schemesCollection.sort();
		}
		AdapterSchemesList.this.notifyDataSetChanged();
	}

	/**
	 * Hides the panel, takes it out of the row once hidden and returns null so the holder drops
	 * its panel reference; the next open then builds a new panel with buttons for the scheme's
	 * current state.
	 */
	private ActionPanel closeContextPanel(final ViewGroup place,
			ActionPanel contextMenu) {

		if (contextMenu != null) {
			contextMenu.setVisibleNavigation(View.INVISIBLE, true);
			contextMenu.removeWhenHidden();
		}

		return null;
	}

	/**
	 * Shows the panel for a child row, building it when null is passed, so callers must store the
	 * return value back in the holder. While the app navigation in the action bar is visible it
	 * only hides an existing panel and returns it as is, so no panel opens over the navigation.
	 */
	private ActionPanel openContextPanel(final ViewGroup place,
			final int groupPosition, final int childPosition,
			ActionPanel contextMenu, boolean visible) {
		if (MainActivity.winManager.getActionBar().isAppNavigationVisible()) {
			if (contextMenu != null) {
				contextMenu.setVisibleNavigation(View.INVISIBLE, true);
			}
			return contextMenu;
		}

		final ExtSchemeItem extItem = this.getChild(groupPosition,
				childPosition);

		// A new panel takes its buttons from the scheme's current state: slot 0 becomes Start for
		// Paused, Pause for Active and ReStart for Completed, and Complete is hidden only for
		// completed schemes.
		if (contextMenu == null) {
			contextMenu = new ActionPanel(context, ActionPanelTheme.dark, 62);

			switch (extItem.item.state) {
			case Paused:
				this.menuBtns.set(0, new ActionPanelButton(false, false,
						ButtonType.Start, true));
				break;
			case Active:
				this.menuBtns.set(0, new ActionPanelButton(false, false,
						ButtonType.Pause, true));
				break;
			case Completed:
				this.menuBtns.set(0, new ActionPanelButton(false, false,
						ButtonType.ReStart, true));
				break;
			default:
				break;
			}

			this.menuBtns.findButton(ButtonType.Complete).visible = extItem.item.state == SchemeState.Completed ? false
					: true;

			contextMenu
					.addButtons(this.menuBtns)
					.setOnClickListener(new ActionPanelButtonClick() {

						@Override
						public void onClick(ActionPanel sender, View v,
								ButtonType type) {
							// Looked up on each click because ReStart and Edit hand the scheme id
							// to the wizard before showing its screen.
							FragmentWizard fWizard = (FragmentWizard) MainActivity.winManager
									.getScreen("FragmentWizard")
									.getFragmentByClass(FragmentWizard.class);
							int runningCount;

							switch (type) {
							case ReStart:
								runningCount = Session.adxCache
										.getRunningSchemesCount();
								// Under functional type SET_LF, restart is refused while one or
								// more schemes are running; a yes/no dialog appears instead and
								// only Ok calls buy. For example, a running count of 1 shows the
								// dialog and 0 restarts.
								if (Session.isFF == FunctionalType.SET_LF
										&& runningCount >= 1) {
									final DialogQuestion dlgQ = new DialogQuestion(
											context);
									dlgQ.setBtnOkText(context
											.getString(R.string.ui_button_yes));
									dlgQ.setBtnCancelText(context
											.getString(R.string.ui_button_no));
									dlgQ.setQuestionText(context
											.getString(R.string.ui_limited_version));
									dlgQ.setTitle(context
											.getString(R.string.ui_trial_version_title));

									dlgQ.setOnEditDialogListener(new OnEditDialogListener() {

										@Override
										public void updateResult(String tag,
												Object result) {
											switch ((DialogQuestion.Results) result) {
											case Ok:
												Session.mainActivity.buy();
												break;

											default:
												break;
											}
										}
									});

									dlgQ.show(parentFragment
											.getFragmentManager(),
											"DialogQuestion");
								} else {
									// ReStart changes no state here: it deselects the row,
									// regroups and refreshes, then opens the wizard for this
									// scheme id with isRestart set.
									extItem.selected = false;
									AdapterSchemesList.this.schemesCollection
											.regroupSchemes();
									AdapterSchemesList.this
											.notifyDataSetChanged();
									// Called without a null check, so setOnDataSetChangedListener
									// must run before any state button is pressed.
									AdapterSchemesList.this.listenerDataSet
											.onDataSetChanged();
									FragmentWizard.isRestart = true;
									fWizard.PrepareToEditSchemeItem(extItem.item.id);
									MainActivity.winManager
											.showScreen("FragmentWizard");
									// Slot 0 and Complete go back to the Active layout and the
									// clicked panel is rebuilt from them.
									AdapterSchemesList.this.menuBtns
											.set(0,
													new ActionPanelButton(
															false, false,
															ButtonType.Pause,
															true));
									AdapterSchemesList.this.menuBtns
											.findButton(ButtonType.Complete).visible = true;

									sender.forceCreateButtons();
								}
								break;
							case Start:
								runningCount = Session.adxCache
										.getRunningSchemesCount();
								// Start is under the same running-scheme limit as ReStart.
								if (Session.isFF == FunctionalType.SET_LF
										&& runningCount >= 1) {
									final DialogQuestion dlgQ = new DialogQuestion(
											context);
									dlgQ.setBtnOkText(context
											.getString(R.string.ui_button_yes));
									dlgQ.setBtnCancelText(context
											.getString(R.string.ui_button_no));
									dlgQ.setQuestionText(context
											.getString(R.string.ui_limited_version));
									dlgQ.setTitle(context
											.getString(R.string.ui_trial_version_title));

									dlgQ.setOnEditDialogListener(new OnEditDialogListener() {

										@Override
										public void updateResult(String tag,
												Object result) {
											switch ((DialogQuestion.Results) result) {
											case Ok:
												Session.mainActivity.buy();
												break;

											default:
												break;
											}
										}
									});

									dlgQ.show(parentFragment
											.getFragmentManager(),
											"DialogQuestion");
								} else {

									// The state changes before regroupSchemes so the scheme moves
									// into the group for its new state.
									extItem.item.turnActiveMode();

									extItem.selected = false;

									AdapterSchemesList.this.schemesCollection
											.regroupSchemes();
									AdapterSchemesList.this
											.notifyDataSetChanged();
									AdapterSchemesList.this.listenerDataSet
											.onDataSetChanged();

									AdapterSchemesList.this.menuBtns
											.set(0,
													new ActionPanelButton(
															false, false,
															ButtonType.Pause,
															true));
									sender.forceCreateButtons();

								}
								break;
							case Pause:
								// отменяем будильники

								CommonAlarmServiceHelper
										.clearNotifications(context);
								CommonAlarmServiceHelper
										.cancelAlarm(Session.DataAccessor,
												context, extItem.item.id);

								extItem.item.turnPauseMode();

								extItem.selected = false;
								AdapterSchemesList.this.schemesCollection
										.regroupSchemes();
								AdapterSchemesList.this
										.notifyDataSetChanged();
								AdapterSchemesList.this.listenerDataSet
										.onDataSetChanged();

								AdapterSchemesList.this.menuBtns.set(0,
										new ActionPanelButton(false, false,
												ButtonType.Start, true));
								sender.forceCreateButtons();

								break;
							case Complete:
								// отменяем будильники
								CommonAlarmServiceHelper
										.clearNotifications(context);
								CommonAlarmServiceHelper
										.cancelAlarm(Session.DataAccessor,
												context, extItem.item.id);
								// Complete also hides its own button, because a completed scheme
								// gets ReStart in slot 0 and no Complete.
								extItem.item.turnCompletedMode();
								extItem.selected = false;
								AdapterSchemesList.this.schemesCollection
										.regroupSchemes();
								AdapterSchemesList.this
										.notifyDataSetChanged();
								AdapterSchemesList.this.listenerDataSet
										.onDataSetChanged();
								AdapterSchemesList.this.menuBtns.set(0,
										new ActionPanelButton(false, false,
												ButtonType.ReStart, true));
								AdapterSchemesList.this.menuBtns
										.findButton(ButtonType.Complete).visible = false;
								sender.forceCreateButtons();
								break;
							case Edit:
								// Edit clears the isRestart flag that ReStart sets before handing
								// the scheme id to the wizard.
								FragmentWizard.isRestart = false;
								fWizard.PrepareToEditSchemeItem(extItem.item.id);

								MainActivity.winManager.showScreen("FragmentWizard");
								break;
							case Delete:
								// Asks for confirmation; only Ok marks the scheme deleted.
								DialogQuestion dlg = new DialogQuestion(context);
								dlg.setBtnOkText(context
										.getString(R.string.ui_dialog_button_remove));
								dlg.setBtnCancelText(context
										.getString(R.string.ui_dialog_button_cancel));

								dlg.setTitle(context
										.getString(R.string.ui_dialog_button_remove));
								dlg.setQuestionText(context
										.getString(R.string.ui_dialog_delete_scheme));
								dlg.show(parentFragment
										.getFragmentManager(), "DialogQuestion");
								dlg.setOnEditDialogListener(new OnEditDialogListener() {

									@Override
									public void updateResult(String tag,
											Object result) {
										switch ((DialogQuestion.Results) result) {
										case Ok:
											extItem.item
													.turnDeletedMode();
											break;
										default:
											break;
										}
										// Runs for Ok and for any other answer alike, so the
										// schemes list screen is shown after either.
										MainActivity.winManager.showScreen("FragmentSchemesList");
									}
								});

								break;
							default:
								break;
							}
						}
					}).forceCreateButtons();

			// Attached to the row only when first built; later calls reuse the attached panel.
			place.addView(contextMenu);

		}
		// Shown on every call, for a new or a reused panel.
		contextMenu.setVisibleNavigation(View.VISIBLE, true);
		return contextMenu;
	}

	@Override
	public ExtSchemeItem getChild(int groupPosition, int childPosition) {
		// Position -1 is read as the first child, e.g. getChild(0, -1) returns the first scheme of
		// group 0.
		if (childPosition == -1) {
			childPosition = 0;
		}
		return this.schemesCollection.get(groupPosition).schemes
				.get(childPosition);
	}

	/**
	 * Total schemes across all groups; getChildView uses it to spot the one-scheme case.
	 */
	int getCountSchemes() {
		int result = 0;
		for (int i = 0; i < this.schemesCollection.size(); i++) {
			result += this.schemesCollection.get(i).schemes.size();
		}
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are scheme ids, which hasStableIds relies on.
		return this.getChild(groupPosition, childPosition).item.id;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View view, final ViewGroup parent) {
		// Binds one scheme row, reusing a recycled view and its ViewHolder, then opens or closes
		// the row's panel from the scheme's selected flag.
		final ExtSchemeItem extItem = this.getChild(groupPosition,
				childPosition);

		ViewHolder holder;

		if (view == null) {
			view = lInflater.inflate(R.layout.item_scheme_list, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) view
					.findViewById(R.id.textViewSchemeListName);
			holder.description = (TextView) view
					.findViewById(R.id.textViewSchemeListDescription);
			holder.restDescription = (TextView) view
					.findViewById(R.id.textViewSchemeListRestDescription);
			holder.schemeID = extItem.item.id;
			holder.pillImage = (ImageView) view
					.findViewById(R.id.imageViewSchemeListPill);
			holder.textViewDose = (TextView) view
					.findViewById(R.id.textViewDose);
			holder.dependencyImage = (ImageView) view
					.findViewById(R.id.imageViewFoodDependency);
			holder.textViewDependencyInterval = (TextView) view
					.findViewById(R.id.textViewDependencyInterval);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Set on every bind because a recycled view may have shown another scheme.
		holder.schemeID = extItem.item.id;
		holder.name.setText(extItem.name);
		holder.description.setText(extItem.description);
		holder.restDescription.setText(extItem.restDescription);
		holder.textViewDose.setText(extItem.textViewDose);
		holder.pillImage.setImageBitmap(extItem.pillImage);

		// The food-dependency icon and interval appear only when the scheme has an icon; otherwise
		// the icon is taken out of the layout.
		if (extItem.dependencyImage != null) {
			holder.dependencyImage.setVisibility(View.VISIBLE);
			holder.dependencyImage.setImageBitmap(extItem.dependencyImage);
			holder.textViewDependencyInterval
					.setText(extItem.textViewDependencyInterval);
		} else {
			holder.dependencyImage.setVisibility(View.GONE);
			holder.dependencyImage.setImageBitmap(null);

		}

		// With a single scheme the panel is closed first, so if it is still selected the branch
		// below builds a fresh panel on each bind instead of reusing the old one.
		if (this.getCountSchemes() == 1) {
			holder.actionPanel = closeContextPanel((ViewGroup) view,
					holder.actionPanel);
		}

		// Both branches write into holder.actionPanel, keeping the holder in step with the panel
		// attached to this row.
		if (extItem.selected) {
			view.setBackgroundResource(R.color.color_item_selected);
			holder.actionPanel = openContextPanel((ViewGroup) view,
					groupPosition, childPosition, holder.actionPanel, true);
		} else {
			view.setBackgroundResource(R.color.color_wizard_header_background);
			holder.actionPanel = closeContextPanel((ViewGroup) view,
					holder.actionPanel);
		}

		return view;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group yields zero children.
		return this.getGroup(groupPosition) != null ? this.getGroup(
				groupPosition).schemes.size() : 0;
	}

	@Override
	public SchemesByState getGroup(int groupPosition) {
		return this.schemesCollection.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.schemesCollection.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are state ids; getGroupView maps ids 0 to 3 to the active, paused, completed
		// and removed titles.
		return this.schemesCollection.get(groupPosition).schemeState.getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;

		SchemeGroupHolder gh;
		if (view == null) {
			view = lInflater.inflate(R.layout.item_scheme_list_group, null);
			gh = new SchemeGroupHolder();
			gh.textViewSchemeGroupName = (TextView) view
					.findViewById(R.id.textViewSchemeGroupName);
			view.setTag(gh);
		} else {
			gh = (SchemeGroupHolder) view.getTag();
		}
		
		ExpandableListView eLV = (ExpandableListView)parent;
		
		// Expands any group that is drawn collapsed, so groups show their schemes without a tap.
		if (!eLV.isGroupExpanded(groupPosition)) {
			eLV.expandGroup(groupPosition);
		}

		if (this.getGroupId(groupPosition) == 0) {
			gh.textViewSchemeGroupName.setText(context
					.getString(R.string.ui_scheme_active));
		}

		if (this.getGroupId(groupPosition) == 1) {
			gh.textViewSchemeGroupName.setText(context
					.getString(R.string.ui_scheme_paused));
		}

		if (this.getGroupId(groupPosition) == 2) {
			gh.textViewSchemeGroupName.setText(context
					.getString(R.string.ui_scheme_completed));
		}

		if (this.getGroupId(groupPosition) == 3) {
			gh.textViewSchemeGroupName.setText(context
					.getString(R.string.ui_scheme_removed));
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// True because child ids are scheme ids and group ids are state ids.
		return true;
	}

	static class SchemeGroupHolder {
		TextView textViewSchemeGroupName;
	}

	/**
	 * Caches a row's views and its attached panel, stored as the row's tag.
	 */
	static final class ViewHolder {
		long schemeID;
		TextView name;
		TextView description;
		public TextView restDescription;
		/**
		 * Panel attached to this row, or null; set only from the results of openContextPanel and
		 * closeContextPanel.
		 */
		ActionPanel actionPanel;
		boolean isOpened;
		ImageView pillImage;

		TextView textViewDose;
		ImageView dependencyImage;
		TextView textViewDependencyInterval;

	}

	/**
	 * Told after every state change made from a panel.
	 */
	private DataSetChangedListener listenerDataSet;

	public void setOnDataSetChangedListener(DataSetChangedListener listener) {
		this.listenerDataSet = listener;
	}

}
