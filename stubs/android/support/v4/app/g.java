package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's dialog fragment: shows the Dialog that b() builds while the
 * fragment is started, and removes the fragment once the dialog is dismissed.
 */
public abstract class g extends Fragment {
    private Dialog dialog;

    /** Builds the dialog; called with the fragment attached. */
    public abstract Dialog b();

    /** Shows this dialog fragment under the given tag. */
    public void a(l manager, String tag) {
        manager.manager.beginTransaction().add(this, tag).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog == null) {
            dialog = b();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (isAdded()) {
                        getFragmentManager().beginTransaction().remove(g.this).commitAllowingStateLoss();
                    }
                }
            });
        }
        dialog.show();
    }
}
