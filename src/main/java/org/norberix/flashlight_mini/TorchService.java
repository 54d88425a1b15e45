package org.norberix.flashlight_mini;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.norberix.flashlight_mini.led.LedController;

/**
 * Background torch service implementation.
 */
public class TorchService extends Service {

	private static final String TAG = TorchService.class.getSimpleName();

	private NotificationManager notificationManager;
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;
	private Context context;

	private BrightnessReceiver brightnessReceiver;

	private LedController flashlightController;

	private SharedPreferences preferences;

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		context = getApplicationContext();
		flashlightController = LedController.getInstance(context);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With no controller, nothing is registered, shown or stored, but START_STICKY is still
		// returned.
		if (flashlightController != null) {
			// if the intent is 'null' assume something bad happened and shut down the service
			if (intent == null){
				stopSelf();
			}

			// register receiver for brightness changes, once for the service's life
			if (brightnessReceiver == null) {
				brightnessReceiver = new BrightnessReceiver();
				registerReceiver(brightnessReceiver, new IntentFilter("org.norberix.BrightnessChange"));
			}

			flashlightController.acquireScreenLock();

			// define notification properties
			notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_flashlight); // set notification icon
			notificationBuilder.setTicker(getString(R.string.not_torch_title)); // show notification text on status bar on notification creation or update
			notificationBuilder.setContentTitle(getString(R.string.not_torch_title)); // set notification title
			notificationBuilder.setContentText(getString(R.string.not_torch_summary)); // set notification message
			Intent notificationIntent = new Intent("org.norberix.flashlight_mini.TOGGLE_FLASHLIGHT"); // broadcast message on click intent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0); // intent wrapper
			notificationBuilder.setContentIntent(pendingIntent); // set notification message onclick event
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true); // set the notification as ongoing
			notification = notificationBuilder.build(); // build notification

			// notify and startForeground use the same id, so they share one notification entry.
			notificationManager.notify(getString(R.string.app_name).hashCode(), notification); // notify
			startForeground(getString(R.string.app_name).hashCode(), notification);

			preferences = getSharedPreferences("org.norberix.flashlight_mini", MODE_PRIVATE);
			// TorchWidgetProvider.updateWidget reads this value; 1 shows the on icons. The
			// broadcast below makes the widgets redraw.
			preferences.edit().putInt("torch state", 1).apply(); // save preference status
			sendBroadcast(new Intent("org.norberix.flashlight_mini.TORCH_STATE_CHANGED"));
		}
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above handles.
        return START_STICKY;
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (flashlightController != null) {
			// cancel notification
			notificationManager.cancelAll();
			stopForeground(true);

			// unregister brightness receiver
			unregisterReceiver(brightnessReceiver);

			// release held locks
			flashlightController.releaseLocks();

			// turn off flashlight
			flashlightController.turnOff();

			// refresh preferences
			preferences.edit().putInt("torch state", 0).apply();
			sendBroadcast(new Intent("org.norberix.flashlight_mini.TORCH_STATE_CHANGED"));
		}
	}

	public final class BrightnessReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives level 0.
			flashlightController.setLevel(intent.getIntExtra("brightness", 0));
		}
	}

}
