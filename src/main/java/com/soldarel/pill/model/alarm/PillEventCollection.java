/*
 * List of pill events that can be parceled, reduced to distinct events, and given one status that
 * is applied to every member and pushed to the remote accessor. Parceling writes the count, then
 * each item through its own writeToParcel. Reading rebuilds the items in that order with the
 * PillEventItem parcel constructor.
 */
package com.soldarel.pill.model.alarm;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;

import java.util.ArrayList;

public class PillEventCollection extends ArrayList<PillEventItem> implements Parcelable {

	private static final long serialVersionUID = 418960965490330164L;
	
	/**
	 * Scratch list of hashes used only by trimToUniquePills; it is not parceled.
	 */
	private final ArrayList<String> cacheSearch;
	
	public PillEventCollection() 
	{
		super();
		cacheSearch = new ArrayList<String>();
	}

	/**
	 * Keeps the first item for each getHash value and drops later ones, so hashes A, B, A leave
	 * the first A and then B, in their original order. Lookups are linear, so the cost grows with
	 * the square of the size.
	 */
	public void trimToUniquePills()
	{
		String hashTmp;
		
		PillEventCollection unique = new PillEventCollection();
		
		this.cacheSearch.clear();
		for(PillEventItem pi : this)
		{
			hashTmp = pi.getHash();
			if(!this.cacheSearch.contains(hashTmp))
			{
				unique.add(pi);
				cacheSearch.add(hashTmp);
			}
		}
		
		this.clear();
        this.addAll(unique);
	}
	
	 public void printToLog() 
    {
        int count = this.size();
                
        for(int i = 0; i < count;i ++)
        {
            Log.v("SchemeItemLogic", "printToLog > " + this.get(i).pillStatus.toString());
        }
    }
	
	 /**
	  * Sets the status on every item locally before the remote update. If the accessor throws
	  * RemoteException, the local change stays and the stack trace is printed.
	  */
	 public void setPillsStatus(IRemoteAccessorCollectorAPI accessor, PillStatus state, Boolean fireEvent)
	    {
	        int count = this.size();
	        
	        for(int i = 0; i < count;i ++)
	        {
	            this.get(i).pillStatus = state;
	        }
	        
	        try {
				accessor.updatePills(this, state.getId(), fireEvent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }
	
	
	
	 public PillEventCollection(Parcel source) {
		 this();
		  readFromParcel(source);
	    }
	    
	private void readFromParcel(Parcel source) {
		
		 int size = source.readInt();
	     
	        for(int i = 0;i<size;i++)
	        {
	            this.add(new PillEventItem(source));
	        }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		
		dest.writeInt(this.size());
		
		for(int i = 0; i < size; i++)
		{
			this.get(i).writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<PillEventCollection> CREATOR = new Parcelable.Creator<PillEventCollection>()
	{
	    public PillEventCollection createFromParcel(Parcel in)
	    {
	        return new PillEventCollection(in);
	    }

	    public PillEventCollection[] newArray(int size)
	    {
	        return new PillEventCollection[size];
	    } 
	};
}
