/*
 * Shows the schemes that Session.adxCache reports as removed in a checkable list, and on
 * confirmation deletes each checked scheme together with its pills. Each onResume builds a new
 * adapter, so every row starts unchecked after the screen resumes. Tapping a row flips the
 * isActive flag of its SchemeSpec and updates the counter on the action bar's right button. A
 * right-button click with nothing checked opens an info dialog, and with at least one row checked
 * opens a question dialog whose Ok result runs the deletion. The back button returns to the
 * settings screen.
 */
package com.soldarel.pill.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ActionPanel;
import com.soldarel.pill.dialogs.DialogInfo;
import com.soldarel.pill.dialogs.DialogQuestion;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;

/**
 * Screen for choosing removed schemes and clearing their history.
 */
public class FragmentClearHistory extends WinManagerFragment implements OnEditDialogListener {

    /**
     * Replaced on every onResume; its SchemeSpec objects hold the selection that
     * onActionWinManager reads when clearing.
     */
    AdapterDeletedSchemes adapter;
    /**
     * Root view inflated in onCreateView; onResume looks up the list, the empty view and the
     * empty-list text inside it, so onCreateView must run first.
     */
    View fragment_clear;
    /**
     * Required by OnEditDialogListener; the dialogs opened on this screen get their own anonymous
     * listeners, so this body has nothing to do.
     */
    @Override
    public void updateResult(String dialogName, Object obj) {
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the removed schemes from the session cache with every row unchecked,
        // so earlier checks are not kept.
        ListView list = (ListView) fragment_clear.findViewById(R.id.listNotificationsSound);
        adapter = new AdapterDeletedSchemes(getActivity().getApplicationContext());
        list.setAdapter(adapter);
        View emptyMessage = fragment_clear.findViewById(R.id.expListViewTodayEmpty);
        // When the adapter has no rows, the ListView hides itself and shows this empty-message
        // view.
        list.setEmptyView(emptyMessage);

        TextView textViewEmptyList = (TextView) fragment_clear.findViewById(R.id.textViewEmptyList);
        textViewEmptyList.setText(getString(R.string.ui_clear_history_list_is_empty));

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard attached to this fragment's window.
        imm.hideSoftInputFromWindow(fragment_clear.getWindowToken(), 0);
        // The counter starts at 0 here, because the new adapter creates every SchemeSpec
        // unchecked.
        MainActivity.winManager.getActionBar().getRightButton().setCounterText(adapter.getCheckedCount());
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The root of this layout must be a ContentLayout, because the next line casts it to one.
        fragment_clear = inflater.inflate(R.layout.fragment_sound, container, false);
        ((ContentLayout) fragment_clear).setParent(this.getClass());
        return fragment_clear;
    }






    @Override
    public boolean onActionWinManager(WinManagerActions winManagerAction)
    {
        super.onActionWinManager(winManagerAction);
        // Stays false only on the early return for an empty list; the branch below sets it for
        // every other action.
        boolean result = false;

        if (winManagerAction == WinManagerActions.ActionBarRightButtonClick)
        {
            // With no removed schemes there is nothing to clear, so no dialog is shown.
            if (adapter.schemes.size() == 0)
                return result;
            // With nothing checked, the info dialog explains that rows must be selected, and its
            // Ok redisplays this screen.
            if (adapter.getCheckedCount() == 0) {
                DialogInfo dlgInfo = new DialogInfo(getActivity().getApplicationContext());
                dlgInfo.setQuestionText(getString(R.string.ui_dialog_clear_history_info));
                dlgInfo.setTitle(getString(R.string.ui_dialog_title_attention));
                dlgInfo.setBtnOkText("Ok");

                dlgInfo.setOnEditDialogListener(new OnEditDialogListener() {
                    @Override
                    public void updateResult(String dialogName, Object obj) {
                        MainActivity.winManager.showScreen("FragmentClearHistory");
                    }
                });
                dlgInfo.show(getFragmentManager(), "DialogInfo");
            }
            else
            {
                // With one or more rows checked, the user must confirm in this dialog; nothing is
                // deleted until its Ok result arrives.
                final DialogQuestion dlg = new DialogQuestion(getActivity().getApplicationContext());
                dlg.setBtnOkText(getString(R.string.ui_dialog_btn_clear));
                dlg.setBtnCancelText(getString(R.string.ui_dialog_button_cancel));
                dlg.setTitle(getString(R.string.ui_settings_remainder_clearData));
                dlg.setQuestionText(getString(R.string.ui_dialog_clear_history));
                dlg.show(getFragmentManager(), "DialogQuestion");
                dlg.setOnEditDialogListener(new OnEditDialogListener() {
                    @Override
                    public void updateResult(String dialogName, Object obj) {
                        // The dialog reports its answer as a DialogQuestion.Results value, so obj
                        // is cast to that enum.
                        switch ((DialogQuestion.Results) obj) {
                            case Ok: {
                                // For each checked row, its pills are deleted before the scheme
                                // itself. After the loop, the schemes are reloaded, a Refresh
                                // event is fired and the list is shown again. A RemoteException
                                // ends the loop early, which leaves the remaining rows undeleted
                                // and skips the reload.
                                int count = adapter.getCount();
                                try {
                                    for (int i = 0; i < count; ++i) {
                                        // isActive is the check flag that row taps toggle in
                                        // getView; unchecked rows are left as they are.
                                        if (adapter.getItem(i).isActive){
                                            Session.DataAccessor.deletePills(adapter.getItem(i).schemeItem.id, true);
                                            Session.DataAccessor.deleteScheme(adapter.getItem(i).schemeItem.id, true);
                                        }
                                    }
                                    Session.DataAccessor.loadSchemes();
                                    CommonDataAccessor.fireEvent(EventChangeType.Refresh, 0L);
                                    MainActivity.winManager.showScreen("FragmentClearHistory");

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case Cancel:
                                // Cancel deletes nothing and only redisplays this screen.
                                MainActivity.winManager.showScreen("FragmentClearHistory");
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
        // The result is false for the back button and for a right-button click on an empty list;
        // every other action returns true, including a right-button click that opened a dialog.
        if (winManagerAction == WinManagerActions.DeviceBackButtonPressed)
        {
            MainActivity.winManager.showScreen("FragmentSettings");
        }
        else
        {
            result=true;
        }
        return result;
    }

    class AdapterDeletedSchemes extends BaseAdapter
    {
        /**
         * One SchemeSpec per removed scheme, in the order the cache collection iterates; getCount
         * and getItem index into this list.
         */
        ArrayList<SchemeSpec> schemes = null;
        Context context;
        final LayoutInflater lInflater;
        public AdapterDeletedSchemes(Context context) {
            this.context=context;
            lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            schemes = getDeletedSchemes();

            notifyDataSetChanged();
        }

        /**
         * Counts the specs whose isActive is set; for example, three rows with two tapped give 2.
         * Used for the button counter and to choose between the info and question dialogs.
         */
        public int getCheckedCount()
        {
            int result = 0;
            for(SchemeSpec item: schemes)
                if (item.isActive)
                    ++result;
            return result;
        }

        /**
         * Wraps each removed SchemeItem in an unchecked SchemeSpec.
         */
        private ArrayList<SchemeSpec> getDeletedSchemes()
        {
            ArrayList<SchemeSpec> result = new ArrayList<SchemeSpec>();
            SchemeItemsCollection removed = Session.adxCache.getRemovedSchemes();
            for (SchemeItem item : removed) {
                result.add(new SchemeSpec(item, false));
            }
            return result;
        }

        @Override
        public int getCount() {
            return schemes.size();
        }

        @Override
        public SchemeSpec getItem(int position) {
            return schemes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Recycled rows keep the click listener attached when they were inflated; that listener
         * reads holder.spec, which is reassigned on every bind, so a tap always toggles the scheme
         * currently shown in the row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final SchemeSpec sItem = getItem(position);
            ViewHolder holder;
            if (view == null)
            {
                view = lInflater.inflate(R.layout.item_clear_history, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.textViewSchemeListName);
                holder.description = (TextView) view.findViewById(R.id.textViewSchemeListDescription);
                holder.restDescription = (TextView)view.findViewById(R.id.textViewSchemeListRestDescription);
                holder.schemeID = sItem.schemeItem.id;
                holder.textViewDose = (TextView)view.findViewById(R.id.textViewDose);
                holder.pillImage = (ImageView)view.findViewById(R.id.imageViewSchemeListPill);
                holder.dependencyImage = (ImageView)view.findViewById(R.id.imageViewFoodDependency);
                holder.textViewDependencyInterval = (TextView)view.findViewById(R.id.textViewDependencyInterval);
                holder.checkImage = (ImageView)view.findViewById(R.id.imageViewCheckToClear);

                // A final copy of the holder is needed so the anonymous listener can capture it.
                final ViewHolder holderRef = holder;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag lives in the SchemeSpec rather than the view, so the check
                        // survives view recycling; the rebind below sets the check icon's
                        // visibility from it again.
                        holderRef.spec.isActive = !holderRef.spec.isActive;
                        holderRef.checkImage.setVisibility(holderRef.spec.isActive ? View.VISIBLE : View.INVISIBLE);
                        // Updates the button counter after every tap so it matches
                        // getCheckedCount.
                        MainActivity.winManager.getActionBar().getRightButton().setCounterText(adapter.getCheckedCount());

                    }
                });
                // The holder is stored on the view so that later binds of a recycled view can skip
                // the findViewById lookups.
                view.setTag(holder);
            }
            else
                holder = (ViewHolder)view.getTag();

            holder.schemeID = sItem.schemeItem.id;
            holder.spec = sItem;
            holder.name.setText(sItem.schemeItem.title);
            holder.checkImage.setVisibility(sItem.isActive ? View.VISIBLE : View.INVISIBLE);
            StringUtils stringUtils = new StringUtils(context);
            holder.description.setText(stringUtils.stringDescriptionBuilder(sItem.schemeItem, false).schemeDescription);
            holder.restDescription.setText(stringUtils.stringRestWithDateDescriptionBuilder(sItem.schemeItem).schemeDescription);
            holder.textViewDose.setText(stringUtils.stringDoseContentBuilder(sItem.schemeItem, sItem.schemeItem.markerImage, false));

            // Pill bitmaps come from the window manager's memory cache, keyed by the scheme's
            // image resource name.
            Bitmap image = MainActivity.winManager.getBitmapFromMemCache(sItem.schemeItem.getImageResource());
            holder.pillImage.setImageBitmap(image);

            // Picks the food-dependency icon; any other dependency type leaves image null, which
            // hides the icon below.
            switch (sItem.schemeItem.getDependencyType())
            {
                case AfterFood:
                    image = MainActivity.winManager.getBitmapFromMemCache("ic_eat_after");
                    break;
                case BeforeFood:
                    image = MainActivity.winManager.getBitmapFromMemCache("ic_eat_before");
                    break;
                case WithFood:
                    image = MainActivity.winManager.getBitmapFromMemCache("ic_eat");
                    break;
                default:
                    image = null;
                    break;
            }
            if (image != null)
            {
                holder.dependencyImage.setVisibility(View.VISIBLE);
                holder.dependencyImage.setImageBitmap(image);

                // food reminder delta is stored in milliseconds, shown in minutes or hours
                int interval =(int)(sItem.schemeItem.getFoodReminderDelta() == 0 ? 0 : sItem.schemeItem.getFoodReminderDelta()/60000);
                String str;
                // Worked values: 5,400,000 ms gives 90 minutes and shows "1.5" plus the hour
                // suffix; 7,200,000 ms gives 120 and shows "2" plus the suffix; 1,800,000 ms shows
                // "30". Integer division means 150 minutes shows "2" plus the suffix.
                if (interval >= 60)
                {
                    str = context.getString(R.string.sb_hour_shot);
                    if (interval == 90)
                        str = "1.5" + str;
                    else
                    {
                        interval /= 60;
                        str = interval + str;
                    }
                }
                else
                    str = "" + interval;
                // Only an interval of 0 clears the text; this includes any delta under 60,000 ms,
                // which rounds down to 0 minutes.
                if (interval != 0)
                    holder.textViewDependencyInterval.setText(str);
                else
                    holder.textViewDependencyInterval.setText("");
            }
            else {
                // GONE removes the icon from the layout, and clearing the bitmap stops a recycled
                // row from keeping a previous scheme's icon.
                holder.dependencyImage.setVisibility(View.GONE);
                holder.dependencyImage.setImageBitmap(null);
            }

            return view;
        }

        /**
         * Caches each inflated row's child views; schemeID and spec are rebound every time getView
         * runs.
         */
        private class ViewHolder
        {
            ActionPanel actionPanel;
            TextView name;
            TextView description;
            TextView textViewDose;
            long schemeID;
            SchemeSpec spec;
            ImageView pillImage, dependencyImage, checkImage;
            public TextView restDescription;
            TextView textViewDependencyInterval;
        }
    }

    /**
     * Pairs a removed scheme with its row's check flag; isActive means "selected for clearing" and
     * starts at the value passed in, which is always false here.
     */
    class SchemeSpec
    {
        SchemeItem schemeItem;
        boolean isActive = false;

        public SchemeSpec(SchemeItem item, boolean active)
        {
            schemeItem = item;
            isActive = active;
        }
    }
}
