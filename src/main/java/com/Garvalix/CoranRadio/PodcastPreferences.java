/*
 * Shows the podcast settings screen from an XML resource and keeps the summary of each list
 * preference showing its chosen entry. A static helper reads the default play mode from the same
 * default shared preferences, so other classes can read it without opening this screen. The change
 * listener is registered in onResume and removed in onPause, so summaries only update while the
 * screen is visible. onStop also reports to ActivityTracker.
 */
package com.Garvalix.CoranRadio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference modePreference;
	
	/**
	 * Falls back to STREAM when there are no preferences or the key was never stored. The stored
	 * string must be an exact PlayerType constant name, because valueOf throws
	 * IllegalArgumentException for any other text.
	 */
	public static PlayerType getPlayerType (final Context context) {
		final PlayerType defaultMode = PlayerType.STREAM;
		PlayerType mode = defaultMode;
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences (context);
		
		if (prefs != null) {
			final String modeStr = prefs.getString ("DEFAULT_PLAY_MODE", 
					defaultMode.name());
			mode = PlayerType.valueOf (modeStr);
		}
		return (mode);
	}
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (R.xml.podcast_prefs);

		final ActionBar actionBar = getSupportActionBar ();
		
		if (actionBar != null) {
			// Configure the home display options
			ThemeHelper.setDisplayHome (actionBar, true, false);

			// Set the display title
			ThemeHelper.setTitle (actionBar, this.getString (R.string.app_name));
			actionBar.setHomeButtonEnabled (false);
		}
		
		// This key must match both the one in the preferences XML and the one read by
		// getPlayerType.
		modePreference = (ListPreference) this.getPreferenceScreen ().
				findPreference ("DEFAULT_PLAY_MODE");

    }
	
	@Override
    protected void onResume () {
    	super.onResume ();
    	
    	// Sets the summary from the saved choice when the screen appears, because the listener
    	// only fires on later edits.
    	modePreference.setSummary (modePreference.getEntry ().toString ());
    	
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences (this);
    	if (prefs != null) {
    		// Paired with the unregister in onPause. Both must use the same preferences object and
    		// listener so that no callback reaches a paused screen.
    		prefs.registerOnSharedPreferenceChangeListener (this);
    	}
    }

    @Override
    protected void onPause () {
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences (this);
    	if (prefs != null) {
    		prefs.unregisterOnSharedPreferenceChangeListener (this);
    	}
    	super.onPause ();
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, 
    		String key) {
    	// Any changed key that maps to a list preference on this screen gets its summary
    	// refreshed. For keys not on the screen findPreference gives null, so the instanceof test
    	// skips them, along with other preference types.
    	Preference pref = this.findPreference (key);
    	if (pref instanceof ListPreference) {
    		ListPreference listPref = (ListPreference) pref;
    		pref.setSummary (listPref.getEntry ());
    	}
    }
    
	@Override
    protected void onStart () {
        super.onStart ();
    }

    @Override
    protected void onStop () {
        super.onStop ();
 
        // Tracking
        ActivityTracker.onStop (this);
        
    }
}
