/*
 * Pads itself on each resize so its child starts 3 pixels from the right edge and 2 from the
 * bottom, leaving only that corner visible.
 */
package org.norberix.flashlight_mini.led;

import android.content.Context;
import android.widget.LinearLayout;

final class PreviewLayout extends LinearLayout {
    public PreviewLayout(Context context) {
        super(context);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        setPadding(w - 3, h - 2, 0, 0);
    }
}
