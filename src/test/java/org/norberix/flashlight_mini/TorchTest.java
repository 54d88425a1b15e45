/*
 * Checks the torch through the camera2 torch mode that Robolectric keeps for camera "0". It covers
 * the toggle button, the notification tap, the brightness button and the auto on/off preferences.
 * Before each test the LedController is reset, setup is marked done and a flash camera is added.
 * Robolectric records start and stop requests without running services, so each test idles the
 * looper and then uses TestDevice to create or destroy TorchService. Only after that are the torch
 * mode, notification and torch state checked.
 */
package org.norberix.flashlight_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norberix.flashlight_mini.led.BrightnessFlash;
import org.norberix.flashlight_mini.led.LedController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraManager cameraManager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestDevice.newProcess();
        TestDevice.setupDone();
        cameraManager = TestDevice.addFlashCamera();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Reads the mode last set through CameraManager.setTorchMode for camera "0".
     */
    private boolean torchLit() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    @Test
    public void toggleTurnsTheTorchOnAndOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton toggle = activity.findViewById(R.id.buttonOn);
        View rays = activity.findViewById(R.id.raysImageView);

        toggle.performClick();
        TestDevice.idle();
        // The click only posts a start request. Running the service by hand performs its create
        // and start command.
        ServiceController<TorchService> service = TestDevice.runStartedService();
        assertTrue(torchLit());
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification must be ongoing while the torch is lit, so it cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, TestDevice.torchState());
        assertEquals(View.VISIBLE, rays.getVisibility());

        toggle.performClick();
        TestDevice.idle();
        // The second click leaves a pending stop request. Destroying the service turns the torch
        // off, clears the notification and sets the state back to 0.
        TestDevice.stopStoppedService(service);
        assertFalse(torchLit());
        assertEquals(0, notifications.size());
        assertEquals(0, TestDevice.torchState());
        assertFalse(toggle.isChecked());
        assertEquals(View.INVISIBLE, rays.getVisibility());
    }

    @Test
    public void notificationTapTurnsTheTorchOff() throws Exception {
        // No activity is needed. With torch state 0, this broadcast leads to a start request.
        app.sendBroadcast(new Intent("org.norberix.flashlight_mini.TOGGLE_FLASHLIGHT"));
        TestDevice.idle();
        ServiceController<TorchService> service = TestDevice.runStartedService();
        assertTrue(torchLit());

        // Sending the content intent does what a tap on the notification would, and with the torch
        // on it leads to a stop request.
        notifications.getAllNotifications().get(0).contentIntent.send();
        TestDevice.idle();
        TestDevice.stopStoppedService(service);
        assertFalse(torchLit());
        assertEquals(0, TestDevice.torchState());
    }

    @Test
    public void brightnessButtonCyclesLevelsOnlyWithABrightnessDriver() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The controller picked for this device has no brightness levels, so both views stay
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.brightnessButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.brightnessLabel).getVisibility());

        LedController driver = ReflectionHelpers.callConstructor(BrightnessFlash.class);
        // Stores a BrightnessFlash as the kept controller, so the next launch uses it instead of
        // picking one.
        ReflectionHelpers.setStaticField(LedController.class, "instance", driver);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.brightnessButton);
        ImageView rays = activity.findViewById(R.id.raysImageView);
        assertEquals("3", button.getText().toString());
        // The label starts at 3 and cycles 3 to 4, then wraps to 1. After the wrap, the driver's
        // max level is 1 and the rays show ray1.
        button.performClick();
        TestDevice.idle();
        assertEquals("4", button.getText().toString());
        button.performClick();
        TestDevice.idle();
        assertEquals("1", button.getText().toString());
        assertEquals(1, driver.getMaxLevel());
        assertEquals(R.drawable.ray1, shadowOf(rays.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void autoOnLightsTheTorchPageAndAutoOffTurnsItOffOnLeaving() {
        // Both options are in the default preferences that the torch page reads at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("auto_on", true).putBoolean("auto_off", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Auto on posts a start request at launch, so the looper runs before the service is run by
        // hand.
        TestDevice.idle();
        ServiceController<TorchService> service = TestDevice.runStartedService();
        assertTrue(torchLit());

        main.pause();
        TestDevice.idle();
        // With auto_off set, pausing turns the torch off even before the service is destroyed. The
        // stop request is still expected afterwards.
        assertFalse(torchLit());
        TestDevice.stopStoppedService(service);
        assertEquals(0, TestDevice.torchState());
    }
}
