package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK entry point; there is no ad service here, so initializing does
 * nothing.
 */
public final class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
