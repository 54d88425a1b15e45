/*
 * Drives the light by opening one of two sysfs files and reading a single character from it.
 * checkAvailability finds the files once and caches them. acquireScreenLock and releaseLocks read
 * the on or off file and flip the on flag, and the step callbacks repeat those reads only while
 * the light is active.
 */
package org.norberix.flashlight_mini.led;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility that fires up Flashlights using sysfs.
 *
 */
public final class SysfsFlashlight extends LedController {
    private boolean on = false;
    private File torchOnFile, torchOffFile;

    protected SysfsFlashlight() {
        super(1);
    }

    /**
     * State 0 reads the off file and any other value reads the on file. Errors are printed and not
     * passed to the caller.
     */
    private void createController(int state) {
        File target;
        if (state == 0) {
            target = torchOffFile;
        } else {
            target = torchOnFile;
        }
        FileReader reader = null;
        try {
            reader = new FileReader(target);
            reader.read();
            reader.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ingored) {
                }
            }
            ex.printStackTrace();
        }
    }

    @Override
    public int checkAvailability() {
        // Only the on file's existence is checked; the off path is taken to sit beside it. Once it
        // is found, later calls return 1 without touching the file system.
        if (torchOnFile == null) {
            File file = new File("/sys/class/torch/torch/torch_on");
            if (file.exists()) {
                torchOffFile = new File("/sys/class/torch/torch/torch_off");
                torchOnFile = file;
            } else {
                return 2;
            }
        }
        return 1;
    }

    @Override
    public boolean isActive() {
        if (torchOnFile == null) {
            return false;
        } else {
            return on;
        }
    }

    @Override
    public void turnOff() {
        releaseLocks();
    }

    @Override
    public void onStepOff() {
        if (isActive()) {
            createController(0);
        }
    }

    @Override
    public void onStepOn() {
        if (isActive()) {
            createController(1);
        }
    }

    @Override
    public void acquireScreenLock() {
        // This skips when the light is already on, so a second acquire neither takes the lock
        // again nor rereads the on file.
        if (checkAvailability() == 1 && !isActive()) {
            super.acquireScreenLock();
            if (!ready) {
                createController(1);
            }
            ready = false;
            on = true;
        }
    }

    @Override
    public void releaseLocks() {
        // Nothing happens unless the files were found and the light is on.
        if (torchOnFile != null && isActive()) {
            super.releaseLocks();
            createController(0);
            on = false;
        }
    }

    @Override
    public boolean hasStrobeLimit() {
        return true;
    }

}
