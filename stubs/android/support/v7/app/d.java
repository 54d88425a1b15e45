package android.support.v7.app;

import android.support.v4.app.h;

/**
 * Stand-in for the support library's app-compat activity: a fragment-hosting activity whose
 * delegate gives the platform action bar.
 */
public class d extends h {

    /** The delegate of this activity. */
    public final Delegate d() {
        return new Delegate();
    }

    /** The app-compat delegate. */
    public final class Delegate {

        /** The action bar, or null if the window has none. */
        public a a() {
            android.app.ActionBar actionBar = getActionBar();
            return actionBar == null ? null : new a(actionBar);
        }
    }
}
