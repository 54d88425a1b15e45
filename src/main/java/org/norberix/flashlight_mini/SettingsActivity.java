/*
 * Shows the preference screen from R.xml.preferences inside an activity whose action-bar up arrow
 * acts as back.
 */
package org.norberix.flashlight_mini;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
		
        // The up arrow behaves as back, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
	
    public static final class SettingsFragment extends PreferenceFragmentCompat {
		
        /**
         * Selects the root screen when rootKey is null. Otherwise rootKey must name a nested
         * PreferenceScreen or IllegalArgumentException is thrown.
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
