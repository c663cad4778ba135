package com.Garvalix.CoranRadio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the screens forward every lifecycle callback here for a usage-statistics / ads
 * service that is not rebuilt. Each hook does nothing; no caller reads a result.
 */
public final class ActivityTracker {

	private ActivityTracker () {
	}

	/** Called once the content view exists; contentLayout is where the service would add its view. */
	public static void onCreate (final Activity activity, final LinearLayout contentLayout) {
	}

	public static void onStart (final Activity activity) {
	}

	public static void onResume (final Activity activity) {
	}

	public static void onPause (final Activity activity) {
	}

	public static void onStop (final Activity activity) {
	}

	public static void onDestroy (final Activity activity) {
	}

	public static void onRestart () {
	}

	/** Called before the activity's super.onBackPressed. */
	public static void onBackPressed (final Activity activity) {
	}
}
