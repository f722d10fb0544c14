/*
 * Stand-in for Google Play services' call status (com.google.android.gms.common.api.Status),
 * which cannot be had here. The app only names the type.
 */
package com.google.android.gms.common.api;

public final class Status {
}
