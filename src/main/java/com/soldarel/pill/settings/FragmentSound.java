/*
 * Shows the device's notification sounds as a checkable list. A tapped sound is played once as a
 * preview and marked. On the action-bar right button, the marked sound is stored and the label on
 * the settings screen is updated. The AppSettings, the MediaPlayer and the list adapter are
 * rebuilt in onStart; the adapter reads the stored sound while building its rows, so AppSettings
 * must exist first. The player is released on destroy and on every window-manager action, and back
 * returns to FragmentSettings.
 */
package com.soldarel.pill.settings;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.ContentLayout;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;

public class FragmentSound extends WinManagerFragment {

	/**
	 * One list row: the sound's URI and title, whether it is the marked choice, and whether its
	 * title matches that of the system default notification sound.
	 */
	class RingToneSpec {
		public RingToneSpec(Uri uri, String title, boolean isActive, boolean isDefault) {
			this.title = title;
			this.uri = uri;
			this.isActive = isActive;
			this.isDefault = isDefault;
		}
		String title;
		Uri uri;
		boolean isActive = false;
		boolean isDefault = false;
	}

	
	/**
	 * Assigned in onStart before the adapter is built, because getRingtones reads the stored sound
	 * from it.
	 */
	AppSettings	aps;

	View fragment_sound;
    
    @Override
    public void onStart() {

    	super.onStart();

        // Settings, player and adapter are rebuilt on each start, so the list reflects the stored
        // sound every time the screen is shown; the previous player is released first.
        aps = new AppSettings(getActivity().getApplicationContext());
        releaseMP();
        mMediaPlayer = new MediaPlayer();
		
        ListView list = (ListView)fragment_sound.findViewById(R.id.listNotificationsSound);
        // The constructor loads the rows at once, which is why aps has to be assigned above first.
        adapter = new AdapterSoundUri(getActivity().getApplicationContext());
		list.setAdapter(adapter);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment_sound.getWindowToken(), 0);
    }
    
    @Override
    public void onDestroy() {

    	super.onDestroy();
    	releaseMP();
    }
    
    /**
     * The field is set to null only after release succeeds. Repeated calls, from onStart,
     * onDestroy and every action, then skip a player that is already released.
     */
    private void releaseMP() {
    	
        // ...ensure to release them. This is a good practice!
        if ( mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {
	
		fragment_sound = inflater.inflate(R.layout.fragment_sound, container, false);
		((ContentLayout)fragment_sound).setParent(getClass());
		return fragment_sound;
	}
	
	@Override
	public boolean onActionWinManager(WinManagerActions action) {
		
        super.onActionWinManager(action);
		
		// Every action, including ones that stay on this screen, releases the preview player.
		releaseMP();
		
		if (action == WinManagerActions.ActionBarRightButtonClick) {
			
			// With no row marked, getSelectedUri falls back to the system default notification
			// URI, so a value is stored either way. The settings label is updated directly through
			// that screen's fragment.
			aps.setNotificationSound( adapter.getSelectedUri().toString());
	    	FragmentSettings fragment = (FragmentSettings)MainActivity.winManager.getScreen("FragmentSettings").getFragmentByClass(FragmentSettings.class);
	    	fragment.setSoundDescription(adapter.getSelectedUri());
		}
		if (action == WinManagerActions.DeviceBackButtonPressed) {

			MainActivity.winManager.showScreen("FragmentSettings");
			
			// Back shows the settings screen without storing anything and returns false; every
			// other action returns true.
			return false;
		}
		return true;
	}
	
	
	AdapterSoundUri adapter;
	
	class AdapterSoundUri extends BaseAdapter {
        ImageView check;
        TextView name;
        Context ctx;
        final LayoutInflater lInflater;
        ArrayList<RingToneSpec> ringtones = null;
        
        /**
         * Rows are loaded once here and are rebuilt only when onStart creates a new adapter.
         */
        public AdapterSoundUri(Context context) {
            ctx = context;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (ringtones == null) {
            	ringtones = getRingtones();
            }
        }
        
  
        void clearCheck() {
        	
        	for (RingToneSpec item: ringtones) {
        		item.isActive = false;
        	}
        }
        
        
        /**
         * Returns the URI of the first marked row. Taps leave exactly one row marked, but building
         * the list can mark several rows whose titles match the stored sound's title.
         */
        public Uri getSelectedUri() {
           	for (RingToneSpec item: ringtones) {
        		if (item.isActive) {
        			return item.uri;
        		}
        	}
           	return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        
        
    	/**
    	 * Walks the notification sounds from RingtoneManager, marking the stored sound and
    	 * renaming the row the default plays. Any exception ends the walk and returns the rows
    	 * gathered so far.
    	 */
    	private ArrayList<RingToneSpec> getRingtones() {
    	    RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());
    	    
    	    ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
    	    Cursor soundsCursor = ringtoneMgr.getCursor();
    	    ArrayList<RingToneSpec> sounds = new ArrayList<RingToneSpec>();
    	    
    	    try {
    		    // With a count of 3, the short-circuit skips moveToFirst and the cursor stays
    		    // before the first row. The loop's moveToNext then visits positions 0, 1 and 2 and
    		    // stops when the fourth call returns false.
    		    int soundsCount = soundsCursor.getCount();
    		    // An empty cursor returns the empty list.
    		    if (soundsCount == 0 && !soundsCursor.moveToFirst()) {
    		        return sounds;
    		    }
    		    String title = "";

    		    // Three ringtones are resolved once before the loop: the stored sound, the
    		    // default-notification alias and the sound that alias currently plays.
    		    Ringtone currentRingtone = RingtoneManager.getRingtone(ctx, aps.getNotificationSound()); 
    		    Ringtone systemRingtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); 
    		    Ringtone actualRingtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));

    		    while (!soundsCursor.isAfterLast() && soundsCursor.moveToNext()) {

    		        int currentPosition = soundsCursor.getPosition();
    		        title = ringtoneMgr.getRingtone(currentPosition).getTitle(ctx);

    		        boolean isActive = false;
    		        boolean isDefault = false;

    		        // Both titles must resolve before any row is marked. The stored sound is matched
    		        // by its URI, or by the default's title when the default itself is stored.
    		        if ((currentRingtone != null) && (systemRingtone != null)) {

    			        // The row of the sound the default plays takes the default's full title.
    			        if (actualRingtone != null && actualRingtone.getTitle(ctx).equals(title)) {
    			        	title = systemRingtone.getTitle(ctx); 
    			        }

    			        isActive = ringtoneMgr.getRingtoneUri(currentPosition).equals(aps.getNotificationSound())
    			        		|| currentRingtone.getTitle(ctx).equals(title);
    			        isDefault = systemRingtone.getTitle(ctx).equals(title);
    		        }
    		        // The row keeps the cursor's own URI even when its title was replaced by the
    		        // default's title.
    		        sounds.add(new  RingToneSpec(ringtoneMgr.getRingtoneUri(currentPosition), title, isActive, isDefault));
    		    }
    		    
    	    } catch(Exception e) {
    	    	e.printStackTrace();
    	    }
    	    return sounds;
    	}
        
        @Override
        public int getCount() {
            return  ringtones.size();
        }

        @Override
        public RingToneSpec getItem(int position) {
            return ringtones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused. The title, colour, check mark and click listener are set
            // on every call, so nothing from the previous row carries over.
            View view = convertView;
            final RingToneSpec rUri = getItem(position);

            if (view == null) {
                view = lInflater.inflate(R.layout.item_wizard_recurrence, parent, false);
            }

			name = (TextView) view.findViewById(R.id.textViewSchemeItemDescription);
			name.setText(getItem(position).title);
			name.setTextColor(getResources().getColor(R.color.color_main_text));
			check = (ImageView) view.findViewById(R.id.imageViewChecked);
			if (rUri.isActive) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.INVISIBLE);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Rows without a URI ignore taps.
					if (rUri.uri != null) {
						try {
							mMediaPlayer.reset();
							// The mark moves only after setDataSource succeeds, so a sound that
							// cannot be opened leaves the previous choice marked. A failure in
							// prepare or start comes after the mark, which leaves the new row
							// marked but silent.
							mMediaPlayer.setDataSource(ctx, rUri.uri);
							
							clearCheck();
							rUri.isActive = true;
							notifyDataSetChanged();
							
							// prepare runs synchronously, and with looping off the sound plays
							// once.
							mMediaPlayer.prepare();					
					        mMediaPlayer.setLooping(false);
					        mMediaPlayer.start();
					        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
								
								@Override
								public void onSeekComplete(MediaPlayer mediaPlayer) {
						             mediaPlayer.stop();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}	
					}
				}
			});
            return view;
        }
    }	
	
	/**
	 * Created in onStart and set to null by releaseMP. Every preview tap reuses this one player,
	 * so reset cuts off the previous sound before the new one starts.
	 */
	MediaPlayer mMediaPlayer;
}
