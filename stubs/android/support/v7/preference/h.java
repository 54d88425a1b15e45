package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;

import org.norberix.flashlight_mini.R;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the support library's preference manager: inflates the app's preference screen
 * and gives the default SharedPreferences.
 */
public class h {
    /** Attributes read from each preference, in ascending id order. */
    private static final int[] ATTRIBUTES = {android.R.attr.title, android.R.attr.key, android.R.attr.defaultValue};

    /** The current preference screen. */
    public PreferenceScreen b;

    /** The default SharedPreferences, the file PreferenceManager.getDefaultSharedPreferences gives. */
    public static SharedPreferences b(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the app's preference screen from res/xml/preferences. */
    public PreferenceScreen a(Context context) {
        PreferenceScreen screen = new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.preferences)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && !parser.getName().equals("PreferenceScreen")) {
                    TypedArray values = context.obtainStyledAttributes(attrs, ATTRIBUTES);
                    screen.preferences.add(new Preference(values.getString(1), values.getString(0), values.getBoolean(2, false)));
                    values.recycle();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate the preference screen", e);
        }
        return screen;
    }
}
