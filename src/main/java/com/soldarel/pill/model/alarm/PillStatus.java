/*
 * Pill event states with fixed numeric ids used when parceling.
 */
package com.soldarel.pill.model.alarm;

public enum PillStatus 
{ 
	Active(0), 
	Delayed(1), 
	Accepted(2), 
	Missed(3),
	MissedInPause(4);
	
	private final int id;
	
	PillStatus(int id) { this.id = id; }
	public int getId() { return id; }
	
	/**
	 * Linear scan by id; an id with no match, such as 5, throws IllegalArgumentException.
	 */
	public static PillStatus valueOf(int id)
    {
        for(PillStatus element : values())
        {
            if(element.id == id)
            {
                return element;
            }
        }
        
        throw new IllegalArgumentException("There is no value with id '" + id + "' in PillStatus enum");
    }
	
}
