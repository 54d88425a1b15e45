package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's preference fragment: shows each preference of the current
 * screen as a check-box row that reads and writes its boolean key in the default preferences.
 */
public abstract class e extends Fragment {
    /** The preference manager. */
    public h a_5;
    /** The context. */
    public Context d_3;
    /** Whether a preference screen is set. */
    public boolean b_3;
    /** Whether the view is created. */
    public boolean c_3;
    private LinearLayout list;
    /** Message 1 binds the current screen to the view. */
    public final Handler e_2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /** Sets the preference screen of rootKey, the whole screen for null; called once on create. */
    public abstract void a(String rootKey);

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d_3 = f();
        a_5 = new h();
        a((String) null);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        c_3 = true;
        if (b_3) {
            bindPreferences();
        }
        return list;
    }

    private void bindPreferences() {
        final SharedPreferences preferences = h.b(d_3);
        list.removeAllViews();
        for (final Preference preference : a_5.b.preferences) {
            CheckBox row = new CheckBox(d_3);
            row.setText(preference.title);
            row.setChecked(preferences.getBoolean(preference.key, preference.defaultValue));
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    preferences.edit().putBoolean(preference.key, checked).apply();
                }
            });
            list.addView(row);
        }
    }
}
