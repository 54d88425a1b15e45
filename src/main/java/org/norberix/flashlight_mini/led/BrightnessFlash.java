/*
 * Controls a flash LED at one of five brightness levels. It goes through a vendor hardware service
 * reached by reflection or, if that is not adopted, through a sysfs brightness file.
 * checkAvailability picks the backend, caching a probe result in shared preferences under
 * htc_has_on, so the camera is opened only when no cached value exists. setLevel stores the level
 * and writes it only while enabled and not paused. createController maps the level to a raw value
 * and sends it to whichever backend is set. While active, a receiver reapplies the level when the
 * screen turns off.
 */
package org.norberix.flashlight_mini.led;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class BrightnessFlash extends LedController {
    /**
     * Set only by initBrightnessFile, and used only when no service object is set.
     */
    private File brightnessFile;
    private Method setBrightnessMethod;
    /**
     * Becomes non-null once the vendor service is adopted; createController then uses it in
     * preference to the file.
     */
    private Object htcService;
    /**
     * Registered in acquireScreenLock and unregistered in releaseLocks, so each activation has
     * exactly one register and one unregister.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && isActive()) {
                // Screen turned off while the light is on: reapply the current level
                setLevel(brightness);
            }
        }
    };

    private boolean enabled = false;
    private boolean paused;
    /**
     * The level last given to setLevel, starting at 3. createController turns it into the raw
     * value that is actually written.
     */
    private int brightness = 3;

    protected BrightnessFlash() {
        super(1);
    }

    @Override
    public final boolean supportsBrightness() {
        return true;
    }

    @Override
    public final int getMaxLevel() {
        return brightness;
    }

    @Override
    public final void setLevel(int level) {
        // The level is stored even when it is not written, so acquireScreenLock and onStepOn apply
        // it later.
        brightness = level;
        if (enabled && !paused) {
            createController(brightness);
        }
    }

    private void createController(int brightness) {
        // Level 1 becomes 125, 2 becomes 126, 3 becomes 127, 4 becomes 128 and 5 becomes 255. Any
        // other value passes through unchanged, such as the 0 sent by onStepOff and releaseLocks.
        // For example, level 3 writes 127.
        switch (brightness) {
        case 1:
            brightness = 125;
            break;
        case 2:
            brightness = 126;
            break;
        case 3:
            brightness = 127;
            break;
        case 4:
            brightness = 128;
            break;
        case 5:
            brightness = 255;
            break;
        }

        if (htcService != null) {
            // Use HTC hardware service
            try {
                // Reflective call on the service object. A failure is printed and the file path is
                // not tried instead.
                setBrightnessMethod.invoke(htcService, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            // Use brightness file
            FileWriter writer = null;
            try {
                // Opening the file truncates it, so only the new number remains. Errors are
                // printed, not thrown.
                writer = new FileWriter(brightnessFile);
                writer.write(Integer.toString(brightness));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final int checkAvailability() {
        // A backend chosen on an earlier call skips all probing.
        if (brightnessFile != null || htcService != null) {
            return 1;
        }

        final int ver = getSdkVersion();

        // SDK versions 11 through 13 and two named device codes are rejected before any probing or
        // preference access.
        if (ver >= 11 && ver < 14) {
            return 2;
        }

        if (Build.DEVICE.equalsIgnoreCase("golfu") || Build.DEVICE.equalsIgnoreCase("golfc")) {
            return 2;
        }

        final SharedPreferences prefs = getPreferences(appContext, kind);
        final SharedPreferences.Editor editor = prefs.edit();

        // HTC devices
        try {
            // Each reflective step can throw one of the exceptions caught below, and such a
            // failure drops to the sysfs fallback.
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final Object htcServiceRef = getService.invoke(null, "htchardware");
            final Class<?> htcService = Class.forName("android.os.IHtcHardwareService$Stub");
            final Method asInterface = htcService.getMethod("asInterface", IBinder.class);
            final Object htcServiceObject = asInterface.invoke(null, htcServiceRef);
            setBrightnessMethod = htcServiceObject.getClass().getMethod("setFlashlightBrightness", int.class);

            // cached detection value
            final int isHtcAvail = prefs.getInt("htc_has_on", -1);
            // A cached 0 rejects without opening the camera, any other cached value adopts the
            // service, and -1 means no probe has been stored.
            if (isHtcAvail != -1) {
                if (isHtcAvail == 0) {
                    return 2;
                } else {
                    this.htcService = htcServiceObject;
                    return 1;
                }
            } else if (ver < 5) {
                // Below SDK 5 the camera is not probed, and 0 is cached.
                editor.putInt("htc_has_on", 0).apply();
                return 2;
            } else {
                // No cached value: test whether the camera supports the "on" flash mode
                final Camera cam = Camera.open();

                // A null camera is cached as unavailable too. The camera is opened only to read
                // the supported flash modes and is released, even when reading them fails, before
                // the result is stored. A camera that reports no flash modes has no "on" mode.
                if (cam != null) {
                    final List<String> supportedFlashModes;
                    try {
                        final Camera.Parameters params = cam.getParameters();
                        // Looked up by reflection. If the lookup or the invoke fails, the finally
                        // still releases the camera, and the exception then reaches the outer
                        // catches and the file fallback.
                        final Method getSupportedFlashModesMethod = Camera.Parameters.class.getMethod("getSupportedFlashModes");
                        supportedFlashModes = (List<String>) getSupportedFlashModesMethod.invoke(params);
                    } finally {
                        // Release the cam
                        cam.release();
                    }
                    // Linear search for the on mode. For example, the modes off, auto and on set
                    // hasOn at the third entry and stop the loop.
                    boolean hasOn = false;
                    if (supportedFlashModes != null) {
                        for (final String mode : supportedFlashModes) {
                            if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                                hasOn = true;
                                break;
                            }
                        }
                    }
                    // Store the result:
                    editor.putInt("htc_has_on", hasOn ? 1 : 0).apply();
                    if (hasOn) {
                        // HTC is available
                        this.htcService = htcServiceObject;
                        return 1;
                    } else {
                        // HTC is not available
                        return 2;
                    }
                } else {
                    editor.putInt("htc_has_on", 0).apply();
                    // No HTC available
                    return 2;
                }
            }
        } catch (final ClassNotFoundException ignored) {
        } catch (final NoSuchMethodException ignored) {
        } catch (final IllegalArgumentException ignored) {
        } catch (final IllegalAccessException ignored) {
        } catch (final InvocationTargetException ignored) {
        }

        // fall back to the sysfs brightness file
        return initBrightnessFile();

    }

    /**
     * Adopts the sysfs file only if it exists and is readable and writable, and caches 1 or 0
     * under the same htc_has_on key either way. If the reflective lookups succeed on a later run,
     * that cached 1 adopts the service without a camera probe.
     */
    private int initBrightnessFile() {
        // Flash brightness from sysfs interface
        File file = new File("/sys/devices/platform/flashlight.0/leds/flashlight/brightness");
        if (file.exists()) {
            if (file.canRead() && file.canWrite()) {
                brightnessFile = file;
                getPreferences(appContext, kind).edit().putInt("htc_has_on", 1).apply();
                return 1;
            }
        }
        // no brightness file
        getPreferences(appContext, kind).edit().putInt("htc_has_on", 0).apply();

        return 2;
    }

    @Override
    public final boolean isActive() {
        // Without a backend, the enabled flag is ignored and the controller reports itself
        // inactive.
        if (brightnessFile != null || htcService != null) {
            return enabled;
        }

        return false;
    }

    @Override
    public final void turnOff() {
        releaseLocks();
    }

    @Override
    public final void onStepOff() {
        if (isActive()) {
            // Passing 0 bypasses the level table, so the backend receives 0.
            createController(0);
        }
    }

    @Override
    public final void onStepOn() {
        if (isActive()) {
            createController(brightness);
        }
    }

    @Override
    public final void acquireScreenLock() {
        // Active controllers skip this block, which keeps the receiver from being registered
        // twice.
        if (checkAvailability() == 1 && !isActive()) {
            super.acquireScreenLock();
            // reapply the level when the screen turns off
            final IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            appContext.registerReceiver(screenOffReceiver, screenOffFilter);
            // enabled must be true before setLevel runs, or setLevel would only store the level
            // without writing it.
            enabled = true;
            if (!ready) {
                setLevel(brightness);
            }
            ready = false;
        }
    }

    @Override
    public final void releaseLocks() {
        // enabled is set true only after the receiver is registered, so unregisterReceiver is
        // reached only after a matching register.
        if ((brightnessFile != null || htcService != null) && isActive()) {
            super.releaseLocks();
            appContext.unregisterReceiver(screenOffReceiver);
            createController(0);
            enabled = false;
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
