/*
 * Stand-in for Google Play services' API token (com.google.android.gms.common.api.Api), which
 * cannot be had here. It only names an API that can be added to a GoogleApiClient.Builder.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
