/*
 * Checks the path from MainActivity's settings icon to SettingsActivity and back. With the torch
 * lit, turning on the Auto off switch and then pausing MainActivity leads to a stop request for
 * TorchService. collectRows walks the preference list's views to find the switch rows and their
 * titles in order.
 */
package org.norberix.flashlight_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The check boxes and the titles of the preference rows, top to bottom. */
    private static void collectRows(View view, List<CheckBox> rows, List<String> titles) {
        // The walk is depth-first in child order, so rows and titles come out top to bottom. A
        // CheckBox counts as a row and is not searched further.
        if (view instanceof CheckBox) {
            rows.add((CheckBox) view);
        } else if (view.getId() == android.R.id.title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), rows, titles);
            }
        }
    }

    @Test
    public void settingsIconOpensSwitchesThatTheTorchPageFollowsAndUpGoesBack() {
        // Starts from a fresh controller with setup done, so no dialog covers the torch page, and
        // with a flash, so the torch page exists.
        TestDevice.newProcess();
        TestDevice.setupDone();
        TestDevice.addFlashCamera();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonOn).performClick();
        TestDevice.idle();
        // The click only requests the service, so it is run here to light the torch before
        // settings are opened.
        TestDevice.runStartedService();

        main.get().findViewById(R.id.settings).performClick();
        // The click only records the intent, so the test builds SettingsActivity from that same
        // intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The action bar must show the up arrow.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        List<CheckBox> rows = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        collectRows(settings.findViewById(android.R.id.list_container), rows, titles);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("Auto on", "Auto off"), titles);
        assertFalse(rows.get(1).isChecked());

        // Clicking the second row's box writes auto_off=true to the default preferences at once.
        rows.get(1).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("auto_off", false));
        // With the torch lit and auto_off now true, pausing MainActivity must request that
        // TorchService stop.
        main.pause();
        TestDevice.idle();
        assertEquals(TorchService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // android.R.id.home is the up arrow, and it must finish SettingsActivity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
