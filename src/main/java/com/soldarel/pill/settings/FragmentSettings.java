/*
 * Builds the settings screen, where every row's click goes to one listener that branches on the
 * view id. Depending on the row, it opens a time or value dialog, starts a purchase, runs a backup
 * or restore, resets the tour, writes a support email or switches to another screen. Values are
 * read from an AppSettings created in onCreateView and written back through it from the dialog
 * callbacks, which then refresh the matching label. The premium row's text depends on Session.isFF
 * and is set both when the view is created and on every resume. FragmentSound also sets the sound
 * label through setSoundDescription, which needs the context and text view assigned in
 * onCreateView.
 */
package com.soldarel.pill.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.TourManagement;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.controls.actionpanel.ButtonType;
import com.soldarel.pill.dialogs.DialogDateTime;
import com.soldarel.pill.dialogs.DialogInfo;
import com.soldarel.pill.dialogs.DialogSettings;
import com.soldarel.pill.dialogs.OnEditDialogListener;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentSettings extends WinManagerFragment implements View.OnTouchListener {

	/**
	 * Labels for the current values, assigned in onCreateView and later updated from the dialog
	 * callbacks or from setSoundDescription.
	 */
	private TextView textViewSettingsUpValue;
	private TextView textViewSettingsSleepValue;
	private TextView textViewSettingsTimeIntervalValue;
	private TextView textViewSettingsRemainderValue;
	private TextView textViewSettingsSoundDescription;
	private TextView textViewSettingsConnectToDeveloper;
	private TextView textViewBuyPremiumDescription;

    LinearLayout layoutSettingsNotificationSound;
    private DateFormat dateFormat;
	
	/**
	 * Created in onCreateView before any click listener is attached, so every click handler and
	 * dialog callback can read and write the stored values through it.
	 */
	private AppSettings settings = null;

    /**
     * One listener is shared by all rows. It builds a DialogSettings and an argument Bundle on
     * every click, even when the chosen branch does not use them.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v){

                // Labels changed from the dialogs use the short time format of the session locale.
                // The callbacks below capture this local, not the field of the same name.
                DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Session.currentLocale);
                final DialogSettings dlg = new DialogSettings();
                Bundle args = new Bundle();

                switch (v.getId()) {
                case R.id.layoutSettingsBuyPremium:
                    Session.mainActivity.buy();
                    break;
                case R.id.layoutSettingsUp:
                    GregorianCalendar initialUpTime = new GregorianCalendar();

                    initialUpTime.setTimeInMillis(settings.getUpTime());

                    DialogDateTime dlgUp = new DialogDateTime(DialogDateTime.DialogType.Time, initialUpTime);
                    dlgUp.show(getFragmentManager(), "DialogDataTime");
                    dlgUp.setOnEditDialogListener(new OnEditDialogListener() {

                        @Override
                        public void updateResult(String editTag, Object result) {
                            // The dialog returns a GregorianCalendar. Its millisecond value is
                            // stored and the label is reformatted from it, so the screen matches
                            // the saved value without reloading.
                            GregorianCalendar cal = (GregorianCalendar)result;
                            settings.setUpTime(cal.getTimeInMillis());
                            textViewSettingsUpValue.setText(dateFormat.format(cal.getTime()));
                        }
                    });
                    break;
                case R.id.layoutSettingsSleep:

                    GregorianCalendar initialSleepTime = new GregorianCalendar();

                    initialSleepTime.setTimeInMillis(settings.getSleepTime());

                    final DialogDateTime dlgSleep = new DialogDateTime(DialogDateTime.DialogType.Time, initialSleepTime);
                    dlgSleep.show(getFragmentManager(), "DialogDataTime");
                    dlgSleep.setOnEditDialogListener(new OnEditDialogListener() {

                        @Override
                        public void updateResult(String editTag, Object result) {
                            GregorianCalendar cal = (GregorianCalendar)result;
                            settings.setSleepTime(cal.getTimeInMillis());
                            textViewSettingsSleepValue.setText(dateFormat.format(cal.getTime()));
                        }
                    });
                    break;
                case R.id.layoutSettingsTimeInterval:

                    // Type 0 asks DialogSettings for an interval and passes the current one under
                    // "Interval". The result is stored and then shown through setTimeInterval's
                    // value-to-label mapping.
                    args.putInt("Type", 0);
                    args.putInt("Interval",  settings.getTimeInterval());
                    dlg.setArguments(args);
                    dlg.setOnEditDialogListener(new OnEditDialogListener() {

                        @Override
                        public void updateResult(String editTag, Object result) {
                            // The result arrives as an Object and is unboxed to int, so the dialog
                            // must deliver an Integer here.
                            int res = (int)result;
                            settings.setTimeInterval(res);
                            setTimeInterval(res);
                        }
                    });
                    dlg.show(getFragmentManager(), "DialogSettingsInterval");
                    break;
                case R.id.layoutSettingsRemainder:

                    // Type 1 does the same for the repeat count: it passes the count under
                    // "RepeatCount", stores the result and shows it through setRepeatCount.
                    args.putInt("Type", 1);
                    args.putInt("RepeatCount",  settings.getRepeatCount());
                    dlg.setArguments(args);
                    dlg.setOnEditDialogListener(new OnEditDialogListener() {

                        @Override
                        public void updateResult(String editTag, Object result) {
                            int res = (int)result;
                            settings.setRepeatCount(res);
                            setRepeatCount(res);
                        }
                    });
                    dlg.show(getFragmentManager(), "DialogSettingsRemainder");
                    break;
                case R.id.layoutSettingsNotificationSound:
                    MainActivity.winManager.showScreen("FragmentSoundExp");
                    break;
                case R.id.layoutSettingsBackup:
                    backupDataBase();
                    break;
                case R.id.layoutSettingsRestore:
                    restoreDataBase();
                    break;
                case R.id.layoutSettingsRestartTour:

                    // show does not block, so the reset below runs at once rather than after the
                    // user presses Ok; the dialog only informs.
                    DialogInfo dlgInfo = new DialogInfo(getActivity().getApplicationContext());

                    dlgInfo.setQuestionText(getString(R.string.ui_settings_restart_tour_dlg));
                    dlgInfo.setTitle(getString(R.string.ui_settings_restart_tour_dlg_title));
                    dlgInfo.setBtnOkText("Ok");
                    dlgInfo.show(getFragmentManager(), "DialogInfo");

                    // The tour state goes back to the EMPTY template and is also saved in encoded
                    // form, and the wizard-tips setting is written as 0, so the reset is persisted
                    // and not only kept in Session.
                    Session.showTour = TourManagement.EMPTY.clone();
                    settings.setTourFragments(TourManagement.encode(Session.showTour));
                    settings.saveIntSetting("wizardTipsShowed", 0);
                    MainActivity.winManager.navigationContainerShow();

                    break;
                case R.id.layoutSettingsClearUserData:

                    MainActivity.winManager.showScreen("FragmentClearHistory");
                    break;
                case R.id.layoutSettingsConnectToDeveloper:
                    emailToSupport();

                    break;
                }
            }
        };

    FragmentSettings fragment = this;

    /**
     * Stores the page number in the arguments under "arg_page_number" before the fragment is
     * attached.
     */
    public static FragmentSettings newInstance(int page) {
          FragmentSettings  pageFragment = new FragmentSettings();
        Bundle arguments = new Bundle();
        arguments.putInt("arg_page_number", page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Maps the interval to a label from array_time_interval_short: 10, 15, 20 and 30 take entries
     * 0 to 3. Any other value, such as 25, shows entry 1, the same label as 15. Only the label
     * changes; the stored value is left as it is.
     */
    void setTimeInterval(int interval) {
        String[] arrayWheel = getResources().getStringArray(R.array.array_time_interval_short);
        switch (interval) {
        case 10:
            textViewSettingsTimeIntervalValue.setText(arrayWheel[0]);
            break;
        case 15:
            textViewSettingsTimeIntervalValue.setText(arrayWheel[1]);
            break;
        case 20:
            textViewSettingsTimeIntervalValue.setText(arrayWheel[2]);
            break;
        case 30:
            textViewSettingsTimeIntervalValue.setText(arrayWheel[3]);
            break;

        default:
            textViewSettingsTimeIntervalValue.setText(arrayWheel[1]);
            break;
        }
    }

    /**
     * Counts 0 to 4 map straight to entries 0 to 4 of array_repeat_count. Any other count,
     * negative or above 4 such as 7, shows entry 2.
     */
    private void setRepeatCount(int repeatCount) {
        String[] arrayWheel = getResources().getStringArray(R.array.array_repeat_count);
        switch (repeatCount) {
        case 0:
            textViewSettingsRemainderValue.setText(arrayWheel[0]);
            break;
        case 1:
            textViewSettingsRemainderValue.setText(arrayWheel[1]);
            break;
        case 2:
            textViewSettingsRemainderValue.setText(arrayWheel[2]);
            break;
        case 3:
            textViewSettingsRemainderValue.setText(arrayWheel[3]);
            break;
        case 4:
            textViewSettingsRemainderValue.setText(arrayWheel[4]);
            break;
        default:
            textViewSettingsRemainderValue.setText(arrayWheel[2]);
            break;
        }
    }


    /**
     * Opens a chooser for a send intent whose message/rfc822 type targets mail apps. The subject
     * joins the store name and the version name, which stays "unknown" if the package lookup
     * fails. The body carries the Android release and the device model.
     */
    public void emailToSupport() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        String versionName = "unknown";
        try {
            versionName = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_store_name) + " " + versionName);
        String body = "Android " + Build.VERSION.RELEASE + ", " + Build.MODEL;

        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.ui_selector_email_title)));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {

        // Initial time labels use the default locale's short time format, while labels changed
        // later from the dialogs use the session locale.
        DateFormat dateFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        final View v =	inflater.inflate(R.layout.fragment_settings, container, false);
        ((ContentLayout)v).setParent(getClass());

        // context must be set before setSoundDescription below, which passes it to
        // RingtoneManager.
        context = getActivity().getApplicationContext();
        // Because the instance is retained, each new view creation replaces the AppSettings held
        // from before.
        settings = new AppSettings(context);

        v.findViewById(R.id.layoutSettingsUp).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsSleep).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsTimeInterval).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsRemainder).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsClearUserData).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsConnectToDeveloper).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsRestartTour).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsBackup).setOnClickListener(clickListener);

        v.findViewById(R.id.layoutSettingsRestore).setOnClickListener(clickListener);

        layoutSettingsNotificationSound = (LinearLayout)v.findViewById(R.id.layoutSettingsNotificationSound);
        layoutSettingsNotificationSound.setOnClickListener(clickListener);

        //Buy premium
        v.findViewById(R.id.layoutSettingsBuyPremium).setOnClickListener(clickListener);
        // The purchase row is hidden for SET_FF and shown for any other state.
        v.findViewById(R.id.layoutSettingsBuyPremium).setVisibility(Session.isFF == FunctionalType.SET_FF ? View.GONE : View.VISIBLE);

        textViewBuyPremiumDescription = (TextView)v.findViewById(R.id.textViewBuyPremiumDescription);

        // Only SET_LF and SET_TRIAL set the description; any other state leaves the layout's text.
        // For the trial, the remaining count is 15 minus Session.days, so 4 gives "11", followed
        // by whatever StringUtils.getWordsFormat returns for 11 from sb_array_days.
        switch (Session.isFF) {
        case SET_LF:

            textViewBuyPremiumDescription.setText(getResources().getString(R.string.ui_settings__buy_premium_dscr));
            break;
        case SET_TRIAL:
            String strDays = String.valueOf(15L - Session.days) + " " + StringUtils.getWordsFormat((int) (15L - Session.days), getResources().getStringArray(R.array.sb_array_days));
            textViewBuyPremiumDescription.setText(String.format(getString(R.string.ui_settings__buy_premium_trial_dscr), strDays));
            break;
        }

        textViewSettingsUpValue = (TextView)v.findViewById(R.id.textViewSettingsUpValue);
        // One calendar serves both the up and the sleep label. Each stored millisecond value is
        // set into it just before it is formatted.
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(settings.getUpTime());
        textViewSettingsUpValue.setText(dateFormat.format(date.getTime()));

        textViewSettingsSleepValue = (TextView)v.findViewById(R.id.textViewSettingsSleepValue);
        date.setTimeInMillis(settings.getSleepTime());
        textViewSettingsSleepValue.setText(dateFormat.format(date.getTime()));

        textViewSettingsTimeIntervalValue = (TextView)v.findViewById(R.id.textViewSettingsTimeIntervalValue);
        setTimeInterval(settings.getTimeInterval());
        
        textViewSettingsRemainderValue = (TextView)v.findViewById(R.id.textViewSettingsRemainderValue);
        setRepeatCount(settings.getRepeatCount());
        
        textViewSettingsSoundDescription = (TextView)v.findViewById(R.id.textViewSettingsNotificationSoundDescription);
        setSoundDescription(settings.getNotificationSound());

        textViewSettingsConnectToDeveloper = (TextView)v.findViewById(R.id.textViewConnectToDeveloperDescription);


        // The version under the support row is read the same way as in emailToSupport, falling
        // back to "unknown".
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textViewSettingsConnectToDeveloper.setText(getString(R.string.ui_settings_version) + " " + versionName);

        return v;
    }



    /**
     * Application context, assigned in onCreateView. setSoundDescription and the backup toasts
     * pass it on.
     */
    Context context;
    /**
     * Called from onCreateView and from FragmentSound after a sound is chosen. A null URI, or one
     * RingtoneManager cannot resolve, leaves the current text unchanged.
     */
    public void setSoundDescription(Uri uri){

        if (uri != null) {
            Ringtone defaultRingtone = RingtoneManager.getRingtone(context, uri);
            if (defaultRingtone != null) {
                textViewSettingsSoundDescription.setText(defaultRingtone.getTitle(context));
            }
        }
    }


    /**
     * Repeats the premium description logic from onCreateView, so the text follows any change of
     * Session.isFF or Session.days while the screen was hidden.
     */
    @Override
    public void onResume() {

        super.onResume();

        switch (Session.isFF) {
        case SET_LF:

            textViewBuyPremiumDescription.setText(getResources().getString(R.string.ui_settings__buy_premium_dscr));
            break;
        case SET_TRIAL:
            String strDays = String.valueOf(15L - Session.days) + " " + StringUtils.getWordsFormat((int) (15L - Session.days), getResources().getStringArray(R.array.sb_array_days));
            textViewBuyPremiumDescription.setText(String.format(getString(R.string.ui_settings__buy_premium_trial_dscr), strDays));
            break;
        }
    }


    @Override
    public void onCreate(	Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as settings and
        // context survive while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    /**
     * Copies the database file to external storage when it is mounted, else to the app's files
     * directory. The full edition's database is tried first and saved as the timestamp plus ".bk".
     * Only if it is missing is the trial edition's database copied, saved as the timestamp plus
     * "_t.bk". If neither exists, nothing is written and no message is shown.
     */
    void backupDataBase() {

        try {
            File data, backupDB, sd;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
                sd = Environment.getExternalStorageDirectory();
            }
            else {
                sd = getActivity().getApplicationContext().getFilesDir();
            }
            data = Environment.getDataDirectory();

            // A target directory that cannot be written ends the backup with a message naming that
            // directory.
            if (sd.canWrite()) {
                String currentDBPath = "//data//com.soldarel.pill//databases//pillsDB.db";
                String currentTrialDBPath = "//data//com.soldarel.pill.trial//databases//pillsDB.db";
                GregorianCalendar date = new GregorianCalendar();
                // The name is the current time as year, month, day, an underscore, hours and
                // minutes. Two backups in the same minute therefore get the same name, and
                // FileOutputStream overwrites the first.
                DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());
                String backupDBPath = df.format(date.getTimeInMillis());

                File currentDB  = new File(data, currentDBPath);
                backupDB = new File(sd, backupDBPath + ".bk");

                if (currentDB.exists()) {
                    // try-with-resources closes both channels even if the transfer throws. The
                    // copy asks for the source's whole size, starting at offset 0.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }

                    Toast.makeText(context, "Backup is successful to SD card", Toast.LENGTH_SHORT).show();
                } else {
                    File currentTrialDB  = new File(data, currentTrialDBPath);
                    if (currentTrialDB.exists()) {
                        backupDB = new File(sd, backupDBPath + "_t.bk");
                        try (FileChannel src = new FileInputStream(currentTrialDB).getChannel();
                             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }

                        Toast.makeText(context, "Backup is successful to SD card", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(context, "Access denied to " + sd.getName(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Every failure, permission and I/O errors included, is logged and told to the user.
            Log.e("", e.getMessage());
            Toast.makeText(context, "Backup failed", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Picks the backup directory by the same rule as backupDataBase. It then looks up the
     * FragmentFiles fragment, shows its screen and passes the directory to it through setSrcDir.
     */
    void restoreDataBase() {

        File sd;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
                sd = Environment.getExternalStorageDirectory();
            }
            else {
                sd = getActivity().getApplicationContext().getFilesDir();
            }
            Environment.getDataDirectory();

            FragmentFiles fragment = (FragmentFiles)MainActivity.winManager.getScreen("FragmentFiles").getFragmentByClass(FragmentFiles.class);

            MainActivity.winManager.showScreen("FragmentFiles");

            fragment.setSrcDir(sd);
        } catch (Exception e) {

        }
    }

    /**
     * Ties this screen to the Settings entry of the main menu.
     */
    @Override
    public ButtonType getSelectedMainMenuItem() {
        return ButtonType.Settings;
    }

    /**
     * The icon is named light for the normal state and dark for the selected one.
     */
    @Override
    public String getIcon() {
        return "ic_navigation_settings_light";
    }

    @Override
    public String getIconSelected() {
        return "ic_navigation_settings_dark";
    }
}
