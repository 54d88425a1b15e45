package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal type that mf builds.
 */
public interface md {
}
