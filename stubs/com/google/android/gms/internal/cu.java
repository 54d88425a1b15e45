package com.google.android.gms.internal;

import android.content.Context;

/**
 * Stand-in for the Play services internal that gives the analytics handle.
 */
public final class cu {
    /** The analytics handle. */
    public final com.google.firebase.a.a g_2 = new com.google.firebase.a.a();

    public static cu a(Context context) {
        return new cu();
    }
}
