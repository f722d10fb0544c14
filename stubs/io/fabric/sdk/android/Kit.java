/*
 * Stand-in for the Fabric SDK's kit base class (io.fabric.sdk.android.Kit), which cannot be had
 * here. A kit is anything that can be handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
