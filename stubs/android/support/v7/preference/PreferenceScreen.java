package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: holds the preferences of a screen.
 */
public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen() {
        super(null, null, false);
    }

    /** The preference with the given key, or null. */
    public Preference a(String key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
