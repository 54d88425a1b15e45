/*
 * Configures a newly placed home-screen widget. The user picks one of two icon sets and one of two
 * styles through pairs of checkable buttons that act as radio groups, and the previews update on
 * each pick. Save writes the choice under the widget id in WIDGET_PREFS, redraws the widget
 * through TorchWidgetProvider.updateWidget and returns RESULT_OK with the id. Leaving any other
 * way keeps the RESULT_CANCELED set at start.
 */
package org.norberix.flashlight_mini;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.norberix.flashlight_mini.utility.CheckableImageButton;

public class WidgetConfigureActivity extends Activity implements CheckableImageButton.OnCheckedChangeListener {

    private CheckableImageButton styleButton;
	private CheckableImageButton iconButton;
	
	private ImageView stylePreview;
	private ImageView iconOnPreview;
	private ImageView iconOffPreview;
	
    /**
     * Stays invalid unless the launching intent carries EXTRA_APPWIDGET_ID; if it stays invalid,
     * onCreate finishes at once.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		
        // Set the result to CANCELED.  this will cause the widget host to cancel out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
		
        setContentView(R.layout.widget_configure);

        CheckableImageButton iconButton1 = (CheckableImageButton) findViewById(R.id.iconButton1);
        CheckableImageButton iconButton2 = (CheckableImageButton) findViewById(R.id.iconButton2);

        iconButton1.setOnCheckedChangeListener(this);
        iconButton2.setOnCheckedChangeListener(this);

        CheckableImageButton styleButton1 = (CheckableImageButton) findViewById(R.id.styleButton1);
        CheckableImageButton styleButton2 = (CheckableImageButton) findViewById(R.id.styleButton2);

        styleButton1.setOnCheckedChangeListener(this);
        styleButton2.setOnCheckedChangeListener(this);

        stylePreview = (ImageView) findViewById(R.id.styleWidgetPreview);
        iconOnPreview = (ImageView) findViewById(R.id.iconOnWidgetPreview);
        iconOffPreview = (ImageView) findViewById(R.id.iconOffWidgetPreview);

        // Button 1 of each pair starts as the current selection, so Save without any pick stores
        // icon 2 and style 1.
        styleButton = styleButton1;
        iconButton = iconButton1;
		
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
		
        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Called when the user clicks Save.
     *
     * @param v
     */
    public void saveButtonOnClick(View v) {
        // Icon ids are stored swapped: iconButton1, previewed with the ic_appwidget_led_*_1
        // drawables, saves 2, and updateWidget maps 2 back to the _1 drawables; iconButton2 saves
        // 1, which maps to the _2 drawables.
        int icon = 1;
        int id = widgetId;

        Context mContext = getApplicationContext();

        switch(iconButton.getId()) {
            case R.id.iconButton1: icon = 2; break;
            case R.id.iconButton2: icon = 1; break;
        }

        // Style 1 selects the ICS layout in updateWidget; style 2 selects a GB layout chosen by
        // SDK level.
        int style = 1;
        switch(styleButton.getId()) {
            case R.id.styleButton1: style = 1; break;
            case R.id.styleButton2: style = 2; break;
        }

        SharedPreferences.Editor prefs = mContext.getSharedPreferences("org.norberix.flashlight_mini.WIDGET_PREFS", Context.MODE_PRIVATE).edit();
        prefs.putInt("widget_icon" + id, icon);
        prefs.putInt("widget_style" + id, style);
        // The values must be stored before updateWidget runs, since it reads them back from
        // WIDGET_PREFS.
        prefs.commit();

        TorchWidgetProvider.getInstance();
		TorchWidgetProvider.updateWidget(getApplicationContext(), widgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The widget host completes placement only on RESULT_OK carrying the same widget id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /* (non-Javadoc)
     * @see org.norberix.flashlight_mini.utility.CheckableImageButton.OnCheckedChangeListener#onCheckedChanged(org.norberix.flashlight_mini.utility.CheckableImageButton, boolean)
     */
    @Override
    public final void onCheckedChanged(CheckableImageButton button, boolean isChecked) {
        // Each pair behaves as a radio group: a newly checked button unchecks the previous one and
        // takes its place. The isChecked and identity tests ignore unchecks, including any
        // callback from the setChecked(false) call, and re-checks of the current button.
        switch (button.getId()) {
			case R.id.styleButton1:
				if (isChecked && styleButton != button) {
					styleButton.setChecked(false);
					styleButton = button;
					stylePreview.setBackgroundResource(R.drawable.style_ics);
				}
				break;
			case R.id.styleButton2:
				if (isChecked && styleButton != button) {
					styleButton.setChecked(false);
					styleButton = button;
					stylePreview.setBackgroundResource(R.drawable.style_gb);
				}
				break;
			case R.id.iconButton1:
				if (isChecked && iconButton != button) {
					iconButton.setChecked(false);
					iconButton = button;
					iconOffPreview.setBackgroundResource(R.drawable.ic_appwidget_led_off_1);
					iconOnPreview.setBackgroundResource(R.drawable.ic_appwidget_led_on_1);
				}
				break;
			case R.id.iconButton2:
				if (isChecked && iconButton != button) {
					iconButton.setChecked(false);
					iconButton = button;
					iconOffPreview.setBackgroundResource(R.drawable.ic_appwidget_led_off_2);
					iconOnPreview.setBackgroundResource(R.drawable.ic_appwidget_led_on_2);
				}
				break;
		}
		
    }
	
}
