/*
 * Checks the home-screen widget: the configure screen that stores an icon and a style for each
 * widget id, the provider that draws the widget from the torch state and handles taps, and the
 * removal of stored choices when a widget is deleted. Widgets come from Robolectric's
 * ShadowAppWidgetManager, whose getViewFor returns the inflated views to inspect. Each image is
 * identified by the resource id it was created from.
 */
package org.norberix.flashlight_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norberix.flashlight_mini.utility.CheckableImageButton;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Choices are stored under "widget_icon" and "widget_style" followed by the widget id, for
     * example widget_icon5.
     */
    private final SharedPreferences widgetPrefs = app.getSharedPreferences("org.norberix.flashlight_mini.WIDGET_PREFS", 0);

    /**
     * Resource id of the drawable shown by the ImageView with this id inside the widget.
     */
    private static int shown(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Resource id of the background drawable of a view in the configure screen.
     */
    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void configureScreenSavesTheChoiceDrawsTheWidgetAndReturnsItsId() {
        int id = widgets.createWidget(TorchWidgetProvider.class, R.layout.widget_icsstyle);
        // The id arrives as EXTRA_APPWIDGET_ID, as it does when the launcher opens a configure
        // screen.
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        CheckableImageButton icon1 = activity.findViewById(R.id.iconButton1);
        CheckableImageButton icon2 = activity.findViewById(R.id.iconButton2);
        CheckableImageButton style1 = activity.findViewById(R.id.styleButton1);
        // The first icon and first style are chosen by default.
        assertTrue(icon1.isChecked());
        assertTrue(style1.isChecked());

        icon2.performClick();
        // A second click on the chosen icon keeps it checked, so the buttons act as a
        // single-choice group, not as toggles.
        icon2.performClick();
        activity.findViewById(R.id.styleButton2).performClick();
        assertTrue(icon2.isChecked());
        assertFalse(icon1.isChecked());
        assertFalse(style1.isChecked());
        // Each preview follows the choice: icon set 2 for on and off, and the gb style.
        assertEquals(R.drawable.ic_appwidget_led_on_2, background(activity, R.id.iconOnWidgetPreview));
        assertEquals(R.drawable.ic_appwidget_led_off_2, background(activity, R.id.iconOffWidgetPreview));
        assertEquals(R.drawable.style_gb, background(activity, R.id.styleWidgetPreview));

        // The last child of the layout's root is taken as the confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        // The second icon is stored as 1 and the second style as 2.
        assertEquals(1, widgetPrefs.getInt("widget_icon" + id, 0));
        assertEquals(2, widgetPrefs.getInt("widget_style" + id, 0));
        // Confirming redraws the widget at once. With torch state 0 and the gb style, it shows the
        // gb off indicator.
        assertEquals(R.drawable.ind_off_gb, shown(widgets.getViewFor(id), R.id.ind_torch));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the widget id back with RESULT_OK before the screen finishes.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configureScreenWithoutWidgetIdFinishesCancelled() {
        // Without a widget id, the screen finishes at once and reports RESULT_CANCELED.
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void widgetShowsTheTorchStateTogglesOnTapAndForgetsADeletedWidget() {
        int id = widgets.createWidget(TorchWidgetProvider.class, R.layout.widget_icsstyle);
        // With no stored choice and torch state 0, the widget shows the ic_appwidget_led_off_2
        // image.
        assertEquals(R.drawable.ic_appwidget_led_off_2, shown(widgets.getViewFor(id), R.id.img_torch));

        app.getSharedPreferences("org.norberix.flashlight_mini", 0).edit().putInt("torch state", 1).commit();
        // The widget is redrawn only after this broadcast, not when the preference is written.
        app.sendBroadcast(new Intent("org.norberix.flashlight_mini.TORCH_STATE_CHANGED"));
        TestDevice.idle();
        View widget = widgets.getViewFor(id);
        assertEquals(R.drawable.ic_appwidget_led_on_2, shown(widget, R.id.img_torch));
        assertEquals(R.drawable.ind_on_ics, shown(widget, R.id.ind_torch));

        // With torch state 1, the tap ends in a stop request for TorchService.
        widget.findViewById(R.id.widget_button).performClick();
        TestDevice.idle();
        assertEquals(TorchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Stores choices first, so that the deletion has keys to remove.
        widgetPrefs.edit().putInt("widget_icon" + id, 2).putInt("widget_style" + id, 2).commit();
        // setClass sends the deletion straight to the provider with that widget's id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, TorchWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        TestDevice.idle();
        assertFalse(widgetPrefs.contains("widget_icon" + id));
        assertFalse(widgetPrefs.contains("widget_style" + id));
    }
}
