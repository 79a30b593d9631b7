/*
 * Alarm record linking an id, a scheme id, an event time and a scheme state. It can be built from
 * a calendar or from epoch milliseconds, and passed between Android components as a Parcelable.
 * writeToParcel and readFromParcel form a pair whose field order must match exactly.
 */
package com.soldarel.pill.model.alarm;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldarel.pill.model.CommonSchemeItemHelper;
import com.soldarel.pill.model.SchemeState;

import java.util.GregorianCalendar;

public class AlarmItem implements Parcelable
{
    private long ID = 0;
    private long schemeID = 0;
    private GregorianCalendar eventTime;
    private SchemeState state;
    
    
    
    public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public long getSchemeID() {
		return schemeID;
	}

	public void setSchemeID(long schemeID) {
		this.schemeID = schemeID;
	}

	public GregorianCalendar getEventTime() {
		return eventTime;
	}

	public void setEventTime(GregorianCalendar eventTime) {
		this.eventTime = eventTime;
	}

	public SchemeState getState() {
		return state;
	}

	public void setState(SchemeState state) {
		this.state = state;
	}

	public AlarmItem()
    {
    }
    
    public AlarmItem(long alarmID, long schemeID, GregorianCalendar eventTime, SchemeState state)
    {
        // Cloned so later changes to the caller's calendar do not move this alarm's time.
        this.eventTime = (GregorianCalendar) eventTime.clone();
        this.schemeID = schemeID;
        this.state = state;
        this.ID = alarmID;
    }
    
    public AlarmItem(long alarmID, long schemeID, long eventTime, SchemeState state)
    {
        this.eventTime = CommonSchemeItemHelper.millsToCalendar(eventTime);
        this.schemeID = schemeID;
        this.state = state;
        this.ID = alarmID;
    }

    public static final Parcelable.Creator<AlarmItem> CREATOR = new Parcelable.Creator<AlarmItem>()
    {
        public AlarmItem createFromParcel(Parcel in)
        {
            return new AlarmItem(in);
        }

        public AlarmItem[] newArray(int size)
        {
            return new AlarmItem[size];
        }
    };
    
    public int describeContents()
    {
        return 0;
    }

    
    public AlarmItem(Parcel source)
    {
        this();
        readFromParcel(source);
    }

    /**
     * Writes ID, schemeID, the event time as milliseconds, then the state's id. Needs eventTime
     * and state to be non-null, which the no-argument constructor does not set.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(ID);
        dest.writeLong(schemeID);
        dest.writeLong(eventTime.getTimeInMillis());
        dest.writeInt(state.getId());
    }

    void readFromParcel(Parcel in)
    {
        ID = in.readLong();
        schemeID = in.readLong();
        
        // The calendar is rebuilt in the default time zone, so only the instant in milliseconds
        // survives the parcel.
        eventTime = new GregorianCalendar();
        eventTime.setTimeInMillis(in.readLong());
        
        state = SchemeState.valueOf(in.readInt());
    }
}
