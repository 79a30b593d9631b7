/*
 * An ordered list of TimeSetting entries for numbered events, where an entry with weekday 0 is the
 * event's default time and an entry with a weekday overrides it on that day. getTimeInDay resolves
 * an event's time for a date and writes it into the calendar, while parcel reading rebuilds the
 * list and sorts it by time.
 */
package com.soldarel.pill.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WeekTimesSettings extends ArrayList<TimeSetting> implements Parcelable {
    private static final long serialVersionUID = 3479183185184513414L;

    /**
     * Event i gets the time defaults.get(i) with weekday 0; a null list leaves the collection
     * empty.
     */
    public WeekTimesSettings(ArrayList<Integer> defaults) {
        super();
        clear();
        if (defaults != null) {
            int size = defaults.size();
            for (int i = 0; i < size; i++)
                add(new TimeSetting(i, defaults.get(i)));
        }
    }

    public WeekTimesSettings(int num) {
        super();
        clear();
        for (int i = 0; i < num; i++)
            add(new TimeSetting(i, 0));
    }

    public GregorianCalendar getTimeInDay(GregorianCalendar date, int event) {
        int n = 0;
        int size = this.size();
        for (int i = 0; i < size; i++) {
            // A default entry is taken only while n is still 0, and an entry whose weekDay equals
            // the date's DAY_OF_WEEK replaces whatever was found.
            if ((this.get(i).eventNo == event) && (this.get(i).weekDay == 0)
                    && (n == 0))
                n = this.get(i).time;
            if ((this.get(i).eventNo == event)
                    && (date.get(Calendar.DAY_OF_WEEK) == this.get(i).weekDay))
                n = this.get(i).time;
        }
        // time holds milliseconds since midnight: 30600000 / 3600000 gives 8 hours with 1800000
        // left, which is 30 minutes, so 08:30:00.000. With no matching entry the result is 00:00,
        // and the passed calendar itself is changed and returned.
        int tmp = n;
        n = tmp / (1000 * 60 * 60);
        tmp = tmp - n * (1000 * 60 * 60);
        int m = tmp / (1000 * 60);
        date.set(Calendar.HOUR_OF_DAY, n);
        date.set(Calendar.MINUTE, m);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * Removes only the first entry matching both event and weekday; the loop stops there because
     * removal shifts later indexes.
     */
    public void removeTime(int event, int weekDay) {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            if (this.get(i).eventNo == event) {
                if (weekDay == this.get(i).weekDay) {
                    this.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Orders entries by ascending time, swapping each smaller later time into position i.
     */
    public void sortTimes() {
        int count = size();
        for (int i = 0; i < count; i++) {
            count = size();
            for (int j = i; j < count; j++) {
                if (this.get(i).time > this.get(j).time) {
                    TimeSetting time = this.get(j);
                    this.set(j, this.get(i));
                    this.set(i, time);
                }
            }
        }
    }

    // ****************************************************************
    //
    // Parcelable mechanism
    //
    // ****************************************************************

    public WeekTimesSettings() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int size = this.size();
        dest.writeInt(size());
        for (int i = 0; i < size; i++)
            get(i).writeToParcel(dest, flags);
    }

    public void readFromParcel(Parcel source) {
        final int size = source.readInt();
        clear();
        for (int i = 0; i < size; i++)
            add(new TimeSetting(source));
        sortTimes();
    }

    public static final Parcelable.Creator<WeekTimesSettings> CREATOR = new Parcelable.Creator<WeekTimesSettings>() {
        @Override
        public WeekTimesSettings createFromParcel(Parcel p) {
            return new WeekTimesSettings(p);
        }

        @Override
        public WeekTimesSettings[] newArray(int size) {
            return new WeekTimesSettings[size];
        }
    };

    public WeekTimesSettings(Parcel p) {
        this();
        this.readFromParcel(p);
    }
}
