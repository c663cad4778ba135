package com.Garvalix.CoranRadio;

import android.app.Activity;

/**
 * Stand-in: the post-create hook the screens call right after ActivityTracker.onCreate, for the
 * same usage-statistics / ads service, which is not rebuilt. It does nothing.
 */
public final class ActivityHelper {

	private ActivityHelper () {
	}

	public static void init (final Activity activity) {
	}
}
