/*
 * A one-shot thread started by CameraFlash right after the preview starts. If the flash has
 * already been switched off, it cancels autofocus and asks the owner's handler to release the
 * camera. If the flash is still on, it starts an autofocus with no callback. Any failure also
 * posts the release message.
 */
package org.norberix.flashlight_mini.led;

import android.hardware.Camera;

import java.lang.reflect.Method;

final class AutoFocusCanceller extends Thread {
    private final Camera camera;
    private final CameraFlash flashlight;
    private Method cancelAutoFocusMethod;

    public AutoFocusCanceller(CameraFlash flashlight, Camera camera) {
        this.flashlight = flashlight;
        this.camera = camera;

        try {
            // If this reflective lookup fails, the field stays null, and run skips the cancel but
            // still posts the release.
            this.cancelAutoFocusMethod = Camera.class.getDeclaredMethod("cancelAutoFocus");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        try {
            if (!flashlight.flashOn) {
                if (cancelAutoFocusMethod != null) {
                    cancelAutoFocusMethod.invoke(camera);
                }
                flashlight.releaseHandler.sendEmptyMessage(0);
            } else {
                camera.autoFocus(null);
            }
        } catch (Exception ex) {
            flashlight.releaseHandler.sendEmptyMessage(0);
        }
    }
}
