// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move worked out against the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The position this update leads to from the current one, for a map of this size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
}
