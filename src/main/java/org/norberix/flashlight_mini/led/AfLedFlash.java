/*
 * Drives an LED by writing text to a fixed sysfs brightness file. The file is used only when the
 * manufacturer string matches one fixed name and the file exists and is readable and writable.
 * checkAvailability caches the file, so later checks return 1 at once. acquireScreenLock and
 * releaseLocks switch the light and the enabled flag together. onStepOn and onStepOff rewrite the
 * file only while the controller is active.
 */
package org.norberix.flashlight_mini.led;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class AfLedFlash extends LedController {
    private File file;
    private boolean enabled = false;

    protected AfLedFlash() {
        super(1);
    }

    /**
     * Each call opens the file anew, so the written value replaces the old contents instead of
     * appending. I/O errors are swallowed, and the writer is closed whenever it was opened.
     */
    private void writeValue(String value) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(this.file);
            writer.write(value);
        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public final int checkAvailability() {
        // Once a file is cached, the manufacturer and permission checks are skipped.
        if (this.file != null) {
            return 1;
        }

        final String manufacturer = LedController.getManufacturer();
        if (!manufacturer.equalsIgnoreCase("motorola")) {
            return 2;
        }

        File file = new File("/sys/class/leds/af-led/brightness");
        if (file.exists()) {
            if (!file.canRead() || !file.canWrite()) {
                return 2;
            }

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
            writeValue("0");
        }
    }

    @Override
    public final void onStepOn() {
        if (isActive()) {
            writeValue("1");
        }
    }

    @Override
    public final void acquireScreenLock() {
        // Runs only on an available controller that is not yet active, so a repeated call does not
        // run the base method or the on write a second time.
        if (checkAvailability() == 1 && !isActive()) {
            super.acquireScreenLock();
            // ready is inherited. The light is written on here only when ready is false, and ready
            // is reset to false either way.
            if (!ready) {
                writeValue("1");
            }
            ready = false;
            enabled = true;
        }
    }

    @Override
    public final void releaseLocks() {
        // Guarding on isActive makes a second release a no-op, so 0 is written once per
        // activation.
        if (file != null && isActive()) {
            super.releaseLocks();
            writeValue("0");
            enabled = false;
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
