/*
 * Builds the About dialog from the app name and the installed package's version name, with a
 * single OK button.
 */
package com.Garvalix.CoranRadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Dialog 0 of every screen: About, the app name and its version.
 */
public final class DialogFactory {

	private DialogFactory () {
	}

	public static Dialog create (final Activity activity) {
		// If the package lookup fails, the version stays empty and the message still formats, just
		// with a blank version.
		String version = "";
		try {
			version = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		// A null listener on OK means the button only dismisses the dialog.
		return new AlertDialog.Builder (activity)
				.setTitle (R.string.app_name)
				.setMessage (activity.getString (R.string.about_version, version))
				.setPositiveButton (android.R.string.ok, null)
				.create ();
	}
}
