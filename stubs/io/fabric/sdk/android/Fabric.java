package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash-report set-up, which no registry serves: with() takes the kits and
 * sends nothing anywhere.
 */
public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
