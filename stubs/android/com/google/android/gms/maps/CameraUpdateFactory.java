// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only four of the library's camera updates exist here: zoomIn, zoomOut, newLatLng and
 * newCameraPosition are absent.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(current.target, zoom);
            }
        };
    }

    /** Moves the centre by the given pixels: positive x east, positive y south. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                double scale = Projection.scale(current.zoom, density);
                double x = Projection.x(current.target) + xPixel / scale;
                double y = Projection.y(current.target) + yPixel / scale;
                return new CameraPosition(Projection.latLng(x, y), current.zoom);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom that fits them into width x height less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                double west = Projection.x(bounds.southwest), east = Projection.x(bounds.northeast);
                if (east < west) east += 1;
                double north = Projection.y(bounds.northeast), south = Projection.y(bounds.southwest);
                double fit = Math.min((width - 2.0 * padding) / ((east - west) * 256 * density),
                        (height - 2.0 * padding) / ((south - north) * 256 * density));
                float zoom = (float) (Math.log(fit) / Math.log(2));
                return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
            }
        };
    }
}
