/*
 * Surface view whose holder is set to the push-buffer surface type as soon as it is constructed.
 */
package org.norberix.flashlight_mini.led;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class PreviewSurface extends SurfaceView {

    public PreviewSurface(Context context) {
        super(context);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
}
