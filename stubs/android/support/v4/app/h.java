package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the support library's fragment-hosting activity: a plain android.app.Activity
 * whose fragment manager is the platform's.
 */
public class h extends Activity {
    private l fragmentManager;

    /** The fragment manager of this activity. */
    public final l c() {
        if (fragmentManager == null) {
            fragmentManager = new l(getFragmentManager());
        }
        return fragmentManager;
    }

    /** Starts an activity for the fragment; a requestCode of -1 asks for no result. */
    public void a(Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }
}
