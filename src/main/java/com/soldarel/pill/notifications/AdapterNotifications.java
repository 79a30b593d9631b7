/*
 * Backs the notifications list with the pill events in a time window that are still Active or
 * Delayed, one row per event. updatePillEventsCollection fills the list from Session.DataAccessor,
 * and getView binds each row, opening an action panel on the selected row and closing it on
 * others. setSelectedPosition keeps at most one row selected and triggers a rebind that shows or
 * hides the panel. The panel's Accept, Cancel and Hold buttons change the event's status through
 * setPillStatus, cancel alarms, refresh the row view model and rebind; Hold first asks for a delay
 * in a dialog.
 */
package com.soldarel.pill.notifications;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.controls.actionpanel.ActionPanelButton;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonClick;
import com.soldarel.pill.controls.actionpanel.ActionPanelButtonCollection;
import com.soldarel.pill.controls.actionpanel.ActionPanelTheme;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.dialogs.DialogDelay;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.myschemes.FragmentSchemesList;
import com.soldarel.pill.today.PillEventItemView;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

class AdapterNotifications extends BaseAdapter {
	private final LayoutInflater lInflater;
	private final Context context;
	private final FragmentNotifications fragmentNotifications;
	/**
	 * Refilled by updatePillEventsCollection; after a refresh it holds only Active or Delayed
	 * events.
	 */
	ArrayList<PillEventItemView> pillEvents = null;
    /**
     * One button set, Accept, Cancel and Hold, used by every row's panel; its selected flags are
     * reset from the event whenever a panel is created.
     */
    private final ActionPanelButtonCollection childBtns;

    /**
     * Caches a row's subviews, the scheme id of the bound event and the action panel currently
     * open in that row, so recycled rows reuse them.
     */
    static final class ViewHolder {
        TextView name;
        TextView textViewDose;
        TextView description;
        TextView restDescription;
        ImageView pillImage;
        ImageView dependencyImage;
        TextView textViewDependencyInterval;
        long schemeID;
        ActionPanel actionPanel;
        LinearLayout layoutSchemeContent;
    }

	// конструктор
	public AdapterNotifications(FragmentNotifications fragmentNotifications, Context context) {
		this.context = context;
		this.fragmentNotifications = fragmentNotifications;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		pillEvents = new ArrayList<>();

        childBtns = new ActionPanelButtonCollection();
        childBtns.add(new ActionPanelButton(false, false, ButtonType.Accept, true));
        childBtns.add(new ActionPanelButton(false, false, ButtonType.Cancel, true));
        childBtns.add(new ActionPanelButton(false, false, ButtonType.Hold, true));
	}

   /**
    * Toggle with at most one row selected: tapping the selected row clears every selection,
    * tapping another clears all and selects it; the rebind then opens or closes panels.
    */
   public void setSelectedPosition(int position) {
       if (getItem(position).isSelected)
            unMarkSelected();
        else {
            unMarkSelected();
            getItem(position).setSelected(true);
       }
	   notifyDataSetChanged();
   }

    private void unMarkSelected()
    {
        int gCount = getCount();
        for (int i=0; i < gCount; i++)
        {
            getItem(i).setSelected(false);
        }
    }

	@Override
	public int getCount() {
		return pillEvents.size();
	}

	@Override
	public PillEventItemView getItem(int position) {
		return pillEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with an event after the list is refilled.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

	    final View view;

		final PillEventItemView extItem = getItem(position);

        // view holder pattern
        ViewHolder holder;
        // New rows inflate the layout and cache lookups in a tag; recycled rows read the tag back,
        // which assumes every row came from this branch.
        if (convertView == null) {
            view = lInflater.inflate(R.layout.item_scheme_list, parent, false);

            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.textViewSchemeListName);
            holder.textViewDose = view.findViewById(R.id.textViewDose);
            holder.description = view.findViewById(R.id.textViewSchemeListDescription);
            holder.restDescription = view.findViewById(R.id.textViewSchemeListRestDescription);
            holder.pillImage = view.findViewById(R.id.imageViewSchemeListPill);
            holder.dependencyImage = view.findViewById(R.id.imageViewFoodDependency);
            holder.textViewDependencyInterval = view.findViewById(R.id.textViewDependencyInterval);
            holder.layoutSchemeContent = view.findViewById(R.id.layoutSchemeContent);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }


        holder.name.setText(extItem.event.schemeName);


        // The dose text is built from a read-only IDoseEvent view of the event: getters read the
        // event fields and setters do nothing.
        StringUtils su = new StringUtils(context);

        holder.textViewDose.setText(su.stringDoseContentBuilder(new IDoseEvent() {
            @Override
            public int getDoseWhole() {
                return extItem.event.doseWhole;
            }

            @Override
            public void setDoseWhole(int doseWhole) {
                
            }

            @Override
            public int getDoseNumerator() {
                return extItem.event.doseNumerator;
            }

            @Override
            public void setDoseNumerator(int doseNumerator) {
                
            }

            @Override
            public int getDoseDenominator() {
                return extItem.event.doseDenominator;
            }

            @Override
            public void setDoseDenominator(int doseDenominator) {
                
            }

            @Override
            public float getDosageValue() {
                return extItem.event.dosageValue;
            }

            @Override
            public void setDosageValue(float dosageValue) {
                
            }

            @Override
            public String getDosageUnit() {
                return extItem.event.dosageUnit;
            }

            @Override
            public void setDosageUnit(String dosageUnit) {
                
            }
        }, extItem.event.markerImage, false));

        holder.description.setText(extItem.description);

        // Missed and Accepted rows use the accepted text colour and the status image; other rows
        // get normal colours, the pill image and the food-dependency data.
        if (extItem.event.pillStatus == PillStatus.Missed || extItem.event.pillStatus == PillStatus.Accepted) {
            holder.name.setTextColor(context.getResources().getColor(R.color.today_accept_text));
            holder.restDescription.setTextColor(context.getResources().getColor(R.color.today_accept_text));
            holder.restDescription.setText(extItem.getRestDescription(context));
            holder.pillImage.setImageBitmap(extItem.statusImage);
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.color_main_text));
            holder.restDescription.setTextColor(context.getResources().getColor(R.color.color_gray_text));

            // For a delayed event the description shows the new event time, formatted as a short
            // time in the default locale.
            if (extItem.delayDescription) {
                DateFormat df;
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
                holder.restDescription.setText(String.format(context.getString(R.string.sb_rest_decsription_new_event_time), df.format(extItem.event.newEventDate)));
            } else
                holder.restDescription.setText(extItem.getRestDescription(context));

            holder.pillImage.setImageBitmap(extItem.pillImage);
            holder.dependencyImage.setImageBitmap(extItem.foodImage);
            String hourSuffix = "";
            // Intervals below 5 get the short hour suffix; an interval of 0 shows no text at all.
            if (extItem.foodInterval < 5)
                hourSuffix = context.getString(R.string.sb_hour_shot);
            if (extItem.foodInterval != 0)
                holder.textViewDependencyInterval.setText(extItem.foodInterval + hourSuffix);
            else
                holder.textViewDependencyInterval.setText("");
        }

        // сохраняем идентификатор элемента из списка
        holder.schemeID = extItem.event.schemeID;
        
        // The selection flag drives the panel: a selected row gets its panel opened or reused,
        // others have it closed and dropped from the holder.
        if (extItem.isSelected) {
            view.setBackgroundResource(R.color.color_item_selected);
            holder.actionPanel = openContextPanel((ViewGroup)view, position, holder.actionPanel);
        } else {
            view.setBackgroundResource(R.color.color_wizard_header_background);
            holder.actionPanel = closeContextPanel(holder.actionPanel);
        }

		return view;
	}

    public void updatePillEventsCollection(GregorianCalendar currentDateStart, GregorianCalendar currentDateFinish) {

        // Clears the old list first, so on a failed fetch the list stays empty.
        if (pillEvents == null)
        {
            pillEvents = new ArrayList<>();
        }
        else
        {
            pillEvents.clear();
        }

        PillEventCollection pills = null;

        try
        {
            Log.i(this.getClass().getName(), "  >>>  Session.DataAccessor.getAllPillEventsByPeriod");
            // Fetches all events between the two calendar times in milliseconds, then keeps only
            // Active and Delayed ones.
            pills = Session.DataAccessor.getAllPillEventsByPeriod(-1, currentDateStart.getTimeInMillis(), currentDateFinish.getTimeInMillis());

            for (PillEventItem event : pills)
			{
				if (event.pillStatus == PillStatus.Active || event.pillStatus == PillStatus.Delayed)
				{
					pillEvents.add(new PillEventItemView(event));
				}
			}

            notifyDataSetChanged();

        } catch (RemoteException e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }


    /**
     * Hides the panel, has it removed once hidden, and returns null for the caller to store in the
     * holder.
     */
    private ActionPanel closeContextPanel(ActionPanel actionPanel) {
        if (actionPanel != null) {
            actionPanel.setVisibleNavigation(View.INVISIBLE, true);
            actionPanel.removeWhenHidden();
            actionPanel = null;
        }
        return actionPanel;
    }

    private ActionPanel openContextPanel(final ViewGroup place, final int itemId, ActionPanel actionPanel) {
        // While app navigation is visible no panel is shown; any open one is closed instead.
        if (MainActivity.winManager.getActionBar().isAppNavigationVisible())
            return closeContextPanel(actionPanel);

        final View itemView = place;
        final PillEventItemView pItemView = getItem(itemId);
        final PillEventItem pItem = getItem(itemId).event;
        // A panel is built once per holder; later binds reuse it and only refresh selection below.
        if (actionPanel == null) {
            actionPanel = new ActionPanel(context, ActionPanelTheme.dark, 62);

            // Accept is marked for Accepted events, Cancel for Missed ones, Hold when the event
            // time differs from its original.
            childBtns.findButton(ButtonType.Accept).selected = pItem.pillStatus == PillStatus.Accepted;
            childBtns.findButton(ButtonType.Cancel).selected = pItem.pillStatus == PillStatus.Missed;
            childBtns.findButton(ButtonType.Hold).selected = pItem.eventDate != pItem.newEventDate;

            actionPanel.addButtons(childBtns);

            actionPanel.setOnClickListener(new ActionPanelButtonClick() {
                @Override
                public void onClick(final ActionPanel sender, View v, ButtonType type) {
                    // Set for every button press, including Hold before the dialog returns.
                    fragmentNotifications.internalAction = true;
                    switch (type) {
                        case GoBack:

                            MainActivity.winManager.showScreen("FragmentSchemesList");

                        	FragmentSchemesList schemesList = ((FragmentSchemesList)MainActivity.winManager.getScreen("FragmentSchemesList").getFragmentByClass(FragmentSchemesList.class));
                        	ViewHolder ch = (ViewHolder) itemView.getTag();
                        	schemesList.selectScheme(ch.schemeID);

                            break;

                        case Accept:
                            // Clearing Accept and Cancel first keeps at most one of them marked
                            // after the toggle.
                            clearActionButtons(sender);

                            // Undoing an accept restores Active if the time was never moved,
                            // Delayed if it was; otherwise the pending alarm at newEventDate is
                            // cancelled before marking Accepted.
                            if (pItem.pillStatus == PillStatus.Accepted) {
                                if (pItem.eventDate == pItem.newEventDate) {
                                    pItem.setPillStatus(Session.DataAccessor, PillStatus.Active, true);
                                } else {
                                    pItem.setPillStatus(Session.DataAccessor, PillStatus.Delayed, true);
                                }
                                sender.getButtons().setSelected(ButtonType.Accept, false);
                            }
                            else {
                                CommonAlarmServiceHelper.cancelAlarmByTime(context, pItem.newEventDate, true);
                                pItem.setPillStatus(Session.DataAccessor, PillStatus.Accepted, true);
                                pItemView.delayDescription = false;
                                sender.getButtons().setSelected(ButtonType.Accept, true);
                            }
                            // After the change the buttons are rebuilt, the row model
                            // reinitialised, the list rebound, and the panel hidden.
                            sender.forceCreateButtons();
                            pItemView.initData();
                            notifyDataSetChanged();
                            CommonAlarmServiceHelper.clearNotifications(context);
                            sender.setVisibleNavigation(View.INVISIBLE, true);
                            break;

                        case Cancel:
                            clearActionButtons(sender);

                            // Cancel toggles Missed like Accept toggles Accepted, but undoing
                            // always returns to Active.
                            if (pItem.pillStatus == PillStatus.Missed) {
                                pItem.setPillStatus(Session.DataAccessor, PillStatus.Active, true);
                                sender.getButtons().setSelected(ButtonType.Cancel, false);
                            }
                            else {
                                CommonAlarmServiceHelper.cancelAlarmByTime(context, pItem.newEventDate, true);
                                pItem.setPillStatus(Session.DataAccessor, PillStatus.Missed, true);
                                sender.getButtons().setSelected(ButtonType.Cancel, true);
                            }
                            sender.forceCreateButtons();
                            pItemView.initData();
                            notifyDataSetChanged();

                            sender.setVisibleNavigation(View.INVISIBLE, true);
                            break;

                        case Hold:
                            DialogDelay dlg = new DialogDelay(null, DialogDelay.DialogDelayType.Repeat);
                            dlg.setTitle(context.getString(R.string.ui_dialog_remind));
                            Bundle args = new Bundle();
                            // Passes 15 to the dialog under the "Delay" key.
                            args.putInt("Delay", 15);
                            dlg.setArguments(args);

                            // The row's holder is captured now so the dialog callback can update
                            // its pill image.
                            final AdapterNotifications.ViewHolder
                                    holder = (AdapterNotifications.ViewHolder) itemView
                                    .getTag();

                            dlg.setOnEditDialogListener(new OnEditDialogListener() {                                @Override                                public void updateResult(String tag, Object result) {
                                    // A null result leaves the event unchanged.
                                    if (result != null) {
                                        long now = System.currentTimeMillis();

                                        // Both the alarm at the current time and all alarms are
                                        // cancelled before the time is changed.
                                        CommonAlarmServiceHelper.cancelAlarmByTime(context, pItem.newEventDate, true);
                                        CommonAlarmServiceHelper.cancelAllAlarms(context);

                                        // The result is unboxed as an int; a zero delay resets the
                                        // event to its original time and Active, with the scheme's
                                        // marker image.
                                        int delay = (int) result;

                                        if (delay == 0) {
                                            pItem.newEventDate = pItem.eventDate;
                                            pItem.setPillStatus(Session.DataAccessor, PillStatus.Active, true);
                                            sender.getButtons().setSelected(ButtonType.Hold, false);
                                            pItemView.pillImage = MainActivity.winManager.getBitmapFromMemCache(SchemeItem.getImageResource(pItem.markerImage,pItem.markerColor));
                                            holder.pillImage.setImageBitmap(pItemView.pillImage);
                                        } else {

                                            // A time already past counts from now, while a future
                                            // one is pushed further; delay is in minutes, 60000 ms
                                            // each.
                                            if (pItem.newEventDate <= now) {
                                                pItem.newEventDate = now;
                                            }
                                            pItem.newEventDate += delay
                                                    * 60000;

                                            // обнуляем секунды
                                            pItem.newEventDate = (pItem.newEventDate / 60000L)
                                                    * 60000L;

                                            pItem.setPillStatus(Session.DataAccessor, PillStatus.Delayed, true);
                                            sender.getButtons().setSelected(ButtonType.Hold, true);
                                            pItemView.delayDescription = true;
                                            pItemView.initData();
                                            pItemView.pillImage = MainActivity.winManager.getBitmapFromMemCache("ic_pills_postpone");

                                        }

                                        sender.forceCreateButtons();
                                        notifyDataSetChanged();
                                    }
                                }
                            });

                            // The panel is hidden right away; the dialog callback does the actual
                            // update later.
                            dlg.show(fragmentNotifications.getFragmentManager(), "DialogDelay");

                            sender.setVisibleNavigation(View.INVISIBLE, true);
                    }
                }
            }).forceCreateButtons();
            place.addView(actionPanel);
            actionPanel.setVisibleNavigation(View.VISIBLE, true);
        }

        // Every bind resets the panel's selection marks before Hold is considered.
        actionPanel.getButtons().clearSelection();

        // Marks Hold on the shared collection whenever the event time differs from its original,
        // so this panel's buttons, when rebuilt, still show it held.
        if (pItem.eventDate != pItem.newEventDate) {
            childBtns.setSelected(ButtonType.Hold, true);
        }

        return actionPanel;
    }

    /**
     * Unmarks Accept and Cancel on the pressed panel, leaving Hold as it is.
     */
    private void clearActionButtons(ActionPanel sender) {
        sender.getButtons().setSelected(ButtonType.Cancel, false);
        sender.getButtons().setSelected(ButtonType.Accept, false);
    }
}
