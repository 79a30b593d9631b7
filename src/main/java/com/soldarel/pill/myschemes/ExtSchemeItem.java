/*
 * Precomputes what one scheme row shows: the title, pill and food-dependency bitmaps from the
 * window manager's memory cache, the interval text, and description strings from StringUtils, so
 * the adapter only copies fields when binding a view. The selected flag is the one piece of row
 * state the adapter changes later.
 */
package com.soldarel.pill.myschemes;

import android.content.Context;
import android.graphics.Bitmap;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.StringUtils;

public class ExtSchemeItem {
	public ExtSchemeItem(SchemeItem item, Boolean selected, Context context) {
		super();

		this.context = context;

		this.item = item;
		this.selected = selected;

		this.name = item.title;

		this.pillImage = MainActivity.winManager
				.getBitmapFromMemCache(item.getImageResource());

		// Each food-dependency type picks its icon from the memory cache by name; other types get
		// no icon and skip the interval text.
		switch (item.getDependencyType()) {

		case AfterFood:
			this.dependencyImage = MainActivity.winManager
					.getBitmapFromMemCache("ic_eat_after");
			break;
		case BeforeFood:
			this.dependencyImage = MainActivity.winManager
					.getBitmapFromMemCache("ic_eat_before");
			break;
		case WithFood:

			this.dependencyImage = MainActivity.winManager
					.getBitmapFromMemCache("ic_eat");
			break;
		default:
			this.dependencyImage = null;
			break;
		}

		if (this.dependencyImage != null) {
			// delta is in milliseconds, shown in minutes or hours
			int interval = (int) (item.getFoodReminderDelta()==0 ? 0
					: item.getFoodReminderDelta() / 60000);

			String intervalText = "";
			// An hour or more is shown in whole hours with the short hour suffix, e.g. 120 gives
			// "2" and 150 also gives "2" since division truncates; exactly 90 gives "1.5". Below
			// an hour the bare minute count is used, e.g. "30".
			if (interval >= 60) {
				intervalText = context.getString(R.string.sb_hour_shot);
				if (interval == 90) {
					intervalText = "1.5" + intervalText;					
				}else{
					intervalText = interval / 60 + intervalText;
				}
			} else {
				intervalText = interval + "";
			}

			// A zero delta shows no interval text.
			if (interval != 0) {
				this.textViewDependencyInterval = intervalText;
			} else {
				this.textViewDependencyInterval = "";
			}
		}

		StringUtils stringUtils = new StringUtils(context);

		String restDescription = stringUtils.stringRestWithDateDescriptionBuilder(
				item).schemeDescription;

		// Completed schemes also get the lower-cased accepted caption and the accepted description
		// appended to the rest text.
		if (item.state == SchemeState.Completed) {
			restDescription += " "
					+ context.getString(
							R.string.ui_wizard_description_scheme_accepted_caption)
							.toLowerCase()

					+ " "
					+ stringUtils.stringDescriptionBuilder(item, false).acceptedDescription;
		}

		this.description = stringUtils.stringDescriptionBuilder(item, false).schemeDescription;
		this.restDescription = restDescription;
		this.textViewDose = stringUtils.stringDoseContentBuilder(item,
				item.markerImage, true);
	}

	Context context;
	SchemeItem item;
	public String name;
	public String description;
	public String restDescription;

	/**
	 * Boxed flag toggled by setSelection and cleared after each panel action; true makes the
	 * adapter open the row's panel.
	 */
	Boolean selected;

	public Bitmap pillImage;

	public String textViewDose;

	public Bitmap dependencyImage;

	public String textViewDependencyInterval;

}
