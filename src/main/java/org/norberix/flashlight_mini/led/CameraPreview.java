package org.norberix.flashlight_mini.led;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.TextureView;

import java.io.IOException;

/**
 * Texture view used as camera preview target, forwarding surface events to a callback.
 */
@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {

    // Stays null until setCallback is called; every event handler checks for null first.
    CameraTorch callback;

    public CameraPreview(Context ctx) {
        super(ctx);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (callback != null) {
            // Availability is forwarded as surfaceChanged with a null holder and zero sizes, so
            // the receiver must accept those values.
            callback.surfaceChanged(null, 0, 0, 0);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (callback != null) {
            callback.surfaceDestroyed(null);
        }
        // Returning false leaves the SurfaceTexture unreleased, so releasing it is left to the
        // caller.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Registers a callback to be notified of changes and events in the surface.
     *
     * @param callback The callback or null to remove callbacks.
     */
    public void setCallback(CameraTorch callback) {
        this.callback = callback;
        // The listener stays registered only while a callback is set.
        if (callback != null) {
            setSurfaceTextureListener(this);
        } else {
            setSurfaceTextureListener(null);
        }
    }

    public void setPreviewTX(Camera cam) throws IOException {
        // getSurfaceTexture gives null until the texture is available.
        cam.setPreviewTexture(getSurfaceTexture());
    }
}
