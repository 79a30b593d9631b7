package com.soldarel.pill.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.soldarel.pill.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Manages application preferences, such as notification sound.
 * It also provides manipulation with user data
 */
public class AppSettings {

    /**
     * Opened once in the constructor. Every accessor reads and writes the "UserSettings" file
     * through this object.
     */
    private  SharedPreferences settings = null;
    private Context context;

    /**
     * Constructor
     *
     * @param context Context
     */
    public AppSettings(Context context) {
        // MODE_MULTI_PROCESS lets other processes of the app share this file, and the file is
        // reloaded each time getSharedPreferences is called.
        settings = context.getSharedPreferences(
                "UserSettings", Context.MODE_MULTI_PROCESS);
        this.context = context;
    }

    /**
     * Save boolean value with name {@code name}
     *
     * @param name  Property name
     * @param value Property value
     */
    public void saveBooleanSetting(String name, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so no
        // success result is returned.
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean(name, value).apply();
    }

    /**
     * Load boolean value with name {@code name}
     *
     * @param name         Property name
     * @param defaultValue Value that is returned if property does not exist
     */
    public boolean loadBooleanSetting(String name, boolean defaultValue) {
        return settings.getBoolean(name, defaultValue);
    }

    /**
     * Save Long value with name {@code name}
     *
     * @param name  Property name
     * @param value Property value
     */
    void saveLongSetting(String name, long value) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong(name, value).apply();
    }

    /**
     * Load Long value with name {@code name}
     *
     * @param name         Property name
     * @param defaultValue Value that is returned if property does not exist
     */
    long loadLongSetting(String name, long defaultValue) {
        return settings.getLong(name, defaultValue);
    }

    public void saveIntSetting(String name, int value) {

        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(name, value);
        ed.apply();
    }

    public int loadIntSetting(String name, int defaultValue) {
        return settings.getInt(name, defaultValue);
    }

    void saveStringSetting(String name, String value) {

        SharedPreferences.Editor ed = settings.edit();
        ed.putString(name, value);
        ed.apply();
    }

    String loadStringSetting(String name, String defaultValue) {
        return settings.getString(name, defaultValue);
    }

    /**
     * Getter for {@link AppSettings#getUpTime()}
     */
    public  long getUpTime() {

        // The default is 08:00 local time on the epoch day. Only the time of day is meaningful. In
        // UTC this is 8 * 3600000 = 28800000 ms.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(0);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        return loadLongSetting("UpTime", cal.getTimeInMillis());
    }

    /**
     * Setter for {@link AppSettings#getUpTime()}
     */
    public void setUpTime(long upTime) {
        saveLongSetting("UpTime", upTime);
    }

    /**
     * Getter for {@link AppSettings#getSleepTime()}
     */
    public  long getSleepTime() {

        // The default is 22:00 local time on the epoch day. In UTC this is 22 * 3600000 = 79200000
        // ms.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(0);
        cal.set(Calendar.HOUR_OF_DAY, 22);
        return loadLongSetting("SleepTime", cal.getTimeInMillis());
    }

    /**
     * Setter for {@link AppSettings#getSleepTime()}
     */
    public void setSleepTime(long sleepTime) {
        saveLongSetting("SleepTime", sleepTime);
    }

    /**
     * Getter for {@link AppSettings#getTimeInterval()}
     */
    public  int getTimeInterval() {

        // Returns 15 until a value has been saved.
        return loadIntSetting("TimeInterval", 15);
    }

    /**
     * Setter for {@link AppSettings#getTimeInterval()}
     */
    public void setTimeInterval(int timeInterval) {
        saveIntSetting("TimeInterval", timeInterval);
    }

    /**
     * Getter for {@link AppSettings#getRepeatCount()}
     */
    public  int getRepeatCount() {
        // Returns 5 until a value has been saved.
        return loadIntSetting("RepeatCount", 5);
    }

    /**
     * Setter for {@link AppSettings#getRepeatCount()}
     */
    public void setRepeatCount(int repeatCount) {
        saveIntSetting("RepeatCount", repeatCount);
    }

    /**
     * Getter for {@link AppSettings#getLastEventTime()}
     */
    public  long getLastEventTime() {
        // Returns 0 when no event time has been saved.
        return loadLongSetting("LastEventTime", 0);
    }

    /**
     * Setter for {@link AppSettings#getLastEventTime()}
     */
    public void setLastEventTime(long lastEventTime) {
        saveLongSetting("LastEventTime", lastEventTime);
    }

    /**
     * Getter for {@link AppSettings#getSelectedCalendar()}
     */
    public  int getSelectedCalendar() {
        return loadIntSetting("SelectedCalendar", 2);
    }

    /**
     * Setter for {@link AppSettings#getSelectedCalendar()}
     */
    public void setSelectedCalendar(int selectedCalendar) {
        saveIntSetting("SelectedCalendar", selectedCalendar);
    }

    /**
     * Getter for {@link AppSettings#getActivePageName()}
     */
    public  String getActivePageName() {
        return loadStringSetting("ActivePageName", "FragmentCalendar");
    }

    /**
     * Setter for {@link AppSettings#getActivePageName()}
     */
    public void setActivePageName(String pageName) {
        saveStringSetting("ActivePageName", pageName);
    }

    /**
     * Getter for {@link AppSettings#getTourFragments()}
     */
    public  int getTourFragments() {
        return loadIntSetting("TourFragments", 0);
    }

    /**
     * Setter for {@link AppSettings#getTourFragments()}
     */
    public void setTourFragments(int tourFragments) {
        saveIntSetting("TourFragments", tourFragments);
    }

    /**
     * Save purchase id
     *
     * @param p Functional type
     */
    public void savePurchase(FunctionalType p) {
        // The purchase id is stored under the key "ActivePageNo". Session.isFF is set as well, so
        // the in-memory state matches what was saved.
        saveIntSetting("ActivePageNo", p.getId());
        Session.isFF = p;
    }

    /**
     * Getter for {@link AppSettings#getNotificationSound()}
     */
    public  Uri getNotificationSound() {
        // Falls back to the system default notification sound URI when nothing has been saved.
        return Uri.parse(loadStringSetting("NotificationSound",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
    }

    /**
     * Setter for {@link AppSettings#getNotificationSound()}
     */
    public void setNotificationSound(String soundName) {
        saveStringSetting("NotificationSound", soundName);
    }

    /**
     * Restore functional type from shared preferences
     *
     * @return Functional type
     */
    public FunctionalType getPurchase() {

        FunctionalType functionalType = null;
        try {
            PackageManager packageManager;
            packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            // Only a package whose name contains the trial id uses the saved purchase, with id 3
            // as the default. Any other package always gets SET_FF, whatever is stored.
            if (packageInfo.packageName.contains("com.soldarel.pill.trial")) {
                functionalType = FunctionalType.valueOf(loadIntSetting("ActivePageNo", 3));
            } else {
                functionalType = FunctionalType.SET_FF;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // If the app's own package cannot be found, it is treated the same as the trial path.
            functionalType = FunctionalType.valueOf(loadIntSetting("ActivePageNo", 3));
        }


        return functionalType;
    }
}
