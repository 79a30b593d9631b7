/*
 * Lists the files of a directory as a single-choice list and copies the chosen file over the app's
 * pillsDB.db database. The directory is supplied through setSrcDir, and onStart rebuilds the
 * adapter from it each time. Tapping a row clears every mark and then marks that file. The action
 * bar's right button passes the selected file to restoreDataBase, which stops the model service,
 * copies the file and recreates the activity. The back button returns to the settings screen.
 */
package com.soldarel.pill.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Screen for choosing files with saved database for restoring it.
 */
public class FragmentFiles extends WinManagerFragment {

    private View fragment_wizard_check_list;
    ListView list;
    File srcDir;
    AdapterFiles adapter;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        fragment_wizard_check_list = inflater.inflate(R.layout.fragment_wizard_check_list, null);
        ((ContentLayout)fragment_wizard_check_list).setParent(this.getClass());
        // The list is found once here; onStart attaches a new adapter to it on every start.
        list = (ListView) fragment_wizard_check_list.findViewById(R.id.listViewRecurrence);
        return fragment_wizard_check_list;
    }

    /**
     * Set the directory whose files are listed for restoring
     *
     * @param srcDir Files directory
     */
    public void setSrcDir(File srcDir)
    {
        this.srcDir = srcDir;
    }

    public void getFilesFromGDrive(File srcDir)
    {

    }

    @Override
    public void onStart() {
        super.onStart();

        // srcDir must be set through setSrcDir before onStart, because the adapter lists it
        // here.
        adapter = new AdapterFiles(getActivity().getApplicationContext(), srcDir);
        list.setAdapter(adapter);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment_wizard_check_list.getWindowToken(), 0);
    }

    @Override
    public boolean onActionWinManager(WinManagerActions winManagerAction) {

        super.onActionWinManager(winManagerAction);

        if (winManagerAction == WinManagerActions.ActionBarRightButtonClick){
            // getSelectedFile returns null when no row is marked, and restoreDataBase then does
            // nothing.
            restoreDataBase(adapter.getSelectedFile());
        }
        // Every action returns true except the back button.
        boolean result = true;
        if (winManagerAction == WinManagerActions.DeviceBackButtonPressed)
        {
            result = false;
            MainActivity.winManager.showScreen("FragmentSettings");
        }

        return result;
    }

    void restoreDataBase(File backupDB) {

        if (backupDB != null)
            try {
                File data = Environment.getDataDirectory();
                // The target is pillsDB.db in the app's databases folder under the platform data
                // directory.
                String currentDBPath = "//data//" + getActivity().getApplicationContext().getPackageName() + "//databases//"
                        + "pillsDB.db";
                File currentDB = new File(data, currentDBPath);

                Intent intentModelService = new Intent("com.soldarel.pills.service.PillModelService");
                intentModelService.setPackage(getActivity().getPackageName());
                // The model service is stopped before the file is replaced, and this method does
                // not restart it.
                getActivity().getApplicationContext().stopService(intentModelService);
                // The copy happens only when the backup is readable and the current database
                // already exists. Otherwise nothing changes and no message is shown.
                if (backupDB.canRead()) {
                    if (currentDB.exists()) {
                        // Try-with-resources closes both channels even if the transfer throws.
                        // FileOutputStream truncates the current database first, then transferFrom
                        // copies src.size() bytes starting at position 0.
                        try (FileChannel src = new FileInputStream(backupDB).getChannel();
                             FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }
                        // recreate() rebuilds the activity after the database file has been
                        // replaced.
                        getActivity().recreate();
                        Toast.makeText(getActivity().getApplicationContext(), "Database Restored successfully",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed copy, ends here with a failure toast; by then
                // the service has already been stopped.
                Toast.makeText(getActivity().getApplicationContext(), "Database restore failed",
                        Toast.LENGTH_SHORT).show();
            }
    }

    class AdapterFiles extends BaseAdapter
    {
        /**
         * One FileSpec per directory entry, in the order listFiles returns, which the platform
         * does not specify.
         */
        ArrayList<FileSpec> list = new ArrayList<FileSpec>();
        Context context;
        LayoutInflater lInflater;
        TextView name;
        ImageView check;

        public AdapterFiles(Context context, File srcDir)
        {
            this.context=context;
            lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // listFiles() returns null when srcDir is not a readable directory; the list then stays
            // empty.
            File []fList = srcDir.listFiles();

            if (fList != null)
                for (File item : fList)
                    list.add(new FileSpec(item));

            // When the directory holds exactly one file, it is marked in advance so the right
            // button can restore it without a tap.
            if (getCount() == 1)
                list.get(0).isActive = true;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public FileSpec getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The listener is set again on every bind and captures this position's FileSpec, so a
         * recycled row selects the file it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final FileSpec fileItem = getItem(position);
            if (view == null)
                view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);

            name = (TextView)view.findViewById(R.id.textViewSchemeItemDescription);
            name.setText(getItem(position).file.getName());
            name.setTextColor(getResources().getColor(R.color.color_main_text));

            check = (ImageView)view.findViewById(R.id.imageViewChecked);
            if (fileItem.isActive)
                check.setVisibility(View.VISIBLE);
            else
                check.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every flag before marking the tapped one keeps at most one file
                    // selected; notifyDataSetChanged then redraws every check icon.
                    clearCheck();
                    fileItem.isActive = true;
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Returns the first marked file, or null when none is marked.
         */
        public File getSelectedFile()
        {
            for (FileSpec item : list)
                if (item.isActive)
                    return item.file;
            return null;
        }

        void clearCheck()
        {
            for (FileSpec item : list)
                item.isActive = false;
        }
    }


    /**
     * Holds a directory entry and its selection flag, which is false when the spec is created.
     */
    class FileSpec
    {
        File file;
        boolean isActive = false;

        public FileSpec(File file_)
        {
            file = file_;
            isActive = isActive;
        }
    }
}
