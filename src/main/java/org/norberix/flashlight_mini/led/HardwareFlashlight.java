/*
 * Switches the light through the platform's hidden hardware service, reached by reflection.
 * checkAvailability looks up the service and its flashlight get and set methods, may probe once
 * that the readback follows a write, and stores success in preferences. acquireScreenLock and
 * releaseLocks then drive the light, and the step callbacks switch it off and on only while on is
 * set. turnOff drops the handles, so the next check looks them up again.
 */
package org.norberix.flashlight_mini.led;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fires up LED flashlights using internal android services.
 *
 */
public final class HardwareFlashlight extends LedController {
    private boolean on = false;

    private Method isOnMethod;
    private Method setEnabledMethod;
    /**
     * Null until a lookup succeeds, and null again after turnOff or a failed lookup.
     */
    private Object service;

    private final boolean sonyWorkaround;

    protected HardwareFlashlight(int type, boolean applySonyWorkaround) {
        super(type);
        sonyWorkaround = applySonyWorkaround;
    }

    private boolean queryHardwareState() {
        boolean result = false;
        if (service != null) {
            try {
                result = (Boolean) isOnMethod.invoke(service);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    private void setHardwareEnabled(boolean state) {
        try {
            setEnabledMethod.invoke(service, state);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int checkAvailability() {
        int result = 1;
        // Result used when the probe below cannot confirm the light works
        int fallback;
        // An already resolved service still reports 1 if the probe below fails. With the
        // workaround flag set, only the two listed device names at SDK level ECLAIR or lower reach
        // the lookup; all others get 2 at once.
        if (service != null) {
            fallback = 1;
        } else if (sonyWorkaround && (getSdkVersion() > Build.VERSION_CODES.ECLAIR || (!Build.DEVICE.equals("SonyEricssonX10i") && !Build.DEVICE.equals("SonyEricssonX10a")))) {
            return 2;
        } else {
            fallback = 2;
        }
        try {
            final Method getIService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", new Class[]{String.class});
            final Object binder = getIService.invoke(null, new Object[]{"hardware"});
            final Method asInterface = Class.forName("android.os.IHardwareService$Stub")
                    .getMethod("asInterface", new Class[]{IBinder.class});
            final Object iface = asInterface.invoke(null, binder);
            setEnabledMethod = iface.getClass().getMethod("setFlashlightEnabled", new Class[]{Boolean.TYPE});
            isOnMethod = iface.getClass().getMethod("getFlashlightEnabled");
            service = iface;
            // With the workaround flag set, the probe and the stored flag are skipped once the
            // lookup succeeds.
            if (sonyWorkaround) {
                return result;
            }

            final SharedPreferences prefs = getPreferences(appContext, kind);
            // The probe runs only until a success is stored. A light already reading on counts at
            // once; otherwise it is switched on, read back and switched off.
            if (!prefs.getBoolean("light_se_available", false)) {
                if (queryHardwareState()) {
                    final SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("light_se_available", true);
                    ed.commit();
                } else {
                    setEnabledMethod.invoke(service, true);
                    if (queryHardwareState()) {
                        setEnabledMethod.invoke(service, false);
                        final SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("light_se_available", true);
                        ed.apply();
                    } else {
                        // The readback did not follow, so the light is switched off again.
                        setEnabledMethod.invoke(service, false);
                        result = fallback;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure drops the service, which also makes releaseLocks a no-op, and reports 2.
            e.printStackTrace();
            service = null;
            result = 2;
        }
        return result;
    }

    @Override
    public boolean isActive() {
        return on;
    }

    @Override
    public void turnOff() {
        // This must run before the handles are cleared, since releaseLocks switches the light off
        // only while service is set.
        releaseLocks();
        service = null;
        setEnabledMethod = null;
        isOnMethod = null;
    }

    @Override
    public void onStepOff() {
        if (on) {
            setHardwareEnabled(false);
        }
    }

    @Override
    public void onStepOn() {
        if (on) {
            setHardwareEnabled(true);
        }
    }

    @Override
    public void acquireScreenLock() {
        // Each call redoes the lookup, and the light is driven only on a result of 1.
        if (checkAvailability() == 1) {
            super.acquireScreenLock();
            if (!ready) {
                setHardwareEnabled(true);
            }
            ready = false;
            on = true;
        }
    }

    @Override
    public void releaseLocks() {
        if (service != null) {
            super.releaseLocks();
            setHardwareEnabled(false);
            on = false;
        }
    }

    @Override
    public boolean hasStrobeLimit() {
        return true;
    }

}
