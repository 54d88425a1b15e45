package org.norberix.flashlight_mini;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.norberix.flashlight_mini.led.LedController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the device's camera and the LED controller kept across tests. */
final class TestDevice {

    /** Forgets the controller that LedController keeps between launches of one process. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LedController.class, "instance", null);
    }

    /** Adds camera "0" with a flash. */
    static CameraManager addFlashCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        return cameraManager;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Marks the first-launch setup as done, so that no setup dialog shows. */
    static void setupDone() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_time_open", false).commit();
    }

    /** "torch state" in the app's private preferences. */
    static int torchState() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.norberix.flashlight_mini", 0)
                .getInt("torch state", 0);
    }

    /** Does the host's part for the TorchService that the app asked to start. */
    static ServiceController<TorchService> runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TorchService.class.getName(), started.getComponent().getClassName());
        ServiceController<TorchService> service = Robolectric.buildService(TorchService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** Does the host's part for the TorchService that the app asked to stop. */
    static void stopStoppedService(ServiceController<TorchService> service) {
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TorchService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        idle();
    }
}
