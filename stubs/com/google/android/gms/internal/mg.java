package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal md built from a uf.
 */
public final class mg implements md {
    /** The uf this was built from. */
    public final uf a;

    public mg(uf u) {
        a = u;
    }
}
