package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal marker annotation.
 */
public @interface px {
}
