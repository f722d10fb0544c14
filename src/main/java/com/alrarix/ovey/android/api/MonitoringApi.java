package com.alrarix.ovey.android.api;

/**
 * Retrofit interface of the survey server's monitoring endpoints. ApiService builds it; the app
 * calls none of them.
 */
public interface MonitoringApi {
}
