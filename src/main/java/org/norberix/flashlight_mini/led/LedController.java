/*
 * Picks and caches a flashlight backend for the device, and plays on/off patterns through a
 * handler. getInstance returns one shared controller. It reuses a kind number cached in
 * preferences, or else probes the kinds in order until one reports itself available, and then
 * stores the result. Subclasses supply availability, state and turnOff, and may override the step
 * callbacks, brightness levels and strobe limit. LedHandler walks the pattern array, calling
 * onStepOn on even steps and onStepOff on odd ones, and releases the locks when the pattern ends
 * or the controller becomes inactive.
 */
package org.norberix.flashlight_mini.led;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class LedController {
    private static final int VERSION = 1;
    private static final String CACHE_KEY = "ls_cache";
    private static final String STROBE_KEY = "ls_strobe";
    /**
     * 0 means not read yet; the cached values below use the same sentinel.
     */
    private static int cachedSdkInt = 0;
    private static int cachedVersionCode = 0;
    private static String cachedManufacturer = null;
    private static LedController instance;
    private static int cachedMode = -1;
    private final Handler handler = new LedHandler(this);
    final int kind;
    /**
     * The handler continues only messages whose what matches this value; any other message ends
     * the run and releases the locks.
     */
    private int messageWhat = 0;
    /**
     * Durations in milliseconds: even indexes are on-steps and odd indexes are off-steps.
     */
    private long[] pattern;
    private boolean repeat;
    private FlashlightListener callback;
    private boolean notificationShown;
    private PowerManager.WakeLock screenWakeLock = null;
    private PowerManager.WakeLock cpuWakeLock = null;
    static boolean initialized = false;
    boolean running;
    protected boolean ready;
    /**
     * Set in getInstance before any controller is created, so VibratorFlash and the wake-lock
     * methods depend on getInstance having run first.
     */
    static Context appContext;

    protected LedController(int kind) {
        this.kind = kind;
    }

    /**
     * Read by reflection; if it fails, an empty string is cached and returned.
     */
    public static String getManufacturer() {
        if (cachedManufacturer == null) {
            try {
                Field field = Build.class.getField("MANUFACTURER");
                cachedManufacturer = (String) field.get(null);
            } catch (Exception ignored) {
            }
        }
        if (cachedManufacturer == null)
            cachedManufacturer = "";
        return cachedManufacturer;
    }

    public static LedController getInstance(Context context) {
        // An existing instance whose kind field is 1 is returned as it is; any other instance is
        // switched off and replaced.
        if (instance != null) {
            if (instance.kind == 1)
                return instance;
            instance.turnOff();
        }

        appContext = context.getApplicationContext();

        SharedPreferences prefs = getPreferences(context, VERSION);
        // -2 means nothing is cached. A cached -1 gives null from createController, so the result
        // that no flash exists is reused as well.
        int cached = prefs.getInt(CACHE_KEY, -2);

        if (cached != -2) {
            // Return the cached controller if it exists
            LedController controller = createController(cached);
            instance = controller;
            return controller;
        }

        // No controller has been cached: try each one until a usable one is found
        LedController result;
        // Probes kinds 0, 1, 2, ... until checkAvailability returns 1. Before API 23 kind 12, from
        // API 23 kind 1, yields null and the loop ends with -1.
        int kind = 0;
        while (true) {
            result = createController(kind);
            if (result == null) {
                kind = -1;
                break;
            }
            // Only a return value of 1 accepts a kind; any other value moves on to the next one.
            if (result.checkAvailability() == 1) {
                break;
            }
            kind++;
        }

        // Update cache
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CACHE_KEY, kind);
        if (kind != -1) {
            // STROBE_KEY stores -1 for a strobe-limited backend, and otherwise the kind number.
            if (result.hasStrobeLimit()) {
                editor.putInt(STROBE_KEY, -1);
            } else {
                editor.putInt(STROBE_KEY, kind);
            }
        }
        editor.commit();

        instance = result;
        return result;
    }

    public static int getSdkVersion() {
        if (cachedSdkInt == 0) {
            try {
                Field field = Build.VERSION.class.getDeclaredField("SDK_INT");
                cachedSdkInt = field.getInt(null);
            } catch (Exception e) {
                // If the reflective read fails, API level 3 is assumed.
                cachedSdkInt = 3;
            }
        }
        return cachedSdkInt;
    }

    private static int getVersionCode(Context context) {
        if (cachedVersionCode == 0) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                cachedVersionCode = info.versionCode;
            } catch (Exception e) {
                // If the package lookup fails, version code 1 is used.
                cachedVersionCode = 1;
            }
        }
        return cachedVersionCode;
    }

    public static SharedPreferences getPreferences(Context context, int version) {
        // Example: version code 12, SDK 19, VERSION 1, model "AB 5" and device "abc" give
        // "vPrefs_12_19_1_AB_5_abc". An app update or OS upgrade therefore starts with an empty
        // cache and a new probe.
        String prefsName = ("vPrefs_" + LedController.getVersionCode(context) + "_" + LedController.getSdkVersion()
                + "_" + version + "_" + Build.MODEL + "_" + Build.DEVICE)
                .replace(" ", "_").replace("/", "_").replace("\\", "_");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Before API 23, kinds 0 to 11 map to backends; any other kind, including -1, yields null.
     */
    private static LedController createController(int kind) {
        LedController controller = null;
        // From API 23 only kind 0 gives a Camera2Flash; any other kind yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (kind == 0)
                controller = new Camera2Flash();
        } else {
            switch (kind) {
                case 0:
                    controller = new AfLedFlash();
                    break;
                case 1:
                    controller = new BrightnessFlash();
                    break;
                case 2:
                    controller = new CameraFlash();
                    break;
                case 3:
                    controller = new I2cFlash();
                    break;
                case 4:
                    controller = new HardwareFlashlight(1, true);
                    break;
                case 5:
                    controller = new ServiceFlash();
                    break;
                case 6:
                    controller = new CameraTorch(false);
                    break;
                case 7:
                    controller = new VibratorFlash(appContext);
                    break;
                case 8:
                    controller = new SysfsFlash();
                    break;
                case 9:
                    controller = new HardwareFlashlight(1, false);
                    break;
                case 10:
                    controller = new SysfsFlashlight();
                    break;
                case 11:
                    controller = new CameraTorch(true);
                    break;
            }
        }
        return controller;
    }

    public abstract int checkAvailability();

    public abstract boolean isActive();

    public abstract void turnOff();

    /**
     * The defaults mean no brightness levels; subclasses that support brightness override these
     * together with supportsBrightness.
     */
    public int getMaxLevel() {
        return 0;
    }

    public void setLevel(int level) {
    }

    public final void markReady() {
        this.ready = true;
    }

    public void acquireScreenLock() {
        if (screenWakeLock == null) {
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "scr_lck");
            screenWakeLock.acquire();
        }
    }

    /**
     * Clears running, releases the screen lock and cancels notification id 1 if it was shown; the
     * CPU lock is left to releaseCpuLock.
     */
    public void releaseLocks() {
        this.running = false;
        if (screenWakeLock != null) {
            screenWakeLock.release();
            screenWakeLock = null;
        }

        if (notificationShown) {
            notificationShown = false;
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }
    }

    public void onStepOff() {
    }

    public void onStepOn() {
    }

    public boolean supportsBrightness() {
        return false;
    }

    public boolean hasStrobeLimit() {
        return false;
    }

    /**
     * Uses a partial wake lock, which keeps the CPU running while the screen may turn off.
     */
    protected final void acquireCpuLock() {
        if (cpuWakeLock == null) {
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpu_lck");
            cpuWakeLock.acquire();
        }
    }

    protected final void releaseCpuLock() {
        if (cpuWakeLock != null) {
            cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }

    private static final class LedHandler extends Handler {
        private final WeakReference<LedController> controllerRef;

        public LedHandler(LedController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public final void handleMessage(Message msg) {
            LedController controller = controllerRef.get();
            // The controller may have been collected while the message was pending.
            if (controller == null) {
                return;
            }
            if (msg.what == controller.messageWhat && controller.isActive()) {
                // Past the end of the pattern, a repeating run restarts at index 0; otherwise the
                // locks are released and playback stops.
                if (msg.arg1 >= controller.pattern.length) {
                    if (controller.repeat) {
                        msg.arg1 = 0;
                    } else {
                        controller.releaseLocks();
                        if (controller.callback != null)
                            controller.callback = null;
                        return;
                    }
                }

                if (msg.arg1 % 2 == 0) {
                    controller.onStepOn();
                } else {
                    controller.onStepOff();
                }

                // Example: pattern {100, 200} without repeat runs step 0 on, then step 1 off 100
                // ms later, then index 2 after another 200 ms, which ends the run.
                long delay = controller.pattern[msg.arg1];
                Message newMsg = Message.obtain();
                newMsg.what = msg.what;
                newMsg.arg1 = msg.arg1 + 1;
                controller.handler.sendMessageDelayed(newMsg, delay);
                return;
            }

            // Reached when the message's what is stale or the controller is no longer active.
            controller.releaseLocks();
            if (controller.callback != null)
                controller.callback = null;
        }
    }
}
