// Stand-in for Android Maps Extensions' com.androidmapsextensions.Circle: a circle kept on a stand-in map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class Circle {
    private LatLng center;
    private final double radius;

    Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }
}
