/*
 * Switches a flash by writing byte strings to an I2C device file, keeping the camera open while
 * the light is in use. checkAvailability opens the camera. On SDK 5 or later it selects the
 * three-byte values and a camera preview that runs while the light is on; older versions use
 * single bytes without a preview. acquireScreenLock and releaseLocks set enabled and write on or
 * off. turnOff also releases the camera, so the next check reopens it.
 */
package org.norberix.flashlight_mini.led;

import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;

public final class I2cFlash extends LedController {
    private static final byte[] onByte = new byte[] { 0x31 }; // 1
    private static final byte[] offByte = new byte[] { 0x30 }; // 0
    /**
     * The three-byte arrays are chosen whenever useCameraPreview is set, and the single-byte
     * arrays otherwise.
     */
    private static final byte[] onHighByte = new byte[] { 0x31, 0x30, 0x30 }; // 100 -- used with camera preview
    private static final byte[] offHighByte = new byte[] { 0x30, 0x30, 0x30 }; // 000 -- used with camera preview

    private boolean enabled;
    private File file;
    private Camera camera;
    private boolean useCameraPreview;
    private boolean previewStarted;

    protected I2cFlash() {
        super(1);
    }

    /**
     * With no file nothing is written. Write failures are ignored; the file is closed either way.
     */
    private void writeBytes(byte[] bytes) {
        if (this.file != null) {
            FileOutputStream fw = null;
            try {
                fw = new FileOutputStream(this.file);
                fw.write(bytes);
            } catch (Exception e) {
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public final int checkAvailability() {
        // Both the file and the camera must be held. After turnOff drops the camera, the file is
        // found again and the camera reopened.
        if (this.file != null && camera != null) {
            return 1;
        } else {
            File file = new File("/sys/bus/i2c/devices/3-0028/flash");
            // Only writability is tested. A missing file is not writable and falls through to 2.
            if (file.canWrite()) {
                try {
                    camera = Camera.open();
                    previewStarted = false;
                } catch (Exception e) {
                    // A failing Camera.open gives 3, and a null camera falls through to 2.
                    return 3;
                }
                if (camera != null) {
                    final int ver = LedController.getSdkVersion();
                    // For example, SDK 4 gives false, single bytes and no preview; SDK 5 gives
                    // true, the three-byte values and a preview.
                    useCameraPreview = (ver >= 5);
                    this.file = file;
                    return 1;
                }
            }
        }

        return 2;
    }

    @Override
    public final boolean isActive() {
        return enabled;
    }

    @Override
    public final void turnOff() {
        releaseLocks();
        if (camera != null) {
            // If no preview has been started on this camera, one is started right before the
            // camera is released.
            if (useCameraPreview && !previewStarted) {
                camera.startPreview();
            }
            camera.release();
            camera = null;
        }
    }

    @Override
    public final void onStepOff() {
        if (isActive()) {
            writeBytes(useCameraPreview ? offHighByte : offByte);
        }
    }

    @Override
    public final void onStepOn() {
        if (isActive()) {
            writeBytes(useCameraPreview ? onHighByte : onByte);
        }
    }

    @Override
    public final void acquireScreenLock() {
        if (checkAvailability() == 1 && !enabled) {
            super.acquireScreenLock();
            enabled = true;
            // The preview starts before the on write, and previewStarted records it for turnOff.
            if (useCameraPreview) {
                if (camera != null) {
                    camera.startPreview();
                    previewStarted = true;
                }
            }

            // ready is inherited. The on bytes are written only when ready is false, and ready is
            // reset afterwards in every case.
            if (!ready) {
                writeBytes(useCameraPreview ? onHighByte : onByte);
            }
            ready = false;
        }
    }

    @Override
    public final void releaseLocks() {
        // Guarded by isActive, so the off bytes and stopPreview happen once per activation;
        // previewStarted stays set.
        if (file != null && isActive()) {
            super.releaseLocks();
            enabled = false;
            writeBytes(useCameraPreview ? offHighByte : offByte);

            if (useCameraPreview) {
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
