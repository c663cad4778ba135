package com.Garvalix.CoranRadio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and theme for the screens, the name in their share text, and the items of the shared
 * menu R.menu.default_options_menu. The app has one theme, the manifest's Theme.Sherlock.
 */
public final class ThemeHelper {

	/** The id of the manifest's theme, the only one. */
	static final int THEME_DEFAULT = 0;

	private ThemeHelper () {
	}

	public static int getThemeId (final Context context) {
		return THEME_DEFAULT;
	}

	/** iconResId comes from ThemeResolver.resolve; 0 keeps the default icon. */
	public static void setupActionBar (final ActionBar actionBar, final boolean homeAsUp, final int iconResId) {
		actionBar.setDisplayHomeAsUpEnabled (homeAsUp);
		if (iconResId != 0) {
			actionBar.setIcon (iconResId);
		}
	}

	/** The title is the screen's label from the manifest, which tells the stations apart. */
	public static void applyTheme (final Activity activity, final ActionBar actionBar, final int themeId) {
		actionBar.setDisplayShowTitleEnabled (true);
		actionBar.setTitle (activity.getTitle ());
	}

	/** Called from onStart, where getSupportActionBar may still be null. */
	public static void updateActionBar (final ActionBar actionBar, final int themeId) {
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled (true);
		}
	}

	/** The station's label for "listening to …", or the app name outside a screen. */
	public static String getStationName (final Context context, final int themeId) {
		if (context instanceof Activity) {
			final CharSequence title = ((Activity) context).getTitle ();
			if (title != null && title.length () > 0) {
				return title.toString ();
			}
		}
		return context.getString (R.string.app_name);
	}

	/**
	 * The items of R.menu.default_options_menu: Settings opens PodcastPreferences, About shows
	 * dialog 0. False for any other item.
	 */
	public static boolean handleOptionsItem (final Activity activity, final MenuItem item) {
		switch (item.getItemId ()) {
			case R.id.settings:
				activity.startActivity (new Intent (activity, PodcastPreferences.class));
				return true;
			case R.id.about:
				activity.showDialog (0);
				return true;
			default:
				return false;
		}
	}

	public static void setDisplayHome (final ActionBar actionBar, final boolean showHome, final boolean homeAsUp) {
		actionBar.setDisplayShowHomeEnabled (showHome);
		actionBar.setDisplayHomeAsUpEnabled (homeAsUp);
	}

	public static void setTitle (final ActionBar actionBar, final String title) {
		actionBar.setTitle (title);
	}
}
