/*
 * Drives MainActivity under Robolectric to check its pages, the screen light, the first-launch
 * setup dialog, the rate prompt, the more-apps menu item and the ad view on a simulated device.
 * Each test starts from a fresh LedController. Tests that need a flash add camera "0" before
 * launching, because the pages shown depend on it. Helpers launch the activity, read the pager's
 * title strip, fake a swipe and read the window brightness. After clicks that post work,
 * TestDevice.idle runs the main looper so that saved preferences and requested services can be
 * checked.
 */
package org.norberix.flashlight_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used for the default and private preferences and for the package manager shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this reset, the controller picked in an earlier test, with or without a flash,
        // would carry into this one.
        TestDevice.newProcess();
    }

    private static MainActivity launch() {
        // setup runs the lifecycle through resume and makes the window visible, so views are laid
        // out and any dialog shown at launch can be read.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Title 0 previous, 1 current, 2 next page. */
    private static String title(MainActivity activity, int index) {
        // The cast assumes that every child at index 0 to 2 is a TextView. An empty text means
        // there is no page on that side.
        ViewGroup strip = activity.findViewById(R.id.pager_title_strip);
        return ((TextView) strip.getChildAt(index)).getText().toString();
    }

    /**
     * Fakes a one-finger drag at y=200 from fromX to toX over 20 ms, with one move at the
     * midpoint. In these tests 300 to 20 goes to the next page and 20 to 300 goes back.
     */
    private static void swipe(View pager, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 200, 0));
        // The pager settles as the screen is drawn: a second later, one frame draws the page there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing needs a bitmap as large as the root view, and the pixels are thrown away
        // afterwards.
        View screen = pager.getRootView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs what the frame posted, so titles and window state are settled before the test reads
        // them.
        TestDevice.idle();
    }

    private static float brightness(MainActivity activity) {
        // -1 is the window's value for following the system brightness, and 1 is full brightness,
        // as the tests below expect.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void opensWithTorchPageFirstOnDeviceWithFlash() {
        // With a flash present, the torch page comes first and screen light is the next page.
        TestDevice.addFlashCamera();
        MainActivity activity = launch();
        assertEquals("Flashlight", title(activity, 1));
        assertEquals("Screen light", title(activity, 2));
        assertNotNull(activity.findViewById(R.id.buttonOn));
    }

    @Test
    public void opensWithOnlyScreenLightWithoutFlashOnEveryLaunch() {
        // Two fresh launches, each after a reset, check that a device without a flash shows only
        // the screen light page every time. The empty next title means there is no second page.
        for (int launch = 0; launch < 2; launch++) {
            TestDevice.newProcess();
            MainActivity activity = launch();
            assertEquals("Screen light", title(activity, 1));
            assertEquals("", title(activity, 2));
            assertNotNull(activity.findViewById(R.id.screenButtonOn));
        }
    }

    @Test
    public void swipeMovesBetweenPagesAndLeavingScreenLightTurnsItOff() {
        TestDevice.addFlashCamera();
        MainActivity activity = launch();
        View pager = activity.findViewById(R.id.pager);
        // Dragging left from 300 to 20 moves to screen light, so "Flashlight" becomes the previous
        // title.
        swipe(pager, 300, 20);
        assertEquals("Screen light", title(activity, 1));
        assertEquals("Flashlight", title(activity, 0));
        activity.findViewById(R.id.screenButtonOn).performClick();
        assertEquals(1f, brightness(activity), 0);

        // Swiping back must undo the screen light completely: default brightness, title strip
        // shown again and wake lock released.
        swipe(pager, 20, 300);
        assertEquals("Flashlight", title(activity, 1));
        assertNotNull(activity.findViewById(R.id.buttonOn));
        assertEquals(-1f, brightness(activity), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_title_strip).getVisibility());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void screenLightToggleLightsTheWindowAndRestoresIt() {
        // With no flash camera, the screen light page with its own toggle is the first page.
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.screenButtonOn);
        View pager = activity.findViewById(R.id.pager);
        View strip = activity.findViewById(R.id.pager_title_strip);

        button.performClick();
        assertEquals(1f, brightness(activity), 0);
        assertEquals(Color.WHITE, ((ColorDrawable) pager.getBackground()).getColor());
        assertEquals(View.INVISIBLE, strip.getVisibility());
        // The most recent wake lock must be held while the screen is lit, so the screen stays on.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The second click reverses all four changes from the first click.
        button.performClick();
        assertEquals(-1f, brightness(activity), 0);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) pager.getBackground()).getColor());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void setupDialogSavesBothBoxesTurnsTorchOnAndDoesNotShowAgain() {
        TestDevice.addFlashCamera();
        // With a flash and no first_time_open saved yet, the launch shows the setup dialog.
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CheckBox autoOn = dialog.findViewById(R.id.automatic_on);
        CheckBox autoOff = dialog.findViewById(R.id.automatic_off);
        // The defaults are auto on checked and auto off unchecked, so ticking auto off makes both
        // true.
        assertTrue(autoOn.isChecked());
        assertFalse(autoOff.isChecked());

        autoOff.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK posts its work, so the looper must run before the preferences and the start request
        // are checked.
        TestDevice.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("auto_on", false));
        assertTrue(prefs.getBoolean("auto_off", false));
        assertFalse(prefs.getBoolean("first_time_open", true));
        // Robolectric only records the start request, so the service is run by hand before the
        // torch state can read 1.
        TestDevice.runStartedService();
        assertEquals(1, TestDevice.torchState());

        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // first_time_open is now false, so the second launch shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sixthLaunchAsksToRateAndEachButtonActs() {
        // Skipping setup leaves the rate prompt as the only dialog that can appear.
        TestDevice.setupDone();
        SharedPreferences prefs = app.getSharedPreferences("org.norberix.flashlight_mini", 0);
        for (int launch = 1; launch <= 6; launch++) {
            int shown = ShadowDialog.getShownDialogs().size();
            launch();
            // The count of shown dialogs grows only on launch 6, for example from 0 to 1. Launches
            // 1 to 5 leave it unchanged.
            assertEquals(launch == 6 ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestDevice.idle();
        // Neutral leaves the prompt enabled and sets the launch count back to 1 rather than
        // removing it.
        assertTrue(prefs.getBoolean("ask_to_rate", true));
        assertEquals(1, prefs.getInt("app_exec_count", 0));

        // A stored count of 6 brings the prompt back on the next launch, as the loop did on its
        // sixth launch. commit writes synchronously before launching.
        prefs.edit().putInt("app_exec_count", 6).commit();
        launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        // Negative turns the prompt off for good.
        assertFalse(prefs.getBoolean("ask_to_rate", true));

        prefs.edit().putBoolean("ask_to_rate", true).putInt("app_exec_count", 6).commit();
        MainActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // Positive also turns the prompt off, then opens the store page for the app's package.
        assertFalse(prefs.getBoolean("ask_to_rate", true));
        assertEquals("market://details?id=org.norberix.flashlight_mini",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: the link opens nothing and the prompt still stays off.
        prefs.edit().putBoolean("ask_to_rate", true).putInt("app_exec_count", 6).commit();
        launch();
        // From here on, startActivity throws ActivityNotFoundException for intents that nothing
        // resolves, so the click must survive having no store app.
        shadowOf(app).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertFalse(prefs.getBoolean("ask_to_rate", true));
    }

    /**
     * Registers a fake activity for ACTION_VIEW of exactly this URI, so an intent with that data
     * resolves.
     */
    private void installViewer(String uri) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
    }

    @Test
    public void menuItemOpensWebPageWithoutStoreAndStoreSearchWithIt() {
        TestDevice.setupDone();
        MainActivity activity = launch();
        String web = "https://play.google.com/store/apps/developer?id=Sample+Studio";
        String store = "market://search?q=pub:Sample Studio";
        installViewer(web);
        shadowOf(activity).clickMenuItem(R.id.more_apps);
        // With only a web viewer installed, the menu item falls back to the web page.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        installViewer(store);
        shadowOf(activity).clickMenuItem(R.id.more_apps);
        // Once the market: search URI resolves too, the same menu item opens it instead.
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsLoadOnlyWithPlayServicesAndFollowTheTorchPage() {
        TestDevice.addFlashCamera();
        TestDevice.setupDone();
        // Without the Play Services package installed, the ad view is hidden.
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package with this name is enough for the next launch to show the ad view.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View adView = controller.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // adView was taken before teardown, so its visibility after destroy shows that the
        // activity hides the ad as it goes away.
        controller.pause().stop().destroy();
        assertEquals(View.GONE, adView.getVisibility());
    }
}
