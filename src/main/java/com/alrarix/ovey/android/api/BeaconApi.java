/*
 * Declares one asynchronous GET of the beacon JSON file, delivered to a Retrofit callback.
 */
package com.alrarix.ovey.android.api;

import com.alrarix.ovey.android.data.BeaconMessage;

import retrofit.Callback;
import retrofit.http.GET;

public interface BeaconApi {
    @GET("/ovey/beacon_android.json")
    public void checkBeacon(Callback<BeaconMessage> cb);
}
