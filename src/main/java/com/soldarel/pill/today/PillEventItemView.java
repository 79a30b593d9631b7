/*
 * Pairs a pill event with its row state, the selected and highlighted flags, and with the bitmaps
 * and food interval that initData derives from the event and its scheme. The constructor calls
 * initData, and the Today list calls it again after changing a status, so the icons follow the new
 * status.
 */
package com.soldarel.pill.today;

import android.content.Context;
import android.graphics.Bitmap;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.alarm.PillEventItem;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.utils.StringUtils;

public class PillEventItemView {
	public boolean isSelected = false;
	public boolean isHighlighted = false;
	public PillEventItem event = null;
	public String description;
	public Bitmap foodImage = null;
	public int foodInterval = 0;
	public Bitmap pillImage = null;
	public Bitmap statusImage = null;
	public boolean delayDescription = false;

	/**
	 * Selecting always highlights as well; PillsByTimeItem can highlight a row without selecting
	 * it.
	 */
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		this.isHighlighted = isSelected;
	}
	
	public PillEventItemView(PillEventItem event) 
	{
		this.event = event;
		initData();
	}
	
	public void initData()
	{
		if (event != null)
		{
			SchemeItem schemeItem = null;
			try {
				// Both lookups share one try block, so an exception in the image lookup skips the
				// scheme lookup. schemeItem then stays null, and the food and status fields keep
				// their earlier values.
				pillImage = MainActivity.winManager.getBitmapFromMemCache(SchemeItem.getImageResource(event.markerImage.intern(), event.markerColor.intern()));
				schemeItem = Session.adxCache.getSchemeById(event.schemeID);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			if (schemeItem != null)
			{
				// The delta in milliseconds becomes minutes, and 60 or more minutes become whole
				// hours. For example, 5,400,000 ms gives 90 minutes and then 1; 1,800,000 ms stays
				// at 30. A result of 0 leaves foodInterval unchanged.
				int interval = (int) (schemeItem.getFoodReminderDelta() == 0 ? 0 : (schemeItem.getFoodReminderDelta() / (60 * 1000)));
				if (interval >= 60)	interval /= 60;
				if (interval != 0)
					foodInterval = interval;
				if (schemeItem != null)
				{
					switch (schemeItem.getDependencyType()) 
					{
						case BeforeFood: foodImage = MainActivity.winManager.getBitmapFromMemCache("ic_eat_before"); break;
						case AfterFood: foodImage = MainActivity.winManager.getBitmapFromMemCache("ic_eat_after"); break;
						case WithFood: foodImage = MainActivity.winManager.getBitmapFromMemCache("ic_eat"); break;
						default: foodImage = null; break;
					}
					// statusImage is set only for Missed or Accepted; any other status keeps the
					// image it already had.
					if (event.pillStatus == PillStatus.Missed)
						statusImage = MainActivity.winManager.getBitmapFromMemCache("ic_action_cancel_dark");
					if (event.pillStatus == PillStatus.Accepted)
						statusImage = MainActivity.winManager.getBitmapFromMemCache("ic_action_accept_dark");
				}
			}
		}
	}

	public String getRestDescription(Context context)
	{
		SchemeItem schemeItem = Session.adxCache.getSchemeById(event.schemeID);
		// Returns the literal "<null>" when the scheme is not in the cache.
		return schemeItem != null ? new StringUtils(context).stringRestWithDateDescriptionBuilder(schemeItem).schemeDescription : "<null>";
	}

}
