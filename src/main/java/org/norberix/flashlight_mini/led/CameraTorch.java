/*
 * Drives the camera's LED as a steady or stepped light through android.hardware.Camera, with many
 * per-device branches. checkAvailability opens the camera, checks which flash and focus modes it
 * supports, and keeps a CPU lock while the camera is held. acquireScreenLock then switches the
 * light on, either through a HardwareFlashlight on a fixed model list or by setting the flash mode
 * and starting a preview. When the preview gives no frames without a visible surface, a timed
 * probe stores that result in preferences and a preview view is shown, in a container or in
 * CameraActivity, and the surface callbacks start the preview. releaseLocks switches the light off
 * but may keep the camera open; turnOff also releases the camera, removes the view and drops the
 * CPU lock, and previewAllowed holds turnOff back while a probe or an activity launch is under
 * way.
 */
package org.norberix.flashlight_mini.led;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Acts as its own autofocus, preview-frame and surface callback, so the camera and any preview
 * view report back into the fields below.
 */
public final class CameraTorch extends LedController implements Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Shared by all instances; previewHandler acts only on a message whose what equals the current
     * value, so turnOff and every new probe bump it and any earlier probe message goes stale.
     */
    private static int messageToken = 0;

    /**
     * Reflected Camera.Parameters.setFlashMode, looked up in checkAvailability; it is set to null
     * when the needed flash mode is unsupported, and checkAvailability then returns 2.
     */
    private Method setFlashModeMethod;
    /**
     * Set only when the camera lists the "infinity" focus mode; applyParameters then selects
     * infinity focus while the light is on.
     */
    private Method setFocusModeMethod = null;

    /**
     * Reflected Camera.cancelAutoFocus; while it is null, stopAndRelease skips the cancel.
     */
    private Method cancelAutoFocusMethod = null;
    /**
     * Focus mode put back at switch-off: "auto" when listed, otherwise the mode in effect at check
     * time, and that fallback is read only when infinity focus will be used.
     */
    private String autoFocusMode = null;

    /**
     * Held from a successful checkAvailability until turnOff or releaseHandler releases it; while
     * non-null, checkAvailability returns 1 at once.
     */
    private Camera camera;
    /**
     * Non-null from showPreviewView until removePreviewView.
     */
    private View previewView;
    /**
     * When non-null, the preview view is added here; otherwise it is handed to CameraActivity.
     */
    private FrameLayout previewContainer;
    /**
     * Applied on every switch-on and used as the layout size of a PreviewSurface.
     */
    private Camera.Size previewSize = null;

    /**
     * previewRunning tracks startPreview and stopPreview; frameReceived is set by onPreviewFrame;
     * surfaceReady is set by surfaceChanged and cleared when the view goes away or its surface is
     * destroyed.
     */
    private boolean previewRunning, frameReceived, surfaceReady = false;
    // 0 = not yet tested, 1 = preview runs without a visible surface, 2 = preview needs a visible surface
    private int previewMode = 0;
    /**
     * While false, turnOff only records pendingStop, and acquireScreenLock and stopAndRelease skip
     * the camera path; it is false during a probe and a CameraActivity launch, and is set back by
     * the probe handler, removePreviewView and surfaceDestroyed.
     */
    private boolean previewAllowed = true;
    /**
     * pendingStop is a turnOff deferred by previewAllowed; keepTorchOn marks that a probe ended in
     * mode 2 and, like flashModeSet, makes stopAndRelease finish with a full turnOff.
     */
    private boolean pendingStop = false, keepTorchOn = false;

    /**
     * Reported by isActive; set in acquireScreenLock and cleared by stopAndRelease.
     */
    boolean torchEnabled;
    /**
     * Non-null while the light runs through a HardwareFlashlight; on that path the camera is never
     * opened.
     */
    private HardwareFlashlight ledTorch;
    /**
     * When true, isFocusLess is always true, so the flash mode is "on", strobe steps are not
     * driven and autofocus replaces any preview view or probe.
     */
    final private boolean surfaceForced;
    /**
     * Raised for isGalaxyTabDevice, isSamsungFlashDevice and the listed models whose flash mode
     * had to be forced; while set, hasStrobeLimit is false and stopAndRelease ends with a full
     * turnOff, clearing it first.
     */
    private boolean flashModeSet = false;
    /**
     * simpleModeCache holds isFocusLess as 1 (true), -1 (false) or 0 (not yet evaluated);
     * modelCheckCache holds the hardware flashlight model test as 1, 0 or -1 (untested).
     */
    private int simpleModeCache = 0, modelCheckCache = -1;

    /**
     * Per-process caches of device checks, each -1 until first evaluated, then 1 or 0;
     * ledFlashType uses 0, 1 or 2.
     */
    private static int socFamilyType = -1, ledFlashType = -1, nvhostPresence = -1, textureViewSupport = -1;

    /**
     * Set before the lookups run, so a failed lookup is not retried and the fields below stay
     * null.
     */
    private static boolean reflectionInitialized;

    /**
     * Reflected SurfaceTexture members, looked up only on HONEYCOMB or later; a non-null
     * constructor allows an off-screen preview target.
     */
    private static Constructor surfaceTextureConstructor;
    private static Method setPreviewTextureMethod;
    private static Method surfaceTextureRelease;

    /**
     * Off-screen SurfaceTexture made in checkAvailability and attached before startPreview; it is
     * released together with the camera.
     */
    private Object previewSurfaceTexture;

    /**
     * True while stopHandler holds a delayed preview stop; a new switch-on stops the preview at
     * once so the delayed stop cannot land on the restarted preview.
     */
    private boolean delayedStopPending = false;
    /**
     * Ends the probe that acquireScreenLock starts, 1250 ms after it starts.
     */
    private Handler previewHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ignored when the light is off, the camera is gone, or a turnOff or newer probe has
            // changed messageToken since the message was posted.
            if (torchEnabled && camera != null && msg.what == messageToken) {
                // A frame within the 1250 ms gives mode 1, no frame gives mode 2; storing the
                // result lets later checkAvailability calls read it instead of probing again.
                if (frameReceived)
                    previewMode = 1;
                else
                    previewMode = 2;

                SharedPreferences preferences = getPreferences(appContext, kind);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("surfaceViewStatus", previewMode);
                editor.commit();
                // Lifts the block set when the probe began, so turnOff works again, and runs a
                // turnOff that was requested while it was held.
                previewAllowed = true;
                if (pendingStop) {
                    pendingStop = false;
                    turnOff();
                } else if (previewMode == 2) {
                    // keepTorchOn makes the next switch-off a full turnOff, which also tears down
                    // the view shown here.
                    keepTorchOn = true;
                    showPreviewView();
                }
            }
        }
    };

    /**
     * Switches the flash mode to "off" 100 ms after acquireScreenLock starts autofocus on
     * isSamsungFlashDevice devices, but only if the light is still on.
     */
    private Handler flashOffHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (camera != null && torchEnabled) {
                Camera.Parameters parameters = camera.getParameters();
                try {
                    setFlashModeMethod.invoke(parameters, "off");
                    camera.setParameters(parameters);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Completes turnOff for useLegacyAutoFocus devices 50 ms later; if the light was switched on
     * again in between, the camera is kept.
     */
    private Handler releaseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (camera != null && !torchEnabled) {
                try {
                    camera.setPreviewCallback(null);
                } catch (Exception ignore) {
                }
                camera.release();
                camera = null;
                releaseSurfaceTexture();
                releaseCpuLock();
            }
        }
    };

    /**
     * Runs the delayed preview stop that stopAndRelease posts for isOmap44Device; unlike the
     * handlers above, it is bound to the looper of the thread that builds the object.
     */
    private Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopCameraPreview();
        }
    };

    /**
     * Ignores any failure of the reflective release and drops the reference, so a second call does
     * nothing.
     */
    private void releaseSurfaceTexture() {
        if (previewSurfaceTexture != null) {
            try {
                surfaceTextureRelease.invoke(previewSurfaceTexture);
            } catch (Exception ignore) {
            }
            previewSurfaceTexture = null;
        }
    }

    protected CameraTorch(boolean surfaceForced) {
        super(1);
        this.surfaceForced = surfaceForced;
    }

    /**
     * Unhooks and removes the view, clears the CameraActivity handoff, dismisses the activity and
     * sets previewAllowed back; surfaceReady is cleared even when no view exists.
     */
    private void removePreviewView() {
        if (previewView != null) {
            if (previewContainer != null) {
                try {
                    previewContainer.removeView(previewView);
                } catch (Exception ignore) {
                }
            }

            // Any view that is not a PreviewSurface is treated as a CameraPreview, which holds
            // because showPreviewView creates only these two.
            if (previewView instanceof PreviewSurface) {
                ((PreviewSurface)previewView).getHolder().removeCallback(this);
            } else {
                // The view's own SurfaceTexture, if it has one, is released before the callback is
                // removed.
                SurfaceTexture st = ((CameraPreview)previewView).getSurfaceTexture();
                if (st != null)
                    st.release();
                ((CameraPreview)previewView).setCallback(null);
            }
            previewView = null;
            // Clears the static handoff field that showPreviewView sets.
            CameraActivity.previewView = null;
            CameraActivity.dismissCamera();
            CameraActivity.dismissIfActive();
            previewAllowed = true;
        }
        surfaceReady = false;
    }

    /**
     * Removing queued stopHandler messages first means a stop posted earlier cannot later halt a
     * preview that was restarted; the preview itself is stopped only if running.
     */
    private void stopCameraPreview() {
        if (stopHandler != null)
            stopHandler.removeMessages(0);

        if (camera != null && previewRunning) {
            camera.stopPreview();
            previewRunning = false;
        }
        delayedStopPending = false;
    }

    /**
     * Focus-less devices use "on", the others "torch"; checkAvailability requires the camera to
     * list this mode unless an exception applies.
     */
    private String getFlashModeName() {
        return isFocusLess() ? "on" : "torch";
    }

    /**
     * Does nothing when a view exists or previewAllowed is false, so repeated calls during a
     * launch never stack views.
     */
    private void showPreviewView() {
        if (previewView == null && previewAllowed) {
            // CameraPreview is chosen whenever android.view.TextureView can be loaded; otherwise a
            // PreviewSurface is driven through its SurfaceHolder.
            if (hasTextureView())
                previewView = new CameraPreview(appContext);
            else
                previewView = new PreviewSurface(appContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            previewView.setLayoutParams(params);

            if (previewView instanceof PreviewSurface) {
                SurfaceHolder holder = ((PreviewSurface)previewView).getHolder();
                holder.addCallback(this);
                // Sizes the surface to the chosen preview size, for example 176 by 144, and has
                // the holder take its size from that layout.
                if (previewSize != null) {
                    int width = previewSize.width, height = previewSize.height;
                    ViewGroup.LayoutParams lp = ((PreviewSurface)previewView).getLayoutParams();
                    lp.width = width;
                    lp.height = height;
                    ((PreviewSurface)previewView).setLayoutParams(lp);
                    holder.setSizeFromLayout();
                }
            } else {
                ((CameraPreview)previewView).setCallback(this);
            }
            if (previewContainer != null) {
                previewContainer.addView(previewView);
            } else {
                // Without a container the view is handed to CameraActivity; previewAllowed stays
                // false until surfaceDestroyed or removePreviewView, so a turnOff meanwhile only
                // sets pendingStop, which is cleared here so no older request replays.
                previewAllowed = false;
                pendingStop = false;
                CameraActivity.previewView = previewView;
                Intent intent = new Intent(appContext, CameraActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Set with the launch and cleared again in surfaceDestroyed.
                initialized = true;
                appContext.startActivity(intent);
            }
        }
    }

    /**
     * Matches fixed names in Build.DEVICE or Build.MODEL, and only below GINGERBREAD.
     */
    private static boolean isLegacyDevice() {
        return getSdkVersion() < Build.VERSION_CODES.GINGERBREAD && (Build.DEVICE.contains("aloha") || Build.DEVICE.equalsIgnoreCase("apex") || Build.DEVICE.equals("US740") || Build.MODEL.equalsIgnoreCase("apex") || Build.MODEL.equals("US740"));
    }

    private static boolean isSamsungT679() {
        return (Build.DEVICE.contains("SGH-T679") || Build.MODEL.contains("SGH-T679"));
    }

    /**
     * True only in preview mode 2 when the first line of /sys/board_properties/soc/family contains
     * the family string, or, if that file can't be read, when /ueventd.omap4430.rc exists.
     */
    private boolean isOmap44Device() {
        // A cached 0 returns at once; -1 and a cached 1 both run the file check again.
        if (previewMode != 2 || (socFamilyType != -1 && socFamilyType != 1)) {
            return false;
        }
        // The excluded manufacturer and SDK levels below HONEYCOMB count as 0 without touching the
        // filesystem.
        if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB && !getManufacturer().equalsIgnoreCase("motorola")) {
            File f = new File("/sys/board_properties/soc/family");
            if (f.exists() && f.canRead()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(f));
                    String line = br.readLine();
                    socFamilyType = line.contains("OMAP44") ? 1 : 0;
                } catch (IOException e) {
                    socFamilyType = 0;
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                File f2 = new File("/ueventd.omap4430.rc");
                if (f2.exists())
                    socFamilyType = 1;
                else
                    socFamilyType = 0;
            }
        } else {
            socFamilyType = 0;
        }
        return socFamilyType == 1;
    }

    /**
     * When this holds, checkAvailability picks mode 2 without a probe, acquireScreenLock starts
     * the preview without waiting for a surface, and surfaceChanged keeps that preview running
     * while attaching the display.
     */
    private static boolean needsSurfaceViewWorkaround() {
        return (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD && hasNvhostDevice());
    }

    private static boolean isT589OrI8150Device() {
        return (Build.MODEL.contains("SGH-T589") || Build.MODEL.contains("GT-I8150"));
    }

    private static boolean isGalaxyTabDevice() {
        return (Build.DEVICE.contains("GT-P1000") || Build.DEVICE.contains("SHW-M180"))
                || Build.DEVICE.equals("SCH-I800")
                || Build.DEVICE.equals("SPH-P100")
                || Build.DEVICE.equals("SGH-I987")
                || Build.DEVICE.equals("SC-01C")
                || Build.DEVICE.equals("SGH-T849")
                || (getManufacturer().equalsIgnoreCase("samsung") && Build.DEVICE.contains("P1000"));
    }

    private static boolean isVerizonLgDevice() {
        return (Build.MODEL.equals("VS910 4G") || Build.MODEL.equals("LG-MS910"));
    }

    /**
     * Cached test of whether android.view.TextureView loads by name; any exception counts as
     * absent.
     */
    private static boolean hasTextureView() {
        if (textureViewSupport == -1) {
            try {
                Class.forName("android.view.TextureView");
                textureViewSupport = 1;
            } catch (Exception e) {
                textureViewSupport = 0;
            }
        }
        return (textureViewSupport == 1);
    }

    /**
     * Cached existence test of /dev/nvhost-ctrl, done once per process.
     */
    private static boolean hasNvhostDevice() {
        if (nvhostPresence == -1) {
            File f = new File("/dev/nvhost-ctrl");
            if (f.exists())
                nvhostPresence = 1;
            else
                nvhostPresence = 0;
        }
        return (nvhostPresence == 1);
    }

    /**
     * Exact, case-sensitive match; on these devices a screen-off receiver is registered while the
     * light is on.
     */
    private static boolean isHtcDevice() {
        return getManufacturer().equals("HTC");
    }

    /**
     * Applies flash and focus settings in one setParameters call; any exception is swallowed.
     */
    private void applyParameters(Camera _camera, Camera.Parameters _params) {
        try {
            // When the inherited ready flag is set, the flash mode is left as it is for this call;
            // the flag is cleared on every call either way.
            if (!ready)
                setFlashModeMethod.invoke(_params, getFlashModeName());
            ready = false;
            if (setFocusModeMethod != null)
                setFocusModeMethod.invoke(_params, "infinity");
            // These two device names also get the key cam_mode set to 0.
            boolean isI997 = (Build.DEVICE.equals("SGH-I997") || Build.DEVICE.equals("SGH-I997R"));
            if (isI997)
                _params.set("cam_mode", 0);
            _camera.setParameters(_params);
        } catch (Exception ignore) {
        }
    }

    /**
     * explicitStop is true from turnOff and false from releaseLocks; it matters only in the
     * isOmap44Device case, where an implicit stop waits 500 ms and an explicit one stops at once.
     */
    private void stopAndRelease(boolean explicitStop) {
        // The camera was never opened on the HardwareFlashlight path, so only that controller and
        // the inherited locks are released.
        if (ledTorch != null) {
            ledTorch.releaseLocks();
            ledTorch = null;
            torchEnabled = false;
            super.releaseLocks();
            return;
        }

        // Skipped while previewAllowed is false, so a releaseLocks during a probe or activity
        // launch leaves the light on.
        if (torchEnabled && camera != null && previewAllowed) {
            torchEnabled = false;
            super.releaseLocks();

            // Captured before anything changes: when set, the switch-off ends with a full turnOff
            // that also releases the camera and removes the view.
            boolean removeActivity = (flashModeSet || keepTorchOn);
            // Pairs with the registration in acquireScreenLock, made whenever torchEnabled is set
            // on such a device.
            if (isHtcDevice())
                appContext.unregisterReceiver(screenOffReceiver);

            Camera.Parameters params = camera.getParameters();
            try {
                // isT589OrI8150Device models keep their flash mode here; the focus mode goes back
                // to the one saved in checkAvailability.
                if (!isT589OrI8150Device())
                    setFlashModeMethod.invoke(params, "off");

                if (setFocusModeMethod != null && autoFocusMode != null)
                    setFocusModeMethod.invoke(params, autoFocusMode);

                camera.setParameters(params);

            } catch (Exception ignore) {
            }

            // These devices start an autofocus cycle instead of stopping the preview; onAutoFocus
            // ignores the result.
            if (useLegacyAutoFocus())
                camera.autoFocus(this);
            else {
                if (cancelAutoFocusMethod != null && isFocusLess()) {
                    try {
                        cancelAutoFocusMethod.invoke(camera);
                    } catch (Exception ignore) {
                    }
                }
                // Example: in mode 2, a releaseLocks posts a stop for 500 ms later; a turnOff
                // before then stops at once, and a switch-on before then stops immediately and
                // restarts the preview.
                if (isOmap44Device() && !removeActivity) {
                    if (delayedStopPending) {
                        if (explicitStop)
                            stopCameraPreview();
                    } else {
                        if (!explicitStop) {
                            delayedStopPending = true;
                            stopHandler.sendEmptyMessageDelayed(0, 500);
                        } else {
                            stopCameraPreview();
                        }
                    }
                } else {
                    stopCameraPreview();
                }
            }
            // turnOff calls stopAndRelease again, but torchEnabled is already false, so that inner
            // call does nothing.
            if (removeActivity) {
                flashModeSet = false;
                turnOff();
            }
        }
    }

    /**
     * Returns 1 when the camera is held and usable, 2 when the model is excluded, no camera opens,
     * or no usable flash mode exists, and 3 when Camera.open throws. On 1 the camera stays open
     * with the CPU lock held and the flash, focus, size and preview mode choices are cached in
     * fields; each failure path releases both.
     */
    @Override
    public final int checkAvailability() {
        if (camera != null) {
            return 1;
        } else {
            String model = Build.MODEL;
            int sdk = getSdkVersion();
            // Models refused before the camera is opened; two of them only below FROYO.
            final boolean notSupported = ((sdk < Build.VERSION_CODES.FROYO && model.equals("MB525")) || (sdk < Build.VERSION_CODES.FROYO && model.equalsIgnoreCase("milestone")) || model.equals("MB501") || model.equals("MB300") || model.equals("ME600"));
            if (notSupported) {
                return 2;
            } else {
                Camera _camera;
                acquireCpuLock();
                try {
                    _camera = Camera.open();
                } catch (Exception e) {
                    releaseCpuLock();
                    return 3;
                }

                if (_camera == null) {
                    try {
                        releaseCpuLock();
                    } catch (Exception ignore) {
                    }
                    return 2;
                }

                Camera.Parameters params;
                List<String> flashModes;
                boolean forceFlash = false;

                try {
                    params = _camera.getParameters();
                    flashModes = params.getSupportedFlashModes();


                    // Computed once per process: 0 by default, and for the listed devices on
                    // GINGERBREAD or later, 1 when /sys/class/ledflash exists, else 2. A value of
                    // 1 makes the device focus-less; 2 accepts the flash mode without checking the
                    // list.
                    if (ledFlashType == -1) {
                        ledFlashType = 0;
                        if (getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
                            if (Build.DEVICE.contains("S5820") ||
                                    Build.DEVICE.contains("S5830") ||
                                    Build.DEVICE.contains("S5839") ||
                                    Build.DEVICE.contains("S5838") ||
                                    Build.DEVICE.equals("SCH-I579") ||
                                    Build.DEVICE.equals("SCH-I589")) {
                                ledFlashType = (new File("/sys/class/ledflash")).exists() ? 1 : 2;
                            }
                        }
                    }

                    // Only a focus-less isSamsungT679 device may go on with no flash-mode list,
                    // and then "on" counts as supported.
                    final boolean samsungExtras = (isFocusLess() && isSamsungT679());
                    forceFlash = samsungExtras;
                    if (flashModes == null && !forceFlash) {
                        _camera.release();
                        releaseCpuLock();
                        return 2;
                    }
                    setFlashModeMethod = Camera.Parameters.class.getMethod("setFlashMode", String.class);
                } catch (Exception e) {
                    if (_camera != null)
                        _camera.release();
                    releaseCpuLock();
                    return 2;
                }

                try {
                    final String flashModeString = getFlashModeName();
                    boolean flashModeSupported = false;
                    final boolean usingNvflash = (ledFlashType == 2);
                    if (usingNvflash || (flashModeString.equals("on") && forceFlash))
                        flashModeSupported = true;
                    else {
                        for (int i = 0; i < flashModes.size(); i++) {
                            String flashMode = (String) flashModes.get(i);
                            if (flashMode.equals(flashModeString)) {
                                flashModeSupported = true;
                                break;
                            }
                        }
                    }

                    // When the mode is not listed, most devices give up (setFlashModeMethod null,
                    // result 2); the named non-focus-less models instead get the mode set and
                    // cleared once, and flashModeSet is raised so they never strobe.
                    if (!flashModeSupported) {
                        boolean stubble = isFocusLess();
                        final boolean badDevice;
                        if (!stubble) {
                            String device = Build.DEVICE;
                            badDevice = device.equals("SPH-D700") || device.equals("SCH-I400") ||
                                    device.equals("SCH-I500") || device.equals("SCH-I510") ||
                                    device.equals("SCH-I909") || device.equals("SGH-I997") ||
                                    device.equals("SGH-I997R") || device.equals("SGH-T759");
                        } else
                            badDevice = false;
                        if (!badDevice)
                            setFlashModeMethod = null;
                        else {
                            setFlashModeMethod.invoke(params, flashModeString);
                            _camera.setParameters(params);
                            setFlashModeMethod.invoke(params, "off");
                            _camera.setParameters(params);
                            flashModeSet = true;
                        }
                    }
                } catch (Exception e) {
                    setFlashModeMethod = null;
                }

                try {
                    // These devices get flashModeSet even when their flash mode was listed.
                    if (isGalaxyTabDevice() || isSamsungFlashDevice())
                        flashModeSet = true;
                    if (setFlashModeMethod == null) {
                        _camera.release();
                        releaseCpuLock();
                        return 2;
                    }
                } catch (Exception e) {
                    if (_camera != null)
                        _camera.release();
                    releaseCpuLock();
                    return 2;
                }

                // Focus handling is skipped for these models, so no focus mode is changed for
                // them.
                if (!isVerizonLgDevice() && !isSamsungT679()) {
                    try {
                        // The whole list is scanned, so order does not matter: "infinity" enables
                        // the setter and "auto" becomes the mode to put back.
                        List<String> focusModes = params.getSupportedFocusModes();
                        if (focusModes != null) {
                            for (int i = 0; i < focusModes.size(); i++) {
                                String focusMode = (String) focusModes.get(i);
                                if (focusMode.equals("infinity"))
                                    setFocusModeMethod = Camera.Parameters.class.getMethod("setFocusMode", String.class);
                                else if (focusMode.equals("auto"))
                                    autoFocusMode = "auto";
                            }
                        }
                    } catch (Exception e) {
                        setFocusModeMethod = null;
                    }
                    // Without "auto" in the list, the current mode is saved for switch-off, so
                    // infinity focus is not left behind.
                    if (setFocusModeMethod != null && autoFocusMode == null) {
                        try {
                            autoFocusMode = params.getFocusMode();
                        } catch (Exception ignore) {
                        }
                    }
                }

                // Picks the smallest size whose width plus height is at least 320. Example:
                // 640x480, 176x144, 320x240 give sums 1120, 320, 560; 640x480 is taken first,
                // 176x144 replaces it, and 320x240 does not. If no sum reaches 320, the first
                // listed size is used.
                List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
                if (supportedSizes != null) {
                    for (int i = 0; i < supportedSizes.size(); i++) {
                        Camera.Size s = supportedSizes.get(i);
                        int newSize = (s.width + s.height), currentSize = (previewSize != null) ? (previewSize.width + previewSize.height) : 0;
                        if (newSize >= 320 && (previewSize == null || newSize < currentSize))
                            previewSize = s;
                    }
                    if (supportedSizes.size() > 0 && previewSize == null)
                        previewSize = supportedSizes.get(0);
                }
                // With no size list, the camera's current preview size is used, and 176 by 144
                // when even that is null.
                if (previewSize == null) {
                    Camera.Parameters _params = _camera.getParameters();
                    previewSize = _params.getPreviewSize();
                    if (previewSize == null) {
                        previewSize = _camera.new Size(176, 144);
                    }
                }
                try {
                    // Looked up reflectively, so if it is missing the field stays null rather than
                    // the check failing.
                    cancelAutoFocusMethod = Camera.class.getMethod("cancelAutoFocus");
                } catch (Exception ignore) {
                }

                // From HONEYCOMB on, a created off-screen SurfaceTexture lets the preview run
                // without a view, so mode 1 is chosen outright and no probe runs.
                if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {

                    if (!reflectionInitialized) {
                        reflectionInitialized = true;
                        try {
                            Class surfaceTextureClass = Class
                                    .forName("android.graphics.SurfaceTexture");
                            surfaceTextureConstructor = surfaceTextureClass.getConstructor(int.class);
                            surfaceTextureRelease = surfaceTextureClass.getMethod("release");
                            setPreviewTextureMethod = Camera.class.getMethod("setPreviewTexture",
                                    surfaceTextureClass);
                        } catch (Exception e) {
                        }
                    }

                    if (surfaceTextureConstructor != null) {
                        try {
                            previewSurfaceTexture = surfaceTextureConstructor.newInstance(1);
                            previewMode = 1;
                        } catch (Exception ignore) {
                        }
                    }
                }

                // Otherwise: 2 for the pre-GINGERBREAD nvhost case, 1 for nvhost devices without
                // TextureView, else the stored probe result, where 0 means acquireScreenLock will
                // run the probe.
                if (previewMode == 0) {
                    if (needsSurfaceViewWorkaround()) {
                        previewMode = 2;
                    } else {
                        if (hasNvhostDevice() && !hasTextureView())
                            previewMode = 1;
                        else {
                            SharedPreferences preferences = getPreferences(appContext, kind);
                            previewMode = preferences.getInt("surfaceViewStatus", 0);
                        }
                    }
                }
                // The opened camera is kept only on this path; every earlier exit released it.
                camera = _camera;
                return 1;
            }
        }
    }

    /**
     * These devices get flashModeSet and the delayed flash-off after autofocus.
     */
    private boolean isSamsungFlashDevice() {
        return isFocusLess() && getManufacturer().equalsIgnoreCase("samsung");
    }

    /**
     * For these devices, switch-off runs autofocus and turnOff delays the camera release by 50 ms.
     */
    private boolean useLegacyAutoFocus() {
        return isFocusLess() && isLegacyDevice();
    }

    /**
     * Checks surfaceForced and the cache first; otherwise matches the model tests and ledFlashType
     * == 1, and caches the answer for this instance.
     */
    private boolean isFocusLess() {
        if (surfaceForced || simpleModeCache == 1) {
            return true;
        }
        if (simpleModeCache == -1) {
            return false;
        }
        String model = Build.MODEL;
        if (isGalaxyTabDevice() || isLegacyDevice() || isVerizonLgDevice() || ledFlashType == 1 || isSamsungT679()
                || model.equals("T-01C") || (model.equals("IS04") && getManufacturer().equals("TOSHIBA"))) {
            simpleModeCache = 1;
            return true;
        }
        simpleModeCache = -1;
        return false;
    }

    @Override
    public final boolean isActive() {
        return torchEnabled;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera focusCamera) {
    }

    /**
     * Only the first frame matters: the callback is removed at once, and frameReceived tells the
     * probe handler that frames arrived.
     */
    @Override
    public final void onPreviewFrame(byte[] data, Camera previewCamera) {
        try {
            previewCamera.setPreviewCallback(null);
        } catch (Exception ignore) {
        }
        frameReceived = true;
        CameraActivity.dismissCamera();
    }

    /**
     * Full shutdown: switch-off, preview stop, view removal and camera release. Bumping
     * messageToken first voids a pending probe message; while previewAllowed is false the request
     * is only recorded and replayed later.
     */
    @Override
    public final void turnOff() {
        if (previewAllowed) {
            messageToken++;
            stopAndRelease(true);
            stopCameraPreview();
            removePreviewView();
            if (camera != null) {
                // Here the release is left to releaseHandler 50 ms later, so keepTorchOn and the
                // CPU lock stay as they are until then.
                if (useLegacyAutoFocus())
                    releaseHandler.sendEmptyMessageDelayed(1, 50);
                else {
                    try {
                        camera.setPreviewCallback(null);
                    } catch (Exception ignore) {
                    }
                    camera.release();
                    camera = null;
                    keepTorchOn = false;
                    releaseSurfaceTexture();
                    releaseCpuLock();
                }
            }
        } else
            pendingStop = true;
    }

    @Override
    public final void onStepOff() {
        // Flashing is driven here only when hasStrobeLimit holds; other devices keep a steady
        // light.
        // The hardware flashlight path never opens the camera.
        if (hasStrobeLimit() && torchEnabled && (ledTorch != null || camera != null)) {
            // A HardwareFlashlight steps itself; otherwise the flash mode is set to "off".
            if (ledTorch != null) {
                ledTorch.onStepOff();
            } else {
                try {
                    Camera.Parameters params = camera.getParameters();
                    setFlashModeMethod.invoke(params, "off");
                    camera.setParameters(params);
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public final void onStepOn() {
        // The literal "torch" matches getFlashModeName here, because hasStrobeLimit excludes the
        // focus-less devices, the only ones that use "on".
        if (hasStrobeLimit() && torchEnabled && (ledTorch != null || camera != null)) {
            if (ledTorch != null) {
                ledTorch.onStepOn();
            } else {
                try {
                    Camera.Parameters params = camera.getParameters();
                    setFlashModeMethod.invoke(params, "torch");
                    camera.setParameters(params);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Switches the light on. With the inherited running flag set, models on a fixed list use a
     * HardwareFlashlight; otherwise the camera is opened through checkAvailability and configured,
     * and nothing changes if the light is already on.
     */
    @Override
    public final void acquireScreenLock() {
        if (running) {
            if (modelCheckCache == -1) {
                // these models drive the LED through the hardware flashlight controller instead
                String model = Build.MODEL;
                modelCheckCache = (model.equals("DROIDX") ||
                        model.equals("DROID PRO") ||
                        model.equals("MB525") ||
                        model.equalsIgnoreCase("milestone") ||
                        model.equals("Droid") ||
                        model.equals("XT702") ||
                        model.equals("MotoA953") ||
                        model.equals("DROID2") ||
                        model.equals("DROID2 GLOBAL") ||
                        model.equals("ME722")) ? 1 : 0;
            }
            if (modelCheckCache == 1) {
                ledTorch = new HardwareFlashlight(kind, false);
                // If the controller is unavailable, the field is cleared and the camera path below
                // is tried.
                if (ledTorch.checkAvailability() == 1) {
                    super.acquireScreenLock();
                    // The inherited ready flag is passed to the controller instead of to
                    // applyParameters.
                    if (ready) {
                        ledTorch.markReady();
                        ready = false;
                    }
                    ledTorch.acquireScreenLock();
                    torchEnabled = true;
                    return;
                }
                ledTorch = null;
            }
        }
        // Nothing happens while previewAllowed is false, that is during a probe or a
        // CameraActivity launch.
        if (previewAllowed) {
            if (checkAvailability() == 1) {
                super.acquireScreenLock();
                boolean enable = (!torchEnabled);

                if (enable) {
                    // Stops the preview now, cancelling the delayed stop, so the preview is
                    // restarted cleanly below.
                    if (delayedStopPending)
                        stopCameraPreview();
                    torchEnabled = true;
                    // Registered with torchEnabled, so the stop that follows any failure below
                    // has a registration to remove.
                    if (isHtcDevice()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.SCREEN_OFF");
                        appContext.registerReceiver(screenOffReceiver, filter);
                    }
                    if (camera != null) {
                        Camera.Parameters params;
                        try {
                            params = camera.getParameters();
                        } catch (Exception ignore) {
                            return;
                        }

                        if (previewSize != null)
                            params.setPreviewSize(previewSize.width, previewSize.height);

                        // isT589OrI8150Device models get their parameters only after the preview
                        // has started.
                        if (!isT589OrI8150Device())
                            applyParameters(camera, params);

                        // A view from an earlier on period whose surface never became ready is
                        // dropped, so a fresh one is made.
                        if (previewView != null && !surfaceReady)
                            removePreviewView();

                        // In mode 2 without a view, any old preview display is detached.
                        if (previewMode == 2 && previewView == null) {
                            try {
                                camera.setPreviewDisplay(null);
                            } catch (Exception ignore) {
                            }
                        }

                        // Example: mode 2 on GINGERBREAD or later with no ready surface leaves the
                        // preview stopped here; showPreviewView makes the view and surfaceChanged
                        // starts the preview on it. Modes 0 and 1, or a view whose surface is
                        // ready, start the preview now.
                        boolean needsPreviewDisplay = (previewMode == 2 && !needsSurfaceViewWorkaround());

                        if (!needsPreviewDisplay || (previewView != null && surfaceReady))
                            needsPreviewDisplay = false;

                        if (!needsPreviewDisplay && !previewRunning) {
                            try {
                                // The off-screen texture, if any, is attached before each start;
                                // if attaching fails, the preview still starts.
                                if (previewSurfaceTexture != null) {
                                    try {
                                        setPreviewTextureMethod.invoke(camera, previewSurfaceTexture);
                                    } catch (Exception e) {
                                    }
                                }
                                camera.startPreview();
                                previewRunning = true;
                            } catch (Exception e) {
                                CameraActivity.dismissCamera();
                                return;
                            }
                        }

                        if (isT589OrI8150Device()) {
                            applyParameters(camera, params);
                        }

                        // Focus-less devices start autofocus after the flash mode is set, and
                        // never show a preview view or run the probe.
                        if (isFocusLess()) {
                            try {
                                camera.autoFocus(this);
                                if (isSamsungFlashDevice())
                                    flashOffHandler.sendEmptyMessageDelayed(0, 100);
                            } catch (Exception ignore) {
                            }
                        } else {
                            switch (previewMode) {
                                case 2:
                                    showPreviewView();
                                    break;
                                // Mode 0 starts the probe and blocks turnOff until previewHandler
                                // decides the mode 1250 ms later; mode 1 needs nothing more.
                                case 0:
                                    frameReceived = false;
                                    previewAllowed = false;
                                    camera.setPreviewCallback(this);
                                    messageToken++;
                                    previewHandler.sendEmptyMessageDelayed(messageToken, 1250);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered only while the light is on and isHtcDevice holds; on screen-off it fully closes
     * the camera, then reopens it and switches the light back on.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && torchEnabled) {
                turnOff();
                acquireScreenLock();
            }
        }
    };

    /**
     * Switches the light off without a full shutdown: the camera stays open unless flashModeSet or
     * keepTorchOn forces a turnOff, and in the isOmap44Device case the preview stop may be
     * delayed.
     */
    @Override
    public final void releaseLocks() {
        stopAndRelease(false);
    }

    /**
     * Strobe steps run only when the light toggles plainly between "torch" and "off": no
     * flashModeSet, not focus-less, not isT589OrI8150Device.
     */
    @Override
    public final boolean hasStrobeLimit() {
        return (!flashModeSet && !isFocusLess() && !isT589OrI8150Device());
    }

    /**
     * Marks the surface ready, then attaches the camera's output to it and starts the preview if
     * the light is still on; a null holder is taken as the CameraPreview case.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        surfaceReady = true;
        if (torchEnabled && camera != null) {
            // A running preview is stopped before the display is attached, except in the
            // needsSurfaceViewWorkaround case, where it was started without a surface and keeps
            // running.
            if (previewRunning && !needsSurfaceViewWorkaround()) {
                camera.stopPreview();
                previewRunning = false;
            }
            try {
                frameReceived = false;
                camera.setPreviewCallback(this);
                if (surfaceholder != null)
                    camera.setPreviewDisplay(surfaceholder);
                else
                    ((CameraPreview)previewView).setPreviewTX(camera);
            } catch (Exception ignore) {
            }

            if (!previewRunning) {
                try {
                    camera.startPreview();
                    previewRunning = true;
                } catch (Exception e) {
                    CameraActivity.dismissCamera();
                }
            }
        }
        CameraActivity.dismissIfActive();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    /**
     * With the surface gone, turnOff is allowed again, and a turnOff requested during the activity
     * launch runs now.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder) {
        initialized = false;
        surfaceReady = false;
        previewAllowed = true;
        if (pendingStop) {
            pendingStop = false;
            CameraTorch.this.turnOff();
        }
    }
}
