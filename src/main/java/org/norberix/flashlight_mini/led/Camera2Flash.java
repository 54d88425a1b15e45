/*
 * Switches a flash through the platform camera2 torch mode. The constructor scans the camera list
 * and keeps the first id whose characteristics report a flash; checkAvailability just reports that
 * result. acquireScreenLock turns the torch on and records it in torchOn. releaseLocks turns the
 * torch off only when that flag is set, so isActive follows the last successful torch call rather
 * than the hardware.
 */
package org.norberix.flashlight_mini.led;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

public class Camera2Flash extends LedController {

    private static final String TAG = Camera2Flash.class.getSimpleName();

    private CameraManager cameraManager = null;
    private Boolean hasFlash = false;
    private String cameraId;
    private boolean torchOn;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Camera2Flash() {
        super(1);
        try {
            cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            final String[] cameraIdList = cameraManager.getCameraIdList();
            final int length = cameraIdList.length;
            for (int i = 0; i < length; ++i) {
                final String cameraId = cameraIdList[i];
                // hasFlash is overwritten for each camera checked, and the first camera with a
                // true flag stops the scan with cameraId set to it.
                hasFlash = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash != null && hasFlash) {
                    this.cameraId = cameraId;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int checkAvailability() {
        return hasFlash ? 1 : 2;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void acquireScreenLock() {
        Log.d(TAG, "starts");
        if (hasFlash) {
            try {
                // On an access failure the exception is printed and torchOn stays false, but the
                // base method below is still called.
                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        super.acquireScreenLock();
    }

    @Override
    public final void releaseLocks() {
        // The base release runs before the torch check, so it happens even when the torch was
        // never turned on.
        super.releaseLocks();
        Log.d(TAG, "stop");
        if (hasFlash) {
            if (torchOn) {
                try {
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean supportsBrightness() {
        return super.supportsBrightness();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void turnOff() {
        releaseLocks();
    }

    @Override
    public final boolean isActive() {
        return torchOn;
    }
}
