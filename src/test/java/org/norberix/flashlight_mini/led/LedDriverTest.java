/*
 * Runs the LED drivers directly, without MainActivity or TorchService. Every driver that cannot
 * light here must hold no screen wake lock after the start and stop calls. CameraTorch on a faked
 * API 10 must stay active through its preview probe until the probe's timer ends. CameraActivity
 * must finish when it is dismissed before its surface exists.
 */
package org.norberix.flashlight_mini.led;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The older drivers, which getInstance picks only below API 23, run here on their own. */
@RunWith(RobolectricTestRunner.class)
public class LedDriverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The drivers read the context from this static field, so it is set before any driver is
        // built.
        LedController.appContext = app;
    }

    @After
    public void tearDown() {
        // Resets the faked API level, so that a value set in one test cannot carry into the next.
        ReflectionHelpers.setStaticField(LedController.class, "cachedSdkInt", 0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void driversThatCannotLightHoldNoScreenLock() {
        // None of these finds its device files, services or flash modes here.
        LedController[] drivers = {new AfLedFlash(), new BrightnessFlash(), new I2cFlash(),
                new HardwareFlashlight(1, false), new ServiceFlash(), new SysfsFlash(),
                new SysfsFlashlight(), new VibratorFlash(app), new CameraTorch(false)};
        for (LedController driver : drivers) {
            // As TorchService starts and stops it.
            driver.acquireScreenLock();
            // Nothing was lit, so a driver must not report itself active after acquiring the lock.
            assertFalse(driver.isActive());
            driver.releaseLocks();
            driver.turnOff();
            // The class name is the failure message, so a failure names the driver that kept its
            // lock.
            assertNull(driver.getClass().getSimpleName(), ReflectionHelpers.getField(driver, "screenWakeLock"));
        }
    }

    @Test
    public void cameraTorchStopsWhenTurnedOffDuringItsPreviewProbe() {
        // Below API 11 there is no SurfaceTexture, so the first start probes for preview frames.
        ReflectionHelpers.setStaticField(LedController.class, "cachedSdkInt", 10);
        // Opens the shadow camera only to add torch to its supported flash modes, then releases it
        // so that CameraTorch can open it.
        Camera camera = Camera.open();
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        camera.release();
        CameraTorch torch = new CameraTorch(false);
        torch.acquireScreenLock();
        assertTrue(torch.isActive());
        torch.turnOff();
        // turnOff during the probe does not end it at once, and the torch is still active.
        assertTrue(torch.isActive());
        idleFor(1250);
        // After 1250 ms the probe has ended and the earlier turnOff has taken effect.
        assertFalse(torch.isActive());
    }

    @Test
    public void cameraActivityClosesWhenDismissedBeforeItsSurfaceIsReady() {
        // CameraActivity takes its preview view from this static field, so it is set before
        // launch.
        CameraActivity.previewView = new View(app);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The order in which CameraTorch takes its preview view away.
        CameraActivity.dismissCamera();
        CameraActivity.dismissIfActive();
        // The finish is posted, so 70 ms of looper time must pass before isFinishing turns true.
        idleFor(70);
        assertTrue(activity.isFinishing());
    }
}
