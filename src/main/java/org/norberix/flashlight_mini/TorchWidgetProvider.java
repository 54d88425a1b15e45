package org.norberix.flashlight_mini;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Flashlight app widget provider.
 */
public class TorchWidgetProvider extends AppWidgetProvider {

    /**
     * The system creates its own instances to deliver broadcasts, so this is not the only
     * instance.
     */
    private static TorchWidgetProvider instance;
	
    /**
     * Returns an instance of this class.
     *
     * @return singleton
     */
    static synchronized TorchWidgetProvider getInstance() {
        if (instance == null) {
            instance = new TorchWidgetProvider();
        }
        return instance;
    }
    
    /**
     * Called periodically based on the updatePeriodMillis attribute in the AppWidgetProviderInfo.
     * This will also be called if the user adds a widget for a AppWidgetProvider for the first time.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }
    
    /**
     * Called in response to the AppWidgetManager.ACTION_APPWIDGET_DELETED broadcast when one or more AppWidget instances have been deleted.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Keys carry the widget id as a suffix; widget 42 uses "widget_icon42" and
            // "widget_style42".
            SharedPreferences.Editor prefs = context.getSharedPreferences("org.norberix.flashlight_mini.WIDGET_PREFS", Context.MODE_PRIVATE).edit();
            prefs.remove("widget_icon" + appWidgetId);
            prefs.remove("widget_style" + appWidgetId);
            prefs.commit();
        }
    }
    
    /**
     * Receives broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Widget clicks carry data "custom:<id>/<action>". For "custom:42/0" the part "42/0" gives
        // id 42 and action 0, which toggles the light. A malformed part throws.
        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            Uri data = intent.getData();
            Integer.parseInt(data.getSchemeSpecificPart().split("/")[0]);
            switch (Integer.parseInt(data.getSchemeSpecificPart().split("/")[1])) {
            case 0:
                context.sendBroadcast(new Intent("org.norberix.flashlight_mini.TOGGLE_FLASHLIGHT"));
                break;
            default:
                break;
            }
            try {
                // Waits 50 ms on this thread before redrawing so the toggle can be handled first.
                // TorchService's state broadcast triggers another redraw in any case.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateAllWidgets(context);
        } else {
            // TorchService sends this after it stores "torch state".
            if (intent.getAction().equals("org.norberix.flashlight_mini.TORCH_STATE_CHANGED")) {
                updateAllWidgets(context);
            }
        }
    }

    /**
     * Holt alle appwidgetids und renders das jeweilige update.
     *
     * @param context
     */
    public final void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only widgets placed from this provider class are redrawn.
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }

    public static void updateWidget(Context context, int appWidgetId) {

        // Create the app preferences object
        SharedPreferences settings = context.getSharedPreferences("org.norberix.flashlight_mini", Context.MODE_PRIVATE);

        // Create the app widget preferences object
        SharedPreferences widgetSettings = context.getSharedPreferences("org.norberix.flashlight_mini.WIDGET_PREFS", Context.MODE_PRIVATE);

        // Get customized icon and style from widget preferences
        int iconType = widgetSettings.getInt("widget_icon" + appWidgetId, 1);
        int styleType = widgetSettings.getInt("widget_style" + appWidgetId, 1);

        // Store selected icon into a variable
        int iconOff;
        int iconOn;
        // Stored icon 1, also the default, uses the _2 drawables; any other value uses _1.
        // WidgetConfigureActivity stores 2 for its first icon button.
        if (iconType == 1) {
            iconOff = R.drawable.ic_appwidget_led_off_2;
            iconOn = R.drawable.ic_appwidget_led_on_2;
        } else if (iconType == 2) {
            iconOff = R.drawable.ic_appwidget_led_off_1;
            iconOn = R.drawable.ic_appwidget_led_on_1;
        } else {
            iconOff = R.drawable.ic_appwidget_led_off_1;
            iconOn = R.drawable.ic_appwidget_led_on_1;
        }

        // Determine style to use and store its resource ids
        int styleId = R.layout.widget_icsstyle;
        int indOff = R.drawable.ind_off_ics;
        int indOn = R.drawable.ind_on_ics;
        // Style 2 picks its layout by API level; above GINGERBREAD_MR1 it uses the gb4ics layout.
        // Style 1 and unknown values keep the ICS layout.
        if (styleType == 1) {
            styleId = R.layout.widget_icsstyle;
            indOff = R.drawable.ind_off_ics;
            indOn = R.drawable.ind_on_ics;
        } else if (styleType == 2) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                styleId = R.layout.widget_gb4ics;
            } else {
                styleId = R.layout.widget_gb4gb;
            }
            indOff = R.drawable.ind_off_gb;
            indOn = R.drawable.ind_on_gb;
        }

        // Button Flashlight
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), styleId);
        Intent active = new Intent();
        active.setClass(context, TorchWidgetProvider.class);

        // The widget id and action are passed in the intent data instead of extras.
        active.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Intent equality compares data but not extras, and every request code is 0. Without
        // per-widget data, all widgets would share one PendingIntent.
        active.setData(Uri.parse("custom:" + appWidgetId + "/0"));
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
        remoteView.setOnClickPendingIntent(R.id.widget_button, actionPendingIntent);

        // Display Device State (On/Off Icon)
        if (settings.getInt("torch state", 0) == 1) {
            remoteView.setImageViewResource(R.id.img_torch, iconOn);
            remoteView.setImageViewResource(R.id.ind_torch, indOn);
        } else {
            remoteView.setImageViewResource(R.id.img_torch, iconOff);
            remoteView.setImageViewResource(R.id.ind_torch, indOff);
        }

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteView);
    }
	
}
