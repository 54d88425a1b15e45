package org.norberix.flashlight_mini;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.h;
import android.view.MenuItem;

public class SettingsActivity extends android.support.v7.app.d {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        c().a().a(new SettingsFragment()).a();
        android.support.v7.app.a actionBar = d().a();
        if (actionBar != null) {
            actionBar.a(true);
            actionBar.a();
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
		
        // The Up arrow acts like Back; the item is still passed to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
	
    public static final class SettingsFragment extends android.support.v7.preference.e {
		
        /**
         * Selects the root screen when key is null. Otherwise key must name a nested
         * PreferenceScreen or IllegalArgumentException is thrown.
         */
        @Override
        public final void a(String key) {
            if (a_5 == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            PreferenceScreen rootScreen = a_5.a(d_3);
            Preference preference = rootScreen;
            if (key != null) {
                preference = rootScreen.a(key);
                if (!(preference instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
                }
            }
            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            h manager = a_5;
            boolean result;
            // Setting the same screen again is a no-op, so no rebind is requested.
            if (preferenceScreen != manager.b) {
                if (manager.b != null) {
                    // The outgoing screen gets j() before it is replaced.
                    manager.b.j();
                }
                manager.b = preferenceScreen;
                result = true;
            } else {
                result = false;
            }
            if (result && preferenceScreen != null) {
                b_3 = true;
                // Checks hasMessages first so at most one message 1 is queued at a time.
                if (c_3 && !e_2.hasMessages(1)) {
                    e_2.obtainMessage(1).sendToTarget();
                }
            }
        }
    }
}
