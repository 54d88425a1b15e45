/*
 * Switches a flash LED by writing fixed byte strings to a sysfs brightness file. checkAvailability
 * finds and caches the file only when it exists and is readable and writable. The on and off
 * arrays are set together with the file, so the write methods rely on that check having succeeded
 * first. acquireScreenLock and releaseLocks change the light and the enabled flag together;
 * onStepOn and onStepOff write only while active.
 */
package org.norberix.flashlight_mini.led;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SysfsFlash extends LedController {
    private File file;
    private boolean enabled = false;
    private byte[] offBytes;
    private byte[] onBytes;

    protected SysfsFlash() {
        super(1);
    }

    /**
     * file must be set first. Write failures are ignored; the file is closed either way.
     */
    private void writeBytes(byte[] bytes) {
        FileOutputStream fw = null;
        try {
            // A new stream truncates the file, so each write replaces its contents.
            fw = new FileOutputStream(this.file);
            fw.write(bytes);
        } catch (IOException ignored) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final int checkAvailability() {
        if (this.file != null) {
            return 1;
        }

        File file = new File("/sys/class/leds/flashlight/brightness");
        if (file.exists()) {
            if (!file.canRead() || !file.canWrite()) {
                return 2;
            }

            // The on and off values differ in length: three bytes for on and one for off.
            this.onBytes = new byte[] { 0x31, 0x30, 0x30 }; // 100
            this.offBytes = new byte[] { 0x30 }; // 0
            this.file = file;

            return 1;
        }

        return 2;
    }

    @Override
    public final boolean isActive() {
        if (this.file == null) {
            return false;
        }

        return enabled;
    }

    @Override
    public final void turnOff() {
        releaseLocks();
    }

    @Override
    public final void onStepOff() {
        if (isActive()) {
            writeBytes(offBytes);
        }
    }

    @Override
    public final void onStepOn() {
        if (isActive()) {
            writeBytes(onBytes);
        }
    }

    @Override
    public final void acquireScreenLock() {
        // Skipped while active, so the base method and the on write happen once per activation.
        if (checkAvailability() == 1 && !isActive()) {
            super.acquireScreenLock();
            // ready is inherited. The on bytes are written only when ready is false, and ready is
            // reset either way.
            if (!ready) {
                writeBytes(onBytes);
            }
            ready = false;
            enabled = true;
        }
    }

    @Override
    public final void releaseLocks() {
        if (file != null && isActive()) {
            super.releaseLocks();
            writeBytes(offBytes);
            enabled = false;
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
