/*
 * Shows one action bar button either as a cached bitmap in an ImageView or as an inflated counter
 * layout inside a container. setButtonType chooses which of the two is visible based on the
 * ButtonTypes value. It loads icons by name from MainActivity.winManager's memory cache and, for
 * MissedPills, asks Session.DataAccessor for the count. setCounterText edits the counter layout,
 * so it depends on an earlier setButtonType call that inflated one.
 */
package com.soldarel.pill.winmanager;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.trial.R;

public class ActionBarImageButton extends LinearLayout {
	
	private final ImageView imageViewButton;
	private final LinearLayout calculatedImage;
	private View calcPill = null;
	private ButtonTypes buttonType;
	private final Context context;
	
	
	public ActionBarImageButton(Context context)
	{
		super(context);
		this.context = context;
		LayoutInflater inflater= (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout buttonLinearLayout = (LinearLayout) inflater
				.inflate(R.layout.control_action_bar_item, this, true);
        
        this.imageViewButton = (ImageView)buttonLinearLayout.findViewById(R.id.imageViewButton);
        this.calculatedImage = (LinearLayout)buttonLinearLayout.findViewById(R.id.calculatedImage);
        
	}
	
	/**
	 * Resets to the plain image and empties the counter container first, so a counter from a
	 * previous type never remains after the type changes.
	 */
	public void setButtonType(ButtonTypes btn)
	{
		this.buttonType = btn;
		imageViewButton.setVisibility(View.VISIBLE);
		calculatedImage.setVisibility(View.GONE);
		calculatedImage.removeAllViews();
		
		
		LayoutInflater inflater= (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// Each bitmap case looks up its icon by key in the shared cache; None shows no image.
		switch(btn)
		{
		case None:
			imageViewButton.setImageBitmap(null);
			break;
		case Back:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_menu_navigation_back"));
			
			
			break;			
		case Save:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_menu_content_save"));
			
			break;
		case Ok:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_actionbar_ok_button"));
			
			break;
		case Delete:
			// Delete shows an inflated clear-history layout instead of a bitmap, with its count
			// text set to 0.
			calcPill = inflater.inflate(R.layout.control_action_bar_clear_history, null, false);
			((TextView)calcPill.findViewById(R.id.missedCountTextView)).setText(Integer.toString(0));
			calculatedImage.addView(calcPill);
			imageViewButton.setVisibility(View.GONE);
			calculatedImage.setVisibility(View.VISIBLE);
			break;
		case New:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_action_add_content"));
			
			break;
		case Navigation:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_navigation_expand"));
			
			break;
		case More:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_actionbar_settings"));
			
			break;
		case Close:
			imageViewButton.setImageBitmap(MainActivity.winManager.getBitmapFromMemCache("ic_actionpanel_cancel"));
			
			break;
		case MissedPills:
			try {
				// Counts missed pills up to one unit before the latest pill event time. Only a
				// positive count shows the counter; zero or less leaves the image empty.
				long toDate = Session.DataAccessor.getMaxLastPillEventTime() - 1;
				long countMissed = Session.DataAccessor.getMissedPillCount(toDate);
				if (countMissed > 0)
				{
					calcPill = inflater.inflate(R.layout.control_action_bar_item_missed_pill, null, false);
					((TextView)calcPill.findViewById(R.id.missedCountTextView)).
						setText(Long.toString(countMissed));
					calculatedImage.addView(calcPill);
					imageViewButton.setVisibility(View.GONE);
					calculatedImage.setVisibility(View.VISIBLE);
				} else
					imageViewButton.setImageBitmap(null);
				
			} catch (RemoteException e) {
				e.printStackTrace();
				imageViewButton.setImageBitmap(null);
			}

			break;

		}
		
		
	}
	
	/**
	 * A positive count shows the red circle with the number; zero or less hides the circle but
	 * keeps its space (INVISIBLE). It works on calcPill from the last Delete or MissedPills
	 * inflation.
	 */
	public void setCounterText(int count)
	{
		if (count > 0)
		{
		calcPill.findViewById(R.id.layoutRedCircle).
		setVisibility(View.VISIBLE);
		((TextView)calcPill.findViewById(R.id.missedCountTextView)).
		setText(Long.toString(count));
		} else
			calcPill.findViewById(R.id.layoutRedCircle).
			setVisibility(View.INVISIBLE);
	}
	
	
	public ButtonTypes getButtonType()
	{
		return buttonType;
	}
}
