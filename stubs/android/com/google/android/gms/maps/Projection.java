// Stand-in for Google Maps' com.google.android.gms.maps.Projection: Web Mercator over the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike the library's Projection, this one offers no conversion between screen points and LatLng.
 */
public final class Projection {
    static final double MAX_LAT = 85.0511287798;
    private final CameraPosition camera;
    private final int widthPx, heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = scale(camera.zoom, density);
        double halfW = widthPx / 2.0 / scale, halfH = heightPx / 2.0 / scale;
        double cx = x(camera.target), cy = y(camera.target);
        double west = halfW >= 0.5 ? -180 : lng(cx - halfW);
        double east = halfW >= 0.5 ? 179.9999999 : lng(cx + halfW);
        LatLng southwest = new LatLng(lat(Math.min(1, cy + halfH)), west);
        LatLng northeast = new LatLng(lat(Math.max(0, cy - halfH)), east);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Pixels across the whole world at this zoom: 256 dp at zoom 0. */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** World x in [0, 1) from the west edge. */
    static double x(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** World y in [0, 1] from the north edge. */
    static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360.0 - 180.0;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(lat(Math.max(0, Math.min(1, y))), lng(x));
    }
}
