/*
 * Holds one time slot: the time taken from the first event and the list of event views scheduled
 * at that time. The constructor needs a non-null event and a non-null inner event.
 */
package com.soldarel.pill.today;

import java.util.ArrayList;

public class PillsByTimeItem {
	public final Long eventDate;
	public final ArrayList<PillEventItemView> events;

	public PillsByTimeItem(PillEventItemView event) {
		this.eventDate = event.event.newEventDate;
		events = new ArrayList<PillEventItemView>();
		this.events.add(event);
	} 
	
	// Selected items stay highlighted regardless of the group state
	public void setSelected(boolean groupSelected)
	{
		for(PillEventItemView item:events)
			item.isHighlighted = item.isSelected | groupSelected;
	}
}
