/*
 * Dose amount held as a whole part plus a fraction, with a numeric value and a unit, made
 * Parcelable so it can travel between Android components.
 */
package com.soldarel.pill.model.alarm;

import android.os.Parcel;
import android.os.Parcelable;

public class DoseItem implements Parcelable {

	public int doseWhole = 0;;
	public int doseNumerator = 0;
	/**
	 * Defaults to 1 so a fresh item's fraction is 0/1 rather than having a zero denominator.
	 */
	public int doseDenominator = 1;
	
	public float doseValue = 0;
	public String doseUnit = "";
	
	
	public DoseItem(){
		
	}

	public DoseItem(Parcel source)
	{
		this();
		readFromParcel(source);
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
    	dest.writeInt(doseWhole);
    	dest.writeInt(doseNumerator); 
    	dest.writeInt(doseDenominator); 
    	
    	dest.writeFloat(doseValue);
    	dest.writeString(doseUnit);
    }

    /**
     * Reads the five fields in the same order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    public void readFromParcel(Parcel in)
    {
        doseWhole  = in.readInt();
        doseNumerator = in.readInt();
        doseDenominator = in.readInt();
        
        doseValue = in.readFloat();
        doseUnit = in.readString();
    }

    public static final Parcelable.Creator<DoseItem> CREATOR = new Parcelable.Creator<DoseItem>()
    {
        public DoseItem createFromParcel(Parcel in)
        {
            return new DoseItem(in);
        }

        public DoseItem[] newArray(int size)
        {
            return new DoseItem[size];
        }
    };
	
}
