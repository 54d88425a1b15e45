package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Play services' availability check: available only when the Play services package
 * is installed on the device.
 */
public class b {
    private static final b INSTANCE = new b();

    /** The instance. */
    public static b a() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS when the Play services package is installed, else SERVICE_MISSING. */
    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
