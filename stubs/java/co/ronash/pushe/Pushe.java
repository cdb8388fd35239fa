// Stand-in for the Pushe 1.x SDK entry point (co.ronash.pushe.Pushe): no network and no
// Play-services check; initialize only records that it was called.
package co.ronash.pushe;

import android.content.Context;

public class Pushe {
    private static volatile boolean initialized;

    public static void initialize(Context context, boolean showDialog) {
        initialized = true;
    }
}
