/*
 * Builds the main screen, a ViewPager whose adapter holds up to four pages. The flashlight page is
 * added only when LedController.getInstance returns a controller, and the screen-light page is
 * always added after it. onCreate also runs a Play Services check that gates ad setup, an onCreate
 * counter that shows a rate dialog, and the first-run SetupDialogFragment. The page-change
 * listener tracks the current fragment so a ScreenLightFragment is told when it is paged away
 * from. onPause turns the LED off unless the controller reports it active.
 */
package org.norberix.flashlight_mini;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.cu;

import org.norberix.flashlight_mini.led.LedController;
import org.norberix.flashlight_mini.utility.OnAppDecline;
import org.norberix.flashlight_mini.utility.OnAppRate;

public class MainActivity extends AppCompatActivity {
	
    /**
     * Fragment of the last selected page.
     */
    Fragment currentFragment = null;
	
	private PagerTitleStrip titleStrip;
	
    private LedController flashlightController;
	
    /**
     * Adapter of the pages
     */
    PagesAdapter pagerAdapter;
	
    /**
     * ViewPager that hosts the pages.
     */
    ViewPager pager;
	
    /**
     * Whether the Google Play Services library is installed and working.
     * Mobile Ads are only initialized when it is.
     */
    public boolean playServicesAvailable;
	
	private com.google.firebase.a.a adController;
	
	/**
	 * Like setPagerBackground, this works only after onCreate has assigned the view fields; before
	 * that the field is null.
	 */
	public final void setTitleStripVisibility(int visibility) {
		titleStrip.setVisibility(visibility);
	}
   
    public final void setPagerBackground(int color) {
        pager.setBackgroundColor(color);
    }
	
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
		
        // Check for Google Play Services
        int resultCode = com.google.android.gms.common.b.a().a(this);
        // Any result other than SUCCESS leaves adController unset and skips MobileAds.initialize.
        playServicesAvailable = (resultCode == ConnectionResult.SUCCESS);
        if (playServicesAvailable) {
            adController = cu.a(this).g_2;
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        }
		
        // Setup our tab...
        // Create the adapter that will return a fragment for each of the sections.
        pagerAdapter = new PagesAdapter(this, getSupportFragmentManager());

        // TitleStrip provides a visual description of the current and adjacent pages in the ViewPager.
        titleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
		
        // The ViewPager that will host the section contents.
        pager = (ViewPager) findViewById(R.id.pager);
		
        // Attach the adapter to the pager
        pager.setAdapter(pagerAdapter);
		
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
            @Override
            public void onPageSelected(int position) {
                // Reads the instance that getItem last stored for this position, since the adapter
                // keeps no other map from position to fragment.
                Fragment newFragment = pagerAdapter.fragments[position];
                // Only a screen-light page is notified when it loses focus; currentFragment is
                // null until the first selection, so nothing is notified then.
                if (currentFragment instanceof ScreenLightFragment) {
                	((PageVisibilityListener)currentFragment).onPageHidden();
                }
                currentFragment = newFragment;
            }
        	
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        	
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
		
        // Page order depends on this check: with a controller the flashlight page is position 0
        // and the screen-light page is position 1, otherwise the screen-light page alone is
        // position 0.
        flashlightController = LedController.getInstance(this);
        if (flashlightController != null) {
        	pagerAdapter.addFragment(FlashlightFragment.class, getString(R.string.flashlight_fragment_label));
        }
		
        pagerAdapter.addFragment(ScreenLightFragment.class, getString(R.string.screenlight_fragment_label));
		
        // Review info
        SharedPreferences prefs = getSharedPreferences("org.norberix.flashlight_mini", MODE_PRIVATE);
        // When ask_to_rate is false the counter is neither read nor advanced.
        boolean prompt = prefs.getBoolean("ask_to_rate", true);
        if (prompt) {
            int numTimes = prefs.getInt("app_exec_count", 1);
			
            // ask to rate the app once the execution count exceeds 5; the counter then starts over
            if (numTimes > 5) {
                SharedPreferences ratePrefs = getSharedPreferences("org.norberix.flashlight_mini", MODE_PRIVATE);
                new AlertDialog.Builder(this).setMessage(getString(R.string.rate_message1))
                        .setNegativeButton(getString(R.string.rate_button_dont), new OnAppDecline(ratePrefs))
                        .setNeutralButton(getString(R.string.rate_button_later), null)
                        .setPositiveButton(getString(R.string.rate_button_rate), new OnAppRate(ratePrefs, this))
                        .show();
                numTimes = 0;
            }
            // Trace: a missing count reads as 1 and is stored as 2; the sixth onCreate reads 6,
            // shows the dialog and stores 1 after the reset, so the dialog recurs on every sixth
            // onCreate.
            prefs.edit().putInt("app_exec_count", ++numTimes).apply();
        }
		
        // Show setup dialog on first launch
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_time_open", true)) {
	        // SetupDialogFragment clears first_time_open only when its OK button is pressed, so
	        // closing the dialog any other way brings it back on the next onCreate.
	        SetupDialogFragment noticeFrag = new SetupDialogFragment();
	        noticeFrag.show(getSupportFragmentManager(), "NoticeDialogFragment");
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item lands here whatever its id, and opens the publisher search in the store.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://search?q=pub:Sample Studio"));
        // Tries the market: scheme first and falls back to the web URL; if neither resolves to an
        // activity, nothing is started and true is still returned.
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        }
        return true;
    }
	
    /**
     * Fixed-capacity adapter: the three parallel arrays are indexed by page position and sized by
     * maxFragments.
     */
    public final class PagesAdapter extends FragmentPagerAdapter {
        private final String[] pageTitles;
        private final PageInfo[] pageInfos;
        final Fragment[] fragments;
        private final int maxFragments;
        private final Context context;
        private int pageCount;

        public PagesAdapter(FragmentActivity launchingActivity, FragmentManager fm) {
            super(fm);
            maxFragments = 4;
            fragments = new Fragment[maxFragments];
            pageInfos = new PageInfo[maxFragments];
            pageTitles = new String[maxFragments];
            pageCount = 0;
            context = launchingActivity;
        }

        /**
         * Adds new page in the pager
         *
         * @param clss - class that represents fragment
         * @param title - page title
         */
        public final void addFragment(Class<?> clss, String title) {
            // Calls past the fourth page are dropped, yet notifyDataSetChanged still runs.
            if (pageCount < maxFragments) {
                pageInfos[pageCount] = new PageInfo("info", clss);
                pageTitles[pageCount] = title;
                pageCount++;
            }
            
            notifyDataSetChanged();
        }

        /**
         * Creates the fragment by class name with null arguments and records it in fragments so
         * onPageSelected can find it.
         */
        @Override
        public Fragment getItem(int position) {
            // Set fragment and return it to pager...
            fragments[position] = Fragment.instantiate(context, pageInfos[position].clss.getName(), pageInfos[position].args);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
		
        private final class PageInfo {
            private final String name;
            final Class<?> clss;
            final Bundle args;

            PageInfo(String _name, Class<?> _class) {
                name = _name;
                clss = _class;
                args = null;
            }
        }
    }
	
    @Override
    public void onPause() {
        super.onPause();
        // A null controller also kept the flashlight page out of the pager, so there is nothing to
        // switch off here.
        if (flashlightController != null) {
        	// Turn off flashlight only if torch is not active
        	if ( ! flashlightController.isActive()) {
        		flashlightController.turnOff();
        	}
        }
    }
    
}
