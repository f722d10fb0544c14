/*
 * Stand-in for Google Play services' auth failure (com.google.android.gms.auth.GoogleAuthException),
 * which cannot be had here.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
