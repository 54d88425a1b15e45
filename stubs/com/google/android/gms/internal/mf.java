package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal factory: builds an md from a uf.
 */
public interface mf {
    md a(uf u);
}
