/*
 * Shows the torch screen, with a toggle button, a ray image, a brightness button and an optional
 * ad, and keeps them in step with a torch whose state is stored as "torch state" in the private
 * "org.norberix.flashlight_mini" preferences. The fragment does not switch the LED on or off
 * itself. toggleTorch broadcasts a toggle request and flips the local torchOn flag.
 * torchStateReceiver re-reads the stored state whenever a state-change broadcast arrives. onResume
 * loads that state, registers both receivers and may switch the torch on, while onPause may switch
 * it off.
 */
package org.norberix.flashlight_mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.norberix.flashlight_mini.led.LedController;

/**
 * Listens to the default shared preferences so that a change to the auto-off setting takes effect
 * without rebuilding the view.
 */
public class FlashlightFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = FlashlightFragment.class.getSimpleName();
    private CompoundButton toggleButton;
    private ImageView rayImage;
    private Button brightnessButton;
    private Context context;
    private boolean torchOn;
    private boolean attached;

    private SharedPreferences prefs;
    /**
     * Stays null until onCreateView runs, and onPause commits it without a check, so onPause
     * depends on the view having been created.
     */
    private SharedPreferences.Editor prefsEditor = null;
    private TorchWidgetProvider torchWidget;
    private LedController ledController;
    private boolean brightMode;
    /**
     * Starts at the controller's max level and then cycles through 1 to 4 as the brightness button
     * is clicked.
     */
    private int brightnessLevel;
    private AdView adView;
    private boolean autoOnEnabled, autoOffEnabled;

    // For listening to broadcasts
    private final BroadcastReceiver brightnessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context environment, Intent intent) {
            if (intent.getAction().equals("org.norberix.BrightnessChange")) {
                // Redraws from the controller's max level and does not use the "brightness" extra
                // carried by the intent.
                updateRayImage();
            }
        }
    };
    private final BroadcastReceiver torchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context environment, Intent intent) {
            if (intent.getAction().equals("org.norberix.flashlight_mini.TORCH_STATE_CHANGED")) {
                // A missing value reads as 0, and only the value 1 counts as on.
                int state = context.getSharedPreferences("org.norberix.flashlight_mini",
                        Context.MODE_PRIVATE).getInt("torch state", 0);

                // Views change only when the stored state disagrees with torchOn, so repeated
                // broadcasts of the same state leave the UI alone.
                if (state == 1 && !torchOn) {
                    toggleButton.setChecked(true);
                    rayImage.setVisibility(View.VISIBLE);
                    torchOn = true;
                } else if (state != 1 && torchOn) {
                    toggleButton.setChecked(false);
                    rayImage.setVisibility(View.INVISIBLE);
                    torchOn = false;
                }
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.flashlight_fragment, container, false);

        // This view context is used later for broadcasts, for reading torch state and for
        // registering receivers.
        context = rootView.getContext();
        toggleButton = (CompoundButton) rootView.findViewById(R.id.buttonOn);
        brightnessButton = (Button) rootView.findViewById(R.id.brightnessButton);
        rayImage = (ImageView) rootView.findViewById(R.id.raysImageView);

        ImageView settings = (ImageView) rootView.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });

        torchWidget = TorchWidgetProvider.getInstance();

        ledController = LedController.getInstance(context);
        // If no controller is found, the brightness button keeps its inflated visibility and has
        // no click listener, so tapping it does nothing.
        if (ledController != null) {
            if (!ledController.supportsBrightness()) {
                brightnessButton.setVisibility(View.GONE);
                TextView brightnessLabel = (TextView) rootView.findViewById(R.id.brightnessLabel);
                brightnessLabel.setVisibility(View.GONE);
            } else {
                brightnessButton.setText("" + ledController.getMaxLevel());
                brightnessLevel = ledController.getMaxLevel();
                brightnessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The level wraps after 4: for example 3 becomes 4, and 4 becomes 5, which
                        // is reset to 1. A start value of 5 from getMaxLevel goes to 6 and then to
                        // 1.
                        brightnessLevel++;
                        if (brightnessLevel > 4) {
                            brightnessLevel = 1;
                        }
                        ledController.setLevel(brightnessLevel);
                        brightnessButton.setText("" + brightnessLevel);

                        // While the fragment is resumed, brightnessReceiver receives this
                        // broadcast and refreshes the ray image.
                        Intent brightIntent = new Intent("org.norberix.BrightnessChange");
                        brightIntent.putExtra("brightness", brightnessLevel);
                        context.sendBroadcast(brightIntent);
                    }
                });

                updateRayImage();
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTorch();
            }
        });

        // Preferences
        getActivity().getSharedPreferences("org.norberix.flashlight_mini",
                Context.MODE_PRIVATE);
        // This local shadows the field of the same name; both refer to the default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        autoOnEnabled = prefs.getBoolean(getString(R.string.key_auto_on), false);
        autoOffEnabled = prefs.getBoolean(getString(R.string.key_auto_off), false);
        // Only auto-off is re-read later, in onSharedPreferenceChanged, so autoOnEnabled keeps the
        // value read here until the view is recreated.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Requires the host to be MainActivity. When Play services are unavailable, adView stays
        // null, and the lifecycle methods check for that.
        if (((MainActivity) getActivity()).playServicesAvailable) {
            adView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

        return rootView;
    }

    /**
     * Sends the toggle request and inverts torchOn right away, without waiting for the torch to
     * report back. If the stored state later disagrees, torchStateReceiver brings the UI back in
     * line.
     */
    private void toggleTorch() {
        Intent lightIntent = new Intent("org.norberix.flashlight_mini.TOGGLE_FLASHLIGHT");
        lightIntent.putExtra("strobe", false);
        lightIntent.putExtra("bright", brightMode);
        context.sendBroadcast(lightIntent);

        torchOn = !torchOn;

        if (torchOn) {
            toggleButton.setChecked(true);
            rayImage.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setChecked(false);
            rayImage.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d(TAG, "onattached");

        attached = true;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public final void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Commit prefs
        prefsEditor.commit();
        // When the LED is not active, turnOff is called again anyway. When it is active and
        // auto-off is set, toggleTorch broadcasts a toggle and updates the UI, and then turnOff
        // switches the LED off directly.
        if (ledController != null) {
            if (!ledController.isActive()) {
                // Normally the torch should already be off
                ledController.turnOff();
            } else if (autoOffEnabled) {
                // Off
                toggleTorch();
                ledController.turnOff();
            }

            // Home-screen widgets are refreshed after any change made above.
            updateWidget();
        }
        // These must pair with the registrations in onResume(); unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        context.unregisterReceiver(torchStateReceiver);
        context.unregisterReceiver(brightnessReceiver);

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        updateWidget();
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        SharedPreferences torchPrefs = context.getSharedPreferences("org.norberix.flashlight_mini", Context.MODE_PRIVATE);
        // Reading the stored state here makes the UI match changes made while the fragment was
        // paused, for example from a widget.
        int state = torchPrefs.getInt("torch state", 0);
        if (state == 1) {
            toggleButton.setChecked(true);
            rayImage.setVisibility(View.VISIBLE);
            torchOn = true;
        } else {
            toggleButton.setChecked(false);
            rayImage.setVisibility(View.INVISIBLE);
            torchOn = false;
        }
        updateWidget();

        context.registerReceiver(torchStateReceiver, new IntentFilter("org.norberix.flashlight_mini.TORCH_STATE_CHANGED"));
        context.registerReceiver(brightnessReceiver, new IntentFilter("org.norberix.BrightnessChange"));
        // Auto-on fires only when the stored state is exactly 0. A stored 1 is already on, and any
        // other value is shown as off but is not toggled.
        if (autoOnEnabled && (state == 0)) {
            toggleTorch();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    private void updateWidget() {
        torchWidget.updateAllWidgets(context);
    }

    /**
     * Picks one of five ray drawables from the controller's max level; a level outside 1 to 5
     * leaves the current image unchanged.
     */
    private void updateRayImage() {
        if (!ledController.supportsBrightness()) {
            return;
        }
        switch (ledController.getMaxLevel()) {
            case 1:
                rayImage.setImageResource(R.drawable.ray1);
                break;
            case 2:
                rayImage.setImageResource(R.drawable.ray2);
                break;
            case 3:
                rayImage.setImageResource(R.drawable.ray3);
                break;
            case 4:
                rayImage.setImageResource(R.drawable.ray4);
                break;
            case 5:
                rayImage.setImageResource(R.drawable.ray5);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignored while attached is false; attached is set in onAttach and cleared in onDetach.
        if (!this.attached) {
            return;
        }
        // Only the auto-off key is handled; changes to other keys are ignored.
        if (key.equals(getString(R.string.key_auto_off))) {
            autoOffEnabled = sharedPreferences.getBoolean(key, false);
        }
    }
}
