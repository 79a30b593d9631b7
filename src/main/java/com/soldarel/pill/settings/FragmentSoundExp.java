/*
 * Lets the user pick a notification sound from the device's audio library, shown as four
 * expandable groups: alarms, notifications, music and ringtones. onStart builds the adapter, which
 * queries the media store for each group on external and internal storage and checks rows that
 * match the sound saved in AppSettings. Tapping a row plays it through the fragment's single
 * MediaPlayer and makes it the only checked row. When the window manager reports the right
 * action-bar button, the checked URI is saved and passed to the settings screen; the player is
 * released on every window-manager action and on destroy.
 */
package com.soldarel.pill.settings;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentSoundExp extends WinManagerFragment {

	AppSettings aps;
	AdapterSoundUri adapter;
	View fragment_sound;
	/**
	 * Shared by onStart, the row click listeners and releaseMP; it is null after a successful
	 * release.
	 */
	MediaPlayer mMediaPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		fragment_sound = inflater.inflate(R.layout.fragment_sound_exp, container, false);
		((ContentLayout)fragment_sound).setParent(getClass());
		return fragment_sound;
	}
	
	@Override
	public void onStart()
	{		
		super.onStart();
		
		aps = new AppSettings(getActivity().getApplicationContext());
		// Releases any player left from an earlier start, so a restarted fragment never holds two
		// players.
		releaseMP();
		mMediaPlayer = new MediaPlayer();

		ExpandableListView listNotificationsSoundExp = (ExpandableListView) fragment_sound.findViewById(R.id.listNotificationsSoundExp);
		// A new adapter on each start reruns every media query and resets the check marks to the
		// saved sound.
		adapter = new AdapterSoundUri(getActivity().getApplicationContext());
		listNotificationsSoundExp.setAdapter(adapter);
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment_sound.getWindowToken(), 0);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseMP();
	}
	
	/**
	 * Nulling the field makes repeated calls no-ops; if release throws, the exception is printed
	 * and the field keeps the old player.
	 */
	private void releaseMP() {
		if (mMediaPlayer != null) {
			try {					
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Selects which media-store flag column getAllAudio tests for each row.
	 */
	enum SoundType
	{
		Alarm,
		Notification,
		Music,
		Ringtone
	}
	
	/**
	 * Selects the external or the internal audio content URI that getAllAudio queries.
	 */
	enum SoundDestination
	{
		Internal,
		External
	}
	
	/**
	 * One child row: the file URI to play and save, the shown title, whether it carries the check
	 * mark, and whether its title equals the default notification sound's title.
	 */
	class RingToneSpec
	{
		Uri uri;
		String title;
		boolean isActive = false;
		boolean isDefault = false;
		
		public RingToneSpec(Uri uri, String title,  boolean isActive, boolean isDefault)
		{
			this.title = title;
			this.uri = uri;
			this.isActive = isActive;
			this.isDefault = isDefault;
		}
	}
	
	/**
	 * Groups are display labels; ringtonesChild maps each label to its rows, so two groups with
	 * the same label text would share a single entry.
	 */
	class AdapterSoundUri extends BaseExpandableListAdapter
	{
		final LayoutInflater lInflater;
		private ArrayList<String> ringtonesGroups; 
		private HashMap<String, ArrayList<RingToneSpec>> ringtonesChild;
		TextView name;
		ImageView check;
		/**
		 * Filled by getGroupView; the expand and collapse animations look the arrow up here, so a
		 * group must have been drawn before it is expanded or collapsed.
		 */
		HashMap<Integer, ImageView> groupIndicators = new HashMap<Integer, ImageView>();
		
		Context context;
		
		public AdapterSoundUri(Context context) 
		{
			this.context = context;
			lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ringtonesGroups = new ArrayList<String>();
			ringtonesGroups.add(context.getString(R.string.sound_type_alarms));
			ringtonesGroups.add(context.getString(R.string.sound_type_notifications));
			ringtonesGroups.add(context.getString(R.string.sound_type_music));
			ringtonesGroups.add(context.getString(R.string.sound_type_ringtones));
			
			ringtonesChild = new HashMap<String, ArrayList<RingToneSpec>>();
			
			// External rows are put first and internal rows appended, so each group lists external
			// sounds, then internal ones, each sorted by title; getAllAudio always returns a list,
			// so addAll never meets null.
			ringtonesChild.put(ringtonesGroups.get(0), getAllAudio(SoundType.Alarm, SoundDestination.External));
			ringtonesChild.get(ringtonesGroups.get(0)).addAll(getAllAudio(SoundType.Alarm, SoundDestination.Internal));
			
			ringtonesChild.put(ringtonesGroups.get(1), getAllAudio(SoundType.Notification, SoundDestination.External));
			ringtonesChild.get(ringtonesGroups.get(1)).addAll(getAllAudio(SoundType.Notification, SoundDestination.Internal));
			
			ringtonesChild.put(ringtonesGroups.get(2), getAllAudio(SoundType.Music, SoundDestination.External));
			ringtonesChild.get(ringtonesGroups.get(2)).addAll(getAllAudio(SoundType.Music, SoundDestination.Internal));
			
			ringtonesChild.put(ringtonesGroups.get(3), getAllAudio(SoundType.Ringtone, SoundDestination.External));
			ringtonesChild.get(ringtonesGroups.get(3)).addAll(getAllAudio(SoundType.Ringtone, SoundDestination.Internal));
		}
		
		
		/**
		 * Unchecks every row in every group; called before checking a tapped row, so after a tap
		 * exactly one row is active.
		 */
		void clearCheck()
		{
			for (ArrayList<RingToneSpec> item : ringtonesChild.values())
			{
				for (RingToneSpec i : item)
				{
					i.isActive = false;
				}
			}
		}
		
		/**
		 * Returns the first active row found in HashMap iteration order, which follows no group
		 * order; with no row checked, for example when the saved sound matched nothing, it falls
		 * back to the system default notification URI.
		 */
		public Uri getSelectedUri()
		{
			for (ArrayList<RingToneSpec> item : ringtonesChild.values())
			{
				for (RingToneSpec i : item)
				{
					if (i.isActive)
						return i.uri;
				}
			}
			
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		
		
		/**
		 * Scans the audio table sorted by title and keeps rows whose flag for the given type is 1.
		 * External storage is queried only while mounted; a null cursor or any exception yields
		 * whatever was collected so far, possibly an empty list, and the cursor is always closed
		 * in finally.
		 */
		private ArrayList<RingToneSpec> getAllAudio(SoundType type, SoundDestination dest) 
		{
			final ArrayList<RingToneSpec> audioUri = new ArrayList<RingToneSpec>();
			Cursor mCursor = null;

			try
			{
				if (dest == SoundDestination.External && Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED))
				{
				    mCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "Title");  
				}

				if (dest == SoundDestination.Internal)
				{
				    mCursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, "Title");
				}
			    if (mCursor == null) 
			    {
			        // Query failed... 
			    }
			    else 
			    {
					// Looked up once per query, not per row, and used only to mark the saved and
					// default sounds.
					Ringtone currentRingtone = RingtoneManager.getRingtone(context, aps.getNotificationSound());
					
					Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					
					Ringtone defaultRingtone = RingtoneManager.getRingtone(context, alertSound);
					// The sound the default notification setting currently resolves to, used to
					// rename its row to the default's title.
					Ringtone actualRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

					Log.i(getClass().toString(), "Cursor count is " + mCursor.getCount());
					
				    // The count check is needed because the do-while reads a row before any
				    // moveToNext test.
				    if (mCursor.getCount() != 0)
				    {
				        mCursor.moveToFirst();
				        do 
				        {
				        	// The switch covers all four types, so this starting value is always
				        	// overwritten; the flag columns hold 1 for true.
				        	int isOfType = 1;
				        	
				        	switch (type)
				        	{
				        		case Alarm:
				        			isOfType = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
				        			break;
				        			
				        		case Music:
				        			isOfType = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
				        			break;
				        			
				        		case Notification:
				        			isOfType = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION));
				        			break;
				        			
				        		case Ringtone:
				        			isOfType = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE));
				        			break;
				        	}
				        	
				        	// In a do-while, continue jumps to the while condition, so moveToNext
				        	// still advances past a skipped row.
				        	if (isOfType != 1)
				        		continue;

				    		String title = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				    		String fileName = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				    		
				    		boolean active = false;
				    		boolean def = false;
				    		
				    		// If the saved or the default sound cannot be resolved, every row
				    		// stays unchecked and not default.
				    		if (currentRingtone != null && defaultRingtone != null)
				    		{	    			
				    			// The row of the sound the default plays takes the default's full
				    			// title. The saved sound is matched by its URI, or by the default's
				    			// title when the default itself is saved.
				    			if (actualRingtone != null && actualRingtone.getTitle(context).equals(title))
					    			title = defaultRingtone.getTitle(context);
				    			
				    			active = Uri.fromFile(new File(fileName)).equals(aps.getNotificationSound())
				    					|| currentRingtone.getTitle(context).equals(title);
				    			def = defaultRingtone.getTitle(context).equals(title);
				    		}
				    		
				    		// The stored URI is built from the file path rather than a content
				    		// URI; playback and saving both use it.
				    		audioUri.add(new RingToneSpec(Uri.fromFile(new File(fileName)), 
				    				title, 
				    				active, 
				    				def));
				        } 
				        while (mCursor.moveToNext());
				    }
			    }			
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (mCursor != null)
				{
					mCursor.close();
				}
			}			
			
			return audioUri;
		}

		@Override
		public int getGroupCount() {
			return ringtonesGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Rows are found through the group's label, not its position.
			return ringtonesChild.get(ringtonesGroups.get(groupPosition)).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return ringtonesGroups.get(groupPosition);
		}

		@Override
		public RingToneSpec getChild(int groupPosition, int childPosition) {
			return ringtonesChild.get(ringtonesGroups.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions; child ids repeat across groups, which is why hasStableIds
			// returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override 
		public void onGroupExpanded(int groupPosition)
		{
			// Turns the arrow from 0 to 90 degrees about its centre in 100 ms.
			RotateAnimation rotate = new RotateAnimation(0f, 90f, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
					
			rotate.setDuration(100);
			rotate.setRepeatCount(0);
			
			final int gPosition = groupPosition;
			
			rotate.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation) {
					groupIndicators.get(gPosition).setRotation(90f);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					// Resetting the view's rotation at the start keeps it from adding to the
					// animation's angle; onAnimationEnd then sets 90 so the arrow stays turned
					// once the animation ends.
					groupIndicators.get(gPosition).setRotation(0f);
				}
			});
			
			groupIndicators.get(groupPosition).startAnimation(rotate);
			
			super.onGroupExpanded(groupPosition);
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition)
		{
			// Runs the arrow back from 90 to 0 degrees; the view's rotation property is not
			// changed here and is set to 0 by getGroupView when the collapsed group is redrawn.
			RotateAnimation rotate = new RotateAnimation(90f, 0f, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
					
			rotate.setDuration(100);
			rotate.setRepeatCount(0);
			
			final int gPosition = groupPosition;
			
			rotate.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			
			groupIndicators.get(gPosition).startAnimation(rotate);
			
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String headerTitle = getGroup(groupPosition);  
			 if (convertView == null) {  
			  LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			  
			  convertView = infalInflater.inflate(R.layout.item_sound_list_group, null);  
			 }  
			 
			 // Header
			 TextView lblListHeader = (TextView) convertView.findViewById(R.id.textViewGroup);  
			 // Shows the label with its row count, for example "Alarms (12)".
			 lblListHeader.setText(headerTitle + " (" + getChildrenCount(groupPosition) + ")");  
			 
			 // Each group keeps the indicator of the view it was drawn in last.
			 groupIndicators.put(groupPosition, (ImageView)convertView.findViewById(R.id.imageViewGroupIndicator));
			 			 
			 // Sets the arrow from the expanded state on each bind, because a recycled view may
			 // carry another group's rotation.
			 if (isExpanded)
			 {
				 groupIndicators.get(groupPosition).setRotation(90f);
			 }
			 else
			 {
				 groupIndicators.get(groupPosition).setRotation(0f);
			 }
			 
			 return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{			
			View view = convertView;
			final RingToneSpec rUri = getChild(groupPosition, childPosition);
			
			if(view == null)
			{
				// Inflates only when there is no recycled view; name and check are overwritten on
				// every bind, so they hold only the last bound row.
				view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);
			}
			name = (TextView)view.findViewById(R.id.textViewSchemeItemDescription);
			
			name.setText(rUri.title);
			name.setTextColor(getResources().getColor(R.color.color_main_text));
			check = (ImageView)view.findViewById(R.id.imageViewChecked);
			
			if (rUri.isActive)
			{
				check.setVisibility(View.VISIBLE);
			}
			else
			{
				check.setVisibility(View.INVISIBLE);
			}
			
			// A new listener is set on each bind so it captures the row now shown in this possibly
			// recycled view.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (rUri.uri != null)
					{
			        	try 
			        	{
							// Reset returns the player to idle, which setDataSource needs when a
							// previous sound was loaded.
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(context, rUri.uri);
							
							// The check moves before prepare, so the row shows as chosen even if
							// prepare or start then throws.
							clearCheck();
							rUri.isActive = true;
							notifyDataSetChanged();
							
					        // Prepares synchronously before starting, playing once.
					        mMediaPlayer.prepare();
					        mMediaPlayer.setLooping(false);
					        mMediaPlayer.start();
					        
					        // When a seek completes, playback stops.
					        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
								@Override
								public void onSeekComplete(MediaPlayer mp) {
									mp.stop();
								}
							});
						} 
			        	catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}
			});
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Releases the player on every action, so playback stops whenever the window manager acts on
	 * this screen.
	 */
	@Override
	public boolean onActionWinManager(WinManagerActions action)
	{
		super.onActionWinManager(action);
		
		releaseMP();
		
		if (action == WinManagerActions.ActionBarRightButtonClick)
		{
			// Saves the checked URI as a string and gives the same URI to the settings fragment
			// for its description.
			aps.setNotificationSound(adapter.getSelectedUri().toString());
			FragmentSettings fs = (FragmentSettings) MainActivity.winManager.getScreen("FragmentSettings").getFragmentByClass(FragmentSettings.class);
			fs.setSoundDescription(adapter.getSelectedUri());
		}
		
		// Back shows the settings screen and returns false; every other action returns true.
		if (action == WinManagerActions.DeviceBackButtonPressed)
		{
			MainActivity.winManager.showScreen("FragmentSettings");
			return false;
		}
		
		return true;
	}
}
