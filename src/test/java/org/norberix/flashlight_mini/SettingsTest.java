package org.norberix.flashlight_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void collectRows(View view, List<CheckBox> rows) {
        if (view instanceof CheckBox) {
            rows.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    @Test
    public void settingsIconOpensSwitchesThatTheTorchPageFollowsAndUpGoesBack() {
        TestDevice.newProcess();
        TestDevice.setupDone();
        TestDevice.addFlashCamera();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonOn).performClick();
        TestDevice.idle();
        TestDevice.runStartedService();

        main.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        List<CheckBox> rows = new ArrayList<>();
        collectRows(settings.getWindow().getDecorView(), rows);
        assertEquals(2, rows.size());
        assertEquals("Auto on", rows.get(0).getText().toString());
        assertEquals("Auto off", rows.get(1).getText().toString());
        assertFalse(rows.get(1).isChecked());

        rows.get(1).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("auto_off", false));
        main.pause();
        TestDevice.idle();
        assertEquals(TorchService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
