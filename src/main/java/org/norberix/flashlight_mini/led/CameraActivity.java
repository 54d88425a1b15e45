/*
 * Shows a camera preview view, handed over through the static previewView field, inside a small
 * container, and closes itself once two separate signals have both arrived. dismissCamera sets the
 * request flag, and scheduleFinish, called from onCreate or dismissIfActive, sets the scheduled
 * flag. Whichever comes second posts a delayed message that moves the task to the back and
 * finishes the activity. The static instance field lets those static calls reach the running
 * activity.
 */
package org.norberix.flashlight_mini.led;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class CameraActivity extends Activity {
    /**
     * Set in onCreate and cleared once the finish message is posted.
     */
    private static CameraActivity instance = null;
    /**
     * Must be set before the activity starts. onCreate takes it and sets it back to null, so each
     * view is used by one activity only.
     */
    public static View previewView = null;
    private final Handler finishHandler = new CameraHandler(this);
    private boolean finishRequested = false;
    private boolean finishScheduled = false;
    private View cameraView;
    private FrameLayout container;

    public static void dismissCamera() {
        if (instance != null) {
            instance.finishRequested = true;
            instance.postFinishMessage();
        }
    }

    public static void dismissIfActive() {
        if (instance != null) {
            instance.scheduleFinish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
        // With no preview to show, both flags are set right away, so the activity closes after the
        // short delay.
        if (previewView == null) {
            dismissCamera();
            scheduleFinish();
        } else {
            cameraView = previewView;
            previewView = null;

            PreviewLayout layout = new PreviewLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            setContentView(layout);

            container = new FrameLayout(this);
            // The container is a fixed 176 by 144 pixels.
            container.setLayoutParams(new LinearLayout.LayoutParams(176, 144));
            layout.addView(container);

            container.addView(cameraView);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consume every key-up event
        return true;
    }

    /* Closing */

    private void postFinishMessage() {
        // Posts only when both flags are set, that is, from whichever of dismissCamera and
        // scheduleFinish comes second. Clearing instance then makes later dismissCamera and
        // dismissIfActive calls do nothing.
        if (finishScheduled && finishRequested) {
            // The 70 ms delay lets the activity finish its current work before it is sent to the
            // back and finished.
            finishHandler.sendEmptyMessageDelayed(0, 70);
            instance = null;
        }
    }

    private void scheduleFinish() {
        if (!finishScheduled) {
            finishScheduled = true;
            postFinishMessage();
        }
    }

    private static final class CameraHandler extends Handler {
        WeakReference<CameraActivity> activityRef;

        public CameraHandler(CameraActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public final void handleMessage(Message msg) {
            CameraActivity activity = activityRef.get();
            // The activity may have been collected while the message was pending.
            if (activity == null) {
                return;
            }
            // moveTaskToBack(true) hides the task even if this activity is not its root, and
            // finish then removes the activity.
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }
}
