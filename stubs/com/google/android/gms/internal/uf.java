package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal type that an md is built from.
 */
public class uf {
}
