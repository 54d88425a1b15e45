/*
 * Builds the first-run dialog with two checkboxes for the auto-on and auto-off settings, prefilled
 * from the default shared preferences. Pressing OK saves both boxes and marks first_time_open
 * false so MainActivity stops showing the dialog. It also sends the toggle-flashlight broadcast
 * when auto-on is checked.
 */
package org.norberix.flashlight_mini;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

public final class SetupDialogFragment extends DialogFragment {
	
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
		
        // Load settings
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unset keys default to auto-on checked and auto-off unchecked.
        final boolean autoOn = prefs.getBoolean(getString(R.string.key_auto_on), true);
        final boolean autoOff = prefs.getBoolean(getString(R.string.key_auto_off), false);
		
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog, null);
		
        // Configure checkboxes
        final CompoundButton autoOnBox = (CompoundButton) view.findViewById(R.id.automatic_on);
        final CompoundButton autoOffBox = (CompoundButton) view.findViewById(R.id.automatic_off);
        autoOnBox.setChecked(autoOn);
        autoOffBox.setChecked(autoOff);
		
        builder.setView(view);
		
        // Add action buttons
        builder.setMessage("Flashlight Setup").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    // Only the OK button has a handler; closing the dialog any other way writes
                    // nothing.
                    @Override()
                    public final void onClick(DialogInterface dialog, int which) {
						
						// Save preferences
						prefs.edit()
								.putBoolean(getString(R.string.key_auto_on), autoOnBox.isChecked())
								.putBoolean(getString(R.string.key_auto_off), autoOffBox.isChecked())
								.putBoolean("first_time_open", false)
								.apply();

						// Light up automatically
						if (autoOnBox.isChecked()) {
							// Sends the same action the torch notification uses, with strobe set
							// to false, and only when auto-on is still checked at OK.
							Intent i = new Intent("org.norberix.flashlight_mini.TOGGLE_FLASHLIGHT");
							i.putExtra("strobe", false);
							getActivity().sendBroadcast(i);
						}
                    }
                });
        // Replaces the message set above, so the dialog shows this text and not Flashlight Setup.
        builder.setMessage("Configure Flashlight");
		
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
