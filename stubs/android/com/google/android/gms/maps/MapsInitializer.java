// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer: the stand-in factories need no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the library's SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
