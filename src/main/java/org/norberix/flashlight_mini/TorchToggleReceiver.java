/*
 * Turns the torch on or off from a broadcast. It reads "torch state" from the app's private
 * preferences and asks for TorchService to be stopped or started to match.
 */
package org.norberix.flashlight_mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives TOGGLE_FLASHLIGHT: stops TorchService when "torch state" is 1, otherwise starts it.
 */
public class TorchToggleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, TorchService.class);
        // Only the value 1 leads to a stop request. Any other value, including the default 0 when
        // the key is missing, leads to a start request.
        if (context.getSharedPreferences("org.norberix.flashlight_mini", Context.MODE_PRIVATE).getInt("torch state", 0) == 1) {
            context.stopService(service);
        } else {
            context.startService(service);
        }
    }
}
