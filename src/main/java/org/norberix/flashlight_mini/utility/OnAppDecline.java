/*
 * Dialog click listener that, whichever button was pressed, stores false under ask_to_rate in the
 * given preferences, written synchronously with commit.
 */
package org.norberix.flashlight_mini.utility;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class OnAppDecline implements DialogInterface.OnClickListener {

    final SharedPreferences preferences;

    public OnAppDecline(final SharedPreferences prefs) {
        preferences = prefs;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        preferences.edit().putBoolean("ask_to_rate", false).commit();
    }
}
