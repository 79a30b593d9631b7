/*
 * A list of SchemeItem objects that keeps at most one item per id when filled through add, offers
 * lookup by id, and passes through an Android Parcel as a count followed by each item's own parcel
 * data.
 */
package com.soldarel.pill.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SchemeItemsCollection extends ArrayList<SchemeItem> implements Parcelable {
    
    private static final long serialVersionUID = -2166571026998331386L;

    
    public SchemeItemsCollection() {
        super();
    }
    
    /**
     * Linear scan that returns the first item whose id matches, or null when none does.
     */
    public SchemeItem getById(long Id) {
        for (SchemeItem element : this)
            if (element.id == Id)
                return element;
        return null;
    }

    // Only adds items whose id is not already in the collection
    @Override
    public boolean add(SchemeItem object) {
        // On a duplicate id the existing item is kept, the new one is dropped and false is
        // returned.
        if (getById(object.id) == null) {
            super.add(object);
            return true;
        }
        return false;
    }

    // ****************************************************************
    //
    // Parcelable mechanism
    //
    // ****************************************************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		dest.writeInt(size());
		for (int i = 0; i < size; i++)
			get(i).writeToParcel(dest, flags);
	}

	/**
	 * Each item goes through add, so an item whose id repeats one already read is skipped.
	 */
	private void readFromParcel(Parcel source) {
		final int size = source.readInt();
		for (int i = 0; i < size; i++)
			add(new SchemeItem(source));
	}
	
	public static final Parcelable.Creator<SchemeItemsCollection> CREATOR = new Parcelable.Creator<SchemeItemsCollection>() {
		@Override
		public SchemeItemsCollection createFromParcel(Parcel p) {
			return new SchemeItemsCollection(p);
		}

		@Override
		public SchemeItemsCollection[] newArray(int size) {
			return new SchemeItemsCollection[size];
		}
	};
	
	public SchemeItemsCollection(Parcel p) {
		this();
		this.readFromParcel(p);
	}	

}
