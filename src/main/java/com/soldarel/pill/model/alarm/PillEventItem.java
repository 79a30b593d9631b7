/*
 * One scheduled dose event for a scheme: its original and possibly moved time, status, marker
 * look, dose amount and an index. It is built from raw values, from a SchemeItem, or from a
 * Parcel, and it reaches the scheme store only through an IRemoteAccessorCollectorAPI passed to
 * each method. Status changes go to the accessor, after which the owning scheme is fetched and
 * checked for completion. getHash gives the identity used to drop duplicate events in collections.
 */
package com.soldarel.pill.model.alarm;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemActivity;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;

public class PillEventItem implements Parcelable {

	/**
	 * Both dates default to the construction time; the scheme-based constructors set both to the
	 * same given date.
	 */
	public long eventDate = System.currentTimeMillis(); 
	public long newEventDate = System.currentTimeMillis();
	public long eventID = 0;
	public long schemeID = 0; 
	public String schemeName = "";
	public PillStatus pillStatus = PillStatus.Active;
	public String markerColor = "default";
	public String markerImage = "pill";
	public int doseWhole = 1;
	public int doseNumerator = 0;
	public int doseDenominator = 1;
	public float dosageValue = 0;
	public String dosageUnit = "";
	public int indexPills = 0;
	

	public PillEventItem(){

	}
	
	public PillEventItem(long eventDate,
			long newEventDate,
			long schemeID, 
			String schemeName, 
			PillStatus pillStatus, 
			String markerColor, 
			String markerImage, 
			int doseWhole, 
			int doseNumerator, 
			int doseDenominator, 
			float dosageValue, 
			String dosageUnit,
			int indexPills)
	{
		this.eventDate = eventDate;
		this.newEventDate = newEventDate;
		this.schemeID = schemeID;
		this.schemeName = schemeName;
		this.pillStatus = pillStatus;
		
		this.markerColor = markerColor;
		this.markerImage = markerImage;
		this.doseWhole = doseWhole;
		this.doseNumerator = doseNumerator;
		this.doseDenominator = doseDenominator;
		this.dosageValue = dosageValue;
		this.dosageUnit = dosageUnit;
		this.indexPills = indexPills;
	}

	/**
	 * Copies the scheme id, title, markers and dose from the scheme. The state decides the status:
	 * Paused gives MissedInPause; Active, Completed and Deleted all give Active; any other state
	 * keeps the Active field default.
	 */
	public PillEventItem(SchemeItem scheme, long date, SchemeState state,
			int indexPills)
	{
		this.eventDate = date;
		this.newEventDate= date;
		this.schemeID = scheme.id;
		this.schemeName = scheme.title;
		this.markerColor = scheme.markerColor;
		this.markerImage = scheme.markerImage;
		this.doseWhole=scheme.getDoseWhole();
		this.doseNumerator = scheme.getDoseNumerator();
		this.doseDenominator = scheme.getDoseDenominator();
		this.dosageValue = scheme.getDosageValue();
		this.dosageUnit = scheme.getDosageUnit();
		this.indexPills = indexPills;

		if(state == SchemeState.Active)
		{
			this.pillStatus = PillStatus.Active;
		}
		
		if(state == SchemeState.Completed)
		{
			this.pillStatus = PillStatus.Active;

		}
		if(state == SchemeState.Deleted)
		{
			this.pillStatus = PillStatus.Active;

		}
		if(state == SchemeState.Paused)
		{
			this.pillStatus = PillStatus.MissedInPause;
		}

	}
	
	/**
	 * Same copying and status choice as the four-argument constructor, with indexTime stored as
	 * indexPills.
	 */
	public PillEventItem(SchemeItem scheme, long date, SchemeState state, boolean useDb,
			int indexTime)
	{
		this.eventDate = date;
	this.newEventDate= date;
	this.schemeID = scheme.id;
	this.schemeName = scheme.title;
	this.markerColor = scheme.markerColor;
	this.markerImage = scheme.markerImage;
	this.doseWhole=scheme.getDoseWhole();
	this.doseNumerator = scheme.getDoseNumerator();
	this.doseDenominator = scheme.getDoseDenominator();
	this.dosageValue = scheme.getDosageValue();
	this.dosageUnit = scheme.getDosageUnit();
	this.indexPills= indexTime;
		
		if(state == SchemeState.Active)
		{
			this.pillStatus = PillStatus.Active;
		}
		
		if(state == SchemeState.Completed)
		{
			this.pillStatus = PillStatus.Active;

		}
		if(state == SchemeState.Deleted)
		{
			this.pillStatus = PillStatus.Active;

		}
		if(state == SchemeState.Paused)
		{
			this.pillStatus = PillStatus.MissedInPause;
		}
	}
	
	/**
	 * Sets the status locally, sends this item through updatePillEventInfo, then fetches the
	 * scheme and runs its finished check. A RemoteException from the update skips that check and
	 * only prints the trace, leaving the local status changed.
	 */
	public void setPillStatus(IRemoteAccessorCollectorAPI accessor, PillStatus state, Boolean fireEvent)
    {
            this.pillStatus = state;
            try {
				accessor.updatePillEventInfo(this, fireEvent);
				isSchemeIsFinish(accessor);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    }
	
	/**
	 * Acts only for Delayed events. It looks up the scheme's activity period holding or following
	 * eventDate; if that period begins after newEventDate, it moves the period begin, the scheme
	 * start date and the current activity begin to newEventDate, clears the modified date and
	 * saves the scheme. Example: begin 5000 and newEventDate 4000 move all three to 4000, while
	 * newEventDate 6000 only logs. Needs getScheme to return a scheme, since sh is dereferenced
	 * without a null check.
	 */
	private void correctStartActivityTime(IRemoteAccessorCollectorAPI accessor)
    {
        if(pillStatus == PillStatus.Delayed)
        {
            SchemeItem sh = getScheme(accessor);
            SchemeItemActivity activity = sh.getSchemeMap().getSchemePeriodOrNext(eventDate);
            if(activity != null)
            {
                if(activity.getBegin() > newEventDate)
                {
                    activity.setBegin(newEventDate);
                    sh.setStartdate(newEventDate);
                    
                    sh.setCurrentActivityBegin(newEventDate);
                    
                    sh.setModifiedDate(null);
                    
                    try {
						accessor.updateScheme(sh, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
                }
                else
                {
                    Log.d("SchemeItemUpdate", "activity.getBeginCalendar() is not less or eq newEvent");
                    Log.d("SchemeItemUpdate", "getBeginCalendar:" + activity.getBeginCalendar().getTime().toString());
                }
            }
            else
            {
                Log.d("SchemeItemUpdate", "activity null");
            }
            
        }
    }
	
	public void setPillStatus(PillStatus state)
    {
            pillStatus = state;
    }

    /**
     * Returns null when accessor is null or the remote lookup throws.
     */
    public SchemeItem getScheme(IRemoteAccessorCollectorAPI accessor)
    {
        SchemeItem res = null;
        if(accessor != null)
        {
        	try {
				res = accessor.getSchemeById(schemeID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        return res;
    }
    
    /**
     * False when no scheme is found; otherwise the scheme's own isSchemeIsFinished(true) result.
     */
    public boolean isSchemeIsFinish(IRemoteAccessorCollectorAPI accessor)
    {
        boolean ret = false;
        
        SchemeItem sh = getScheme(accessor);
        if(sh != null)
        {
            ret = sh.isSchemeIsFinished(true);
        }
        return ret;
    }
	
	 public static final Parcelable.Creator<PillEventItem> CREATOR = new Parcelable.Creator<PillEventItem>()
	    {
	        public PillEventItem createFromParcel(Parcel in)
	        {
	            return new PillEventItem(in);
	        }

	        public PillEventItem[] newArray(int size)
	        {
	            return new PillEventItem[size];
	        } 
	    };


	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Combines eventDate, newEventDate and schemeID, leaving out eventID, status and index. For
	 * example, eventDate 1000, newEventDate 1000 and schemeID 7 give
	 * "eventDate:1000newEventDate:1000schemeID:7".
	 */
	public String getHash()
	{
		StringBuilder dest = new StringBuilder();
		dest.append("eventDate:");
		dest.append(eventDate);
		dest.append("newEventDate:");
		dest.append(newEventDate);
		dest.append("schemeID:");
		dest.append(schemeID);
		
		return dest.toString();
	}

	public PillEventItem(Parcel source)
	{
		this();
		readFromParcel(source);
	}
	
	 /**
	  * Field order must mirror writeToParcel exactly; an unknown status id makes
	  * PillStatus.valueOf throw IllegalArgumentException.
	  */
	 private void readFromParcel(Parcel source)
	    {
	        eventDate = source.readLong();
	        newEventDate = source.readLong();
	        eventID = source.readLong();
	        schemeID = source.readLong();
	        schemeName = source.readString();
	        
	        pillStatus = PillStatus.valueOf(source.readInt());
	        markerColor = source.readString();
	        markerImage = source.readString();
	        
	        doseWhole = source.readInt();
	        doseNumerator = source.readInt();
	        doseDenominator = source.readInt();

	        dosageValue = source.readFloat();
	        dosageUnit = source.readString();
	        
	        indexPills = source.readInt();
	    }
	 
	 /**
	  * Writes the status as its numeric id rather than its enum name, so renumbering PillStatus
	  * changes what readers decode.
	  */
	 public void writeToParcel(Parcel dest, int flags) 
	 {
	        dest.writeLong(eventDate);
	        dest.writeLong(newEventDate);
	        dest.writeLong(eventID);
	        dest.writeLong(schemeID);
	        dest.writeString(schemeName);
	        
	        dest.writeInt(pillStatus.getId());
	        dest.writeString(markerColor);
	        dest.writeString(markerImage);
	        
	        dest.writeInt(doseWhole);
	        dest.writeInt(doseNumerator);
	        dest.writeInt(doseDenominator);

	        dest.writeFloat(dosageValue);
	        dest.writeString(dosageUnit);
	        
	        dest.writeInt(indexPills);
	    }

}
