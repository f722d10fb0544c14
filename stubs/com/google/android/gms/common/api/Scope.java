/*
 * Stand-in for Google Play services' OAuth scope (com.google.android.gms.common.api.Scope),
 * which cannot be had here.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
