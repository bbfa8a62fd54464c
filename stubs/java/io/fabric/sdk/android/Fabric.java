/* Stand-in for Fabric (a crash-reporting service, not served here): with() keeps the kits it is given and reports
   nothing anywhere. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        // Stores kits but never starts them, unlike real Fabric.
        if (singleton == null) singleton = new Fabric(kits);
        return singleton;
    }
}
