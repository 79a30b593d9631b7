/*
 * One dose time for an event: a time of day, an optional weekday, and the dose as a whole part
 * plus a fraction, with a dosage amount and unit. The Parcel constructor and CREATOR rely on
 * readFromParcel reading fields in exactly the order writeToParcel writes them.
 */
package com.soldarel.pill.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeSetting {
    /**
     * Zero means the setting is not tied to a particular weekday, and WeekTimesSettings treats
     * such an entry as the default for every day.
     */
    public int weekDay = 0;
    public int time = 0;
    /**
     * With these defaults the dose reads as one whole unit and no fraction (0/1).
     */
    public int doseWhole = 1;
    public int doseNumerator = 0;
    public int doseDenominator = 1;
    public float dosageValue = 0f;
    public String dosageUnit = "";
    public int eventNo = 0;

    public TimeSetting() {
        super();
    }

    public TimeSetting(int event, int time) {
        super();
        this.eventNo = event;
        this.weekDay = 0;
        this.time = time;
    }

    public TimeSetting(int event, int time, int day) {
        super();
        this.eventNo = event;
        this.weekDay = day;
        this.time = time;
    }

    /**
     * Here the arguments run day then time, whereas the three-argument constructor takes time then
     * day.
     */
    public TimeSetting(int event, int day, int time, int doseWhole, int doseNumerator,
                        int doseDenominator, float dosageValue, String dosageUnit) {
        super();
        this.eventNo = event;
        this.weekDay = day;
        this.time = time;
        this.doseWhole = doseWhole;
        this.doseNumerator = doseNumerator;
        this.doseDenominator = doseDenominator;
        this.dosageValue = dosageValue;
        this.dosageUnit = dosageUnit;
    }

    // ****************************************************************
    //
    // Parcelable mechanism
    //
    // ****************************************************************

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventNo);
        dest.writeInt(time);
        dest.writeInt(weekDay);
        dest.writeInt(doseWhole);
        dest.writeInt(doseNumerator);
        dest.writeInt(doseDenominator);
        dest.writeFloat(dosageValue);
        dest.writeString(dosageUnit);
    }

    /**
     * Must stay in step with writeToParcel; adding a field to one without the other shifts every
     * later read.
     */
    public void readFromParcel(Parcel in) {
        eventNo = in.readInt();
        time = in.readInt();
        weekDay = in.readInt();
        doseWhole = in.readInt();
        doseNumerator = in.readInt();
        doseDenominator = in.readInt();
        dosageValue = in.readFloat();
        dosageUnit = in.readString();
    }

    public static final Parcelable.Creator<TimeSetting> CREATOR = new Parcelable.Creator<TimeSetting>() {
        public TimeSetting createFromParcel(Parcel in) {
            return new TimeSetting(in);
        }

        public TimeSetting[] newArray(int size) {
            return new TimeSetting[size];
        }
    };

    public TimeSetting(Parcel in) {
        this();
        this.readFromParcel(in);
    }

}
