package android.support.v7.preference;

/**
 * Stand-in for the support library's Preference: a boolean setting shown as a check-box row.
 */
public class Preference {
    final String key;
    final CharSequence title;
    final boolean defaultValue;

    Preference(String key, CharSequence title, boolean defaultValue) {
        this.key = key;
        this.title = title;
        this.defaultValue = defaultValue;
    }

    /** Told that the screen holding it is being replaced. */
    public void j() {
    }
}
