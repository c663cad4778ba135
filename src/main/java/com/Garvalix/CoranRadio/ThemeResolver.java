package com.Garvalix.CoranRadio;

import android.content.Context;

/**
 * Looks up the drawable named for a screen kind ("list" for the station screens), to be shown as
 * the action bar icon. 0 when the app has no drawable of that name, so the icon stays the
 * default.
 */
public class ThemeResolver {

	public int resolve (final Context context, final String name) {
		return context.getResources ().getIdentifier (name, "drawable", context.getPackageName ());
	}
}
