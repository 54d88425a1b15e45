/*
 * Controls a flash exposed through the vibrator system service. checkAvailability reads the
 * service's private mService field by reflection and resolves its setFlashlightEnabled and
 * getFlashlightEnabled methods. On first use it proves the light works by reading its state, or by
 * switching it on briefly and reading back, and caches success in a boolean preference. Later
 * checks with a cached service or a cached flag skip that test. enabled tracks the controller's
 * own on state, while readFlashlightState asks the service. turnOff drops the reflected handles,
 * so the next check redoes the lookup.
 */
package org.norberix.flashlight_mini.led;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class VibratorFlash extends LedController {
    private Object vibratorService;
    private Method setFlashlightEnabledMethod;
    private Method getFlashlightEnabledMethod;

    private boolean enabled = false;
    /**
     * Used for the vibrator lookup, while preferences come from the inherited appContext.
     */
    private final Context context;

    protected VibratorFlash(Context context) {
        super(1);
        this.context = context;
    }

    /**
     * Returns false when there is no service and on any reflective failure, so a failed read
     * counts as off.
     */
    private boolean readFlashlightState() {
        if (vibratorService == null) {
            return false;
        }

        try {
            // A null result fails to unbox, which lands in the catch and returns false.
            return (Boolean) getFlashlightEnabledMethod.invoke(vibratorService);
        } catch (Exception e) {
            return false;
        }
    }

    private void setFlashlight(boolean on) {
        try {
            // All failures are swallowed, including a call made before the method has been
            // resolved.
            setFlashlightEnabledMethod.invoke(vibratorService, on);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final int checkAvailability() {
        if (vibratorService != null) {
            return 1;
        }

        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // Class.forName on the object's own class name gives its runtime class, whose declared
            // field mService is then read.
            Class<?> clazz = Class.forName(vibrator.getClass().getName());
            Field mService = clazz.getDeclaredField("mService");
            mService.setAccessible(true);
            Object mServiceObj = mService.get(vibrator);
            setFlashlightEnabledMethod = mServiceObj.getClass().getMethod("setFlashlightEnabled", boolean.class);
            getFlashlightEnabledMethod = mServiceObj.getClass().getMethod("getFlashlightEnabled");
            // Assigned before the test because readFlashlightState returns false while the service
            // is null.
            vibratorService = mServiceObj;

            final SharedPreferences prefs = getPreferences(appContext, kind);
            final boolean preferenceAvailable = prefs.getBoolean("light_moto_available", false);
            // A cached true accepts the service without a test switch.
            if (preferenceAvailable) {
                return 1;
            } else {
                // test it
                if (readFlashlightState()) {
                    // already on? weird but oh well
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("light_moto_available", true);
                    editor.commit();
                    return 1;
                } else {
                    // test turning it on
                    setFlashlightEnabledMethod.invoke(vibratorService, true);
                    if (readFlashlightState()) {
                        // The test switch is turned back off before success is reported.
                        setFlashlightEnabledMethod.invoke(vibratorService, false);

                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("light_moto_available", true);
                        editor.apply();

                        return 1;
                    } else {
                        // didn't take, switch it off again and disable
                        setFlashlightEnabledMethod.invoke(vibratorService, false);
                        // Clearing the service makes later checks repeat the whole lookup and
                        // test, since a failure is never cached.
                        vibratorService = null;
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            vibratorService = null;
            return 2;
        }
    }

    @Override
    public final boolean isActive() {
        return enabled;
    }

    @Override
    public final void turnOff() {
        releaseLocks();
        vibratorService = null;
        setFlashlightEnabledMethod = null;
        getFlashlightEnabledMethod = null;
    }

    @Override
    public final void onStepOff() {
        if (enabled) {
            setFlashlight(false);
        }
    }

    @Override
    public final void onStepOn() {
        if (enabled) {
            setFlashlight(true);
        }
    }

    @Override
    public final void acquireScreenLock() {
        // There is no isActive guard, so each call with the service available runs the base method
        // again and resets ready.
        if (checkAvailability() == 1) {
            super.acquireScreenLock();
            if (!ready) {
                setFlashlight(true);
            }
            ready = false;
            enabled = true;
        }
    }

    @Override
    public final void releaseLocks() {
        // Guarded on the service rather than on enabled, so it runs even when the light is not
        // active, and does nothing after turnOff until the next successful check.
        if (vibratorService != null) {
            super.releaseLocks();
            setFlashlight(false);
            enabled = false;
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
