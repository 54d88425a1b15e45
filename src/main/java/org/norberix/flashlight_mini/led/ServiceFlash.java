/*
 * Drives a flash through a hidden platform hardware service obtained by reflection, offered only
 * on a fixed list of device models. checkAvailability looks up the service binder, wraps it with
 * the stub's asInterface and resolves setFlashLightEx, caching the service object and a fresh
 * Binder token. setFlashState then calls that method with 1 or 0 as its first argument.
 * acquireScreenLock and releaseLocks switch enabled and the light together, and onStepOn and
 * onStepOff act only while enabled. turnOff drops the cached service, so the next check repeats
 * the lookup.
 */
package org.norberix.flashlight_mini.led;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ServiceFlash extends LedController {
    private Method setFlashMethod;
    private boolean enabled;
    private Object service;
    /**
     * A new token is made on each successful lookup and passed with every on and off call.
     */
    private Binder token;

    protected ServiceFlash() {
        super(1);
    }

    /**
     * Only the first argument differs between on and off; the other two are always 0. Reflection
     * failures are printed and the call is not retried.
     */
    private void setFlashState(boolean value) {
        try {
            if (value) {
                setFlashMethod.invoke(service, 1, 0, 0, this.token);
            } else {
                setFlashMethod.invoke(service, 0, 0, 0, this.token);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int checkAvailability() {
        if (service != null) {
            return 1;
        }

        String model = Build.MODEL;
        // Each model must equal one of the listed names, except one entry matched with contains,
        // so a model string with extra text around that name also passes.
        if (model.equals("IS01") ||
            model.equals("IS03") ||
            model.equals("IS05") ||
            model.equals("IS11SH") ||
            model.equals("IS12SH") ||
            model.equals("A01") ||
            model.equals("IS13SH") ||
            model.equals("IS14SH") ||
            model.equals("C01") ||
            model.equals("SH-10B") ||
            model.equals("SH-03C") ||
            model.equals("SH-12C") ||
            model.equals("SH-13C") ||
            model.equals("SH-01D") ||
            model.equals("SH-02D") ||
            model.equals("SBM003SH") ||
            model.equals("SBM005SH") ||
            model.equals("SBM006SH") ||
            model.contains("SBM007SH") ||
            model.equals("SBM102SH") ||
            model.equals("DM009SH") ||
            model.equals("JN-DK01"))
        {
            try {
                Class<?> sm = Class.forName("android.os.ServiceManager");

                Method gs = sm.getMethod("getService", String.class);

                Object blob = gs.invoke(null, "hardware");

                Class<?> hwsvc = Class.forName("android.os.IHardwareService$Stub");

                Method asIntf = hwsvc.getMethod("asInterface", IBinder.class);

                Object hws = asIntf.invoke(null, blob);

                // Resolved on the proxy's runtime class. Any failure in these steps is swallowed
                // and the method returns 2.
                setFlashMethod = hws.getClass().getMethod("setFlashLightEx", int.class, int.class, int.class, IBinder.class);

                token = new Binder();

                // service is assigned last, so a failure midway leaves it null and the next call
                // repeats the whole lookup.
                service = hws;

                return 1;
            } catch (Exception e) {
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
        // Cleared only after releaseLocks, which still needs them for the off call.
        service = null;
        setFlashMethod = null;
    }

    @Override
    public final void onStepOff() {
        if (isActive()) {
            setFlashState(false);
        }
    }

    @Override
    public final void onStepOn() {
        if (isActive()) {
            setFlashState(true);
        }
    }

    @Override
    public final void acquireScreenLock() {
        if (checkAvailability() == 1 && !isActive()) {
            super.acquireScreenLock();
            enabled = true;
            // ready is inherited. The light is switched on here only when ready is false, and
            // ready is reset in either case.
            if (!ready) {
                setFlashState(true);
            }
            ready = false;
        }
    }

    @Override
    public final void releaseLocks() {
        if (isActive()) {
            enabled = false;
            super.releaseLocks();
            setFlashState(false);
        }
    }

    @Override
    public final boolean hasStrobeLimit() {
        return true;
    }
}
