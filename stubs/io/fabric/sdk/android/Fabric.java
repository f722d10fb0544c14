/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric), which cannot be had
 * here. It only keeps the kits it is started with, one per kit class, so they can be looked up.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final String TAG = "Fabric";

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<Class<? extends Kit>, Kit>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
        }
        Log.i(TAG, "Started for " + context.getPackageName() + " with " + sKits.keySet());
    }

    /**
     * Returns the kit of the given class started through with, or null before that.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(sKits.get(kitClass));
    }
}
