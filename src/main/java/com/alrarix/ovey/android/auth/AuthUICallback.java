/*
 * Receives the single final result of an AuthManager run.
 */
package com.alrarix.ovey.android.auth;

import com.alrarix.ovey.android.data.AuthInfo;

public interface AuthUICallback {
    void authResultReceived(AuthResultState state, AuthInfo info, Error error);
}
