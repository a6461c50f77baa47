// Stand-in for the Fabric SDK (crash reporting service), which cannot be had here: with() takes
// the kits and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return instance;
    }
}
