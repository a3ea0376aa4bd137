// Stand-in for Android Maps Extensions' com.androidmapsextensions.Marker: a map library marker carrying data.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    final com.google.android.gms.maps.model.Marker real;
    private final GoogleMap map;
    private final Object data;

    Marker(GoogleMap map, com.google.android.gms.maps.model.Marker real, Object data) {
        this.map = map;
        this.real = real;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public LatLng getPosition() {
        return real.getPosition();
    }

    public void setIcon(BitmapDescriptor icon) {
        real.setIcon(icon);
    }

    /** For tests: the image the marker shows. */
    public BitmapDescriptor getIcon() {
        return real.getIcon();
    }

    public void remove() {
        map.removed(this);
        real.remove();
    }
}
