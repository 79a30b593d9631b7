/*
 * Groups event views into PillsByTimeItem buckets, one per exact newEventDate, and sorts the
 * buckets by time in ascending order. The collection is its own comparator. Events in
 * MissedInPause status are dropped whenever they pass through addNewEvent.
 */
package com.soldarel.pill.today;

import com.soldarel.pill.model.alarm.PillStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PillsByTimeCollection extends ArrayList<PillsByTimeItem> implements Comparator<PillsByTimeItem> {
	private static final long serialVersionUID = 3222968996342568506L;

	public void addNewEvent(PillEventItemView item)
	{
		if (item.event.pillStatus != PillStatus.MissedInPause)
		{
			// A linear scan per added event: it joins the first group with an equal time, or else
			// appends a new group at the end.
			if (this.size() != 0)
			{
				for(PillsByTimeItem element:this)
				{
					// Only exactly equal times merge; two events one millisecond apart form
					// separate groups.
					if (element.eventDate.equals(item.event.newEventDate)) 	//Когда совпало
					{
						element.events.add(item);
						return;
					}
				}
				//Не совпало
				this.add(new PillsByTimeItem(item));
			}
			else //Нет элементов
				this.add(new PillsByTimeItem(item));
		}
	}
	
	public void regroupEvents()
	{
		// A shallow clone keeps the same view objects, which are re-added into fresh groups;
		// addNewEvent drops any that are now MissedInPause.
		PillsByTimeCollection temp = (PillsByTimeCollection) this.clone();
		this.clear();
		for(PillsByTimeItem element:temp)
		{
			for (PillEventItemView event : element.events) {
				addNewEvent(event);				
			}
		}
		sort();
	}
	
	@Override
	public int compare(PillsByTimeItem lhs, PillsByTimeItem rhs) {
		// Ascending by time; groups with equal times compare as 0.
		return lhs.eventDate.compareTo(rhs.eventDate);
	}
	
	public void sort()
	{
		Collections.sort(this, this);
	}
	
}
