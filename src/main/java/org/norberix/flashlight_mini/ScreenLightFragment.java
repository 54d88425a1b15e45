/*
 * Turns the phone screen into a light. While on, it holds a bright-screen wake lock, adds
 * fullscreen window flags, forces the window to full brightness, turns the host's pager white and
 * hides its title strip. setLightOn does all of this from the lightOn flag. onPause and onResume
 * drop and reapply only the wake lock and brightness, and onPageHidden switches the light off.
 * applyBrightness saves the system brightness mode before overriding it and restores that mode
 * when the override is removed.
 */
package org.norberix.flashlight_mini;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

public class ScreenLightFragment extends Fragment
        implements PageVisibilityListener {
    /**
     * Application context, set in onCreateView; used for the wake lock and for reading and writing system
     * settings.
     */
    private Context context;
    /**
     * Set on the first call that passes a value other than -1; until then, a -1 call is skipped
     * entirely.
     */
    private boolean brightnessApplied;
    private boolean lightOn;
    private ToggleButton screenButton;
    private View rootView;
    /**
     * -1 means no mode is saved, 0 means the saved mode was manual, and 1 means it was automatic.
     */
    private int savedBrightnessMode = -1;
    /**
     * Built once in onCreateView, so clearFlags removes exactly the set that addFlags added.
     */
    private int windowFlags;
    private PowerManager.WakeLock wakeLock;

    /* Wake Lock handling */

    private void acquireWakeLock() {
        // At most one lock is held, so repeated calls do nothing and a single release balances
        // them.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "scr_lck");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /* Brightness control */

    private boolean isAutoBrightness() {
        // If the read throws, mode stays 0, which equals the manual constant, so a failure is
        // treated as manual. Any value other than manual counts as automatic.
        boolean result = false;
        int mode = 0;
        try {
            mode = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        } catch (Exception ex) {
        }
        if (mode != android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            result = true;
        return result;
    }

    /**
     * Any exception is swallowed, so the system mode silently stays as it was.
     */
    private void setAutoBrightness(int brightnessMode) {
        try {
            android.provider.Settings.System.putInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
        } catch (Exception ex) {
        }
    }

    private void applyBrightness(float screenBrightness) {
        // Skips a reset to -1 when no brightness has ever been applied, so the window is left
        // untouched.
        if (screenBrightness != -1.0f || brightnessApplied) {
            final int SCREEN_BRIGHTNESS_MODE_MANUAL = 0;
            final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = 1;
            brightnessApplied = true;
            // Example: with automatic mode on, applyBrightness(1) saves 1, switches the system to
            // manual and sets full window brightness. applyBrightness(-1) then clears the
            // override, turns automatic mode back on and sets the saved mode to -1. A second
            // on-call before the reset leaves the saved mode as it is.
            if (screenBrightness >= 0 && savedBrightnessMode == -1) {
                if (isAutoBrightness())
                    savedBrightnessMode = SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                else
                    savedBrightnessMode = SCREEN_BRIGHTNESS_MODE_MANUAL;
                if (savedBrightnessMode == SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    setAutoBrightness(SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = screenBrightness;
            window.setAttributes(layoutParams);
            if (screenBrightness < 0 && savedBrightnessMode >= 0) {
                if (savedBrightnessMode == SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    setAutoBrightness(SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                savedBrightnessMode = -1;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.screen_light_fragment, container, false);

        screenButton = (ToggleButton) rootView.findViewById(R.id.screenButtonOn);
        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These flags are added on every click and are not part of windowFlags, so
                // clearFlags in setLightOn does not remove them.
                getActivity().getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lightOn = !lightOn;
                setLightOn(lightOn);
            }
        });

        // Fullscreen is always included; from KitKat, translucent navigation and overscan layout
        // are added as well.
        windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            windowFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN;
        }

        return rootView;
    }

    /**
     * Turns the screen light on or off
     *
     * @param on whether the screen light is on
     */
    public final void setLightOn(boolean on) {
        // Requires the host to be MainActivity, because the title strip and pager background are
        // set through it.
        MainActivity act = (MainActivity) getActivity();

        // Keeps the button in step when the change comes from onPageHidden rather than from a
        // click.
        screenButton.setChecked(on);
        if (on) {
            acquireWakeLock();
            act.getWindow().addFlags(windowFlags);
            // 1 gives full window brightness, and -1 removes the override so the system value
            // applies again.
            applyBrightness(1);
            act.setTitleStripVisibility(View.INVISIBLE);
            act.setPagerBackground(Color.WHITE);
        } else {
            releaseWakeLock();
            act.getWindow().clearFlags(windowFlags);
            applyBrightness(-1);
            act.setTitleStripVisibility(View.VISIBLE);
            act.setPagerBackground(Color.TRANSPARENT);
        }
    }

    @Override
    public final void onResume() {
        if (lightOn) {
            acquireWakeLock();
            applyBrightness(1);
        }
        super.onResume();
    }

    @Override
    public final void onPause() {
        // Drops the lock and brightness but keeps lightOn true, so onResume can restore them.
        if (lightOn) {
            releaseWakeLock();
            applyBrightness(-1);
        }
        super.onPause();
    }

    @Override
    public final void onPageHidden() {
        // Does nothing if the light is already off, so the window flags and brightness are not
        // reset a second time.
        if (lightOn) {
            lightOn = false;
            setLightOn(lightOn);
        }
    }
}
