/*
 * Lights the flash through the legacy camera API, only on models whose name contains one fixed
 * string. checkAvailability opens the camera and takes the CPU lock. acquireScreenLock sets the
 * flash mode to on by reflection, starts the preview and launches an AutoFocusCanceller thread.
 * flashOn is read by that thread, which posts to releaseHandler when the light is already off.
 * releaseLocks clears the flag and frees the camera and the CPU lock directly.
 */
package org.norberix.flashlight_mini.led;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public final class CameraFlash extends LedController {
    private Method setFlashModeMethod;
    private Thread worker;
    /**
     * Created on the thread that constructs the controller, so that thread needs a looper, and
     * messages sent here are handled on it.
     */
    public final Handler releaseHandler = new FlashHandler(this);

    private Camera camera = null;
    /**
     * Package-visible so that AutoFocusCanceller can read it from its own thread.
     */
    boolean flashOn = false;

    protected CameraFlash() {
        super(1);
    }

    /**
     * AutoFocusCanceller posts to this handler so the camera is released on the thread whose
     * looper built releaseHandler. The weak reference keeps pending messages from holding the
     * controller.
     */
    private static final class FlashHandler extends Handler {
        private final WeakReference<CameraFlash> owner;

        public FlashHandler(CameraFlash parent) {
            this.owner = new WeakReference<CameraFlash>(parent);
        }

        @Override
        public final void handleMessage(Message msg) {
            CameraFlash parent = owner.get();
            // The controller may have been collected while the message was pending.
            if (parent != null) {
                parent.releaseCamera();
            }
        }
    }

    private void releaseCamera() {
        // Guarding on camera makes a second release, from either the handler or releaseLocks, a
        // no-op, so the CPU lock is released once per opened camera.
        if (camera != null) {
            camera.release();
            camera = null;
            releaseCpuLock();
        }
    }

    @Override
    public final int checkAvailability() {
        if (camera != null) {
            return 1;
        }

        // Other models return 2 without touching the camera.
        if (Build.MODEL.contains("M9300")) {
            try {
                camera = Camera.open();
            } catch (Exception ex) {
                // An exception from Camera.open yields 3, while a null camera yields 2.
                return 3;
            }
            if (camera == null) {
                return 2;
            }

            try {
                setFlashModeMethod = Camera.Parameters.class.getMethod("setFlashMode", String.class);
                acquireCpuLock();
                return 1;
            } catch (Exception e) {
                // If the reflective lookup fails, acquireCpuLock is not reached and the camera is
                // closed again.
                camera.release();
                camera = null;
            }
        }

        return 2;
    }

    @Override
    public final boolean isActive() {
        return flashOn;
    }

    @Override
    public final void turnOff() {
        releaseLocks();
    }

    @Override
    public final void acquireScreenLock() {
        super.acquireScreenLock();

        // flashOn keeps a second preview and worker from starting while one is running.
        if (checkAvailability() == 1 && !flashOn) {
            flashOn = true;
            final Camera.Parameters params = camera.getParameters();

            if (setFlashModeMethod != null) {
                try {
                    // A failed reflective set is ignored, and the preview still starts.
                    setFlashModeMethod.invoke(params, Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(params);
                } catch (Exception ex) {
                    // ignore
                }
            }

            camera.startPreview();
            worker = new AutoFocusCanceller(this, camera);
            worker.start();
        }
    }

    @Override
    public final void releaseLocks() {
        super.releaseLocks();

        if (flashOn) {
            flashOn = false;
        }

        releaseCamera();
    }
}
