/*
 * Implements mf; a wraps each given uf in a new mg.
 */
package com.google.android.gms.internal;

@px
public final class ll implements mf {

    @Override
    public final md a(uf ufVar) {
        return new mg(ufVar);
    }
}
