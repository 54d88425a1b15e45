package org.norberix.flashlight_mini.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The listener that executes when the rate button is pressed.
 */
public final class OnAppRate implements DialogInterface.OnClickListener {

	final SharedPreferences preferences;
	final Context context;

	public OnAppRate(final SharedPreferences prefs, final Context ctx) {
		preferences = prefs;
		context = ctx;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The flag is committed before the store is opened, so the prompt stays off even if
		// starting the activity fails, as it does when no store app handles the link.
		preferences.edit().putBoolean("ask_to_rate", false).commit();
		final Intent rateApp = new Intent(Intent.ACTION_VIEW);
		// The market scheme opens the store listing for this package name.
		rateApp.setData(Uri.parse("market://details?id="
				+ "org.norberix.flashlight_mini"));
		try {
			context.startActivity(rateApp);
		} catch (ActivityNotFoundException ignored) {
		}
	}
}
