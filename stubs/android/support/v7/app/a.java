package android.support.v7.app;

import android.app.ActionBar;

/**
 * Stand-in for the support library's action bar, handing on to android.app.ActionBar.
 */
public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the Up arrow, which arrives as android.R.id.home. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the action bar. */
    public void a() {
        actionBar.show();
    }
}
