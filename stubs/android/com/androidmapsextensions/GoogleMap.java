// Stand-in for Android Maps Extensions' com.androidmapsextensions.GoogleMap: wraps the stand-in map library's GoogleMap.
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    private final com.google.android.gms.maps.GoogleMap real;
    private final Map<com.google.android.gms.maps.model.Marker, Marker> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();

    GoogleMap(com.google.android.gms.maps.GoogleMap real) {
        this.real = real;
    }

    public void moveCamera(CameraUpdate update) {
        real.moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        real.animateCamera(update, durationMs, callback);
    }

    public CameraPosition getCameraPosition() {
        return real.getCameraPosition();
    }

    public Projection getProjection() {
        return real.getProjection();
    }

    public UiSettings getUiSettings() {
        return real.getUiSettings();
    }

    public void setMyLocationEnabled(boolean enabled) {
        real.setMyLocationEnabled(enabled);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, real.addMarker(options.real), options.data);
        markers.put(marker.real, marker);
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers.values());
    }

    void removed(Marker marker) {
        markers.remove(marker.real);
    }

    /**
     * Unlike the library, whose addCircle adds the circle to the underlying map, this stub only
     * keeps the circle in its own list and passes nothing to the map it wraps.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        real.setOnMarkerClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                return listener.onMarkerClick(markers.get(marker));
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        real.setOnMapClickListener(listener);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        real.setOnMapLongClickListener(listener);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        real.setOnCameraChangeListener(listener);
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        real.setOnMyLocationButtonClickListener(listener);
    }

    /** For tests: a tap on a marker (see the map library stand-in's clickMarker). */
    public void clickMarker(Marker marker) {
        real.clickMarker(marker.real);
    }

    /** For tests: a tap on the map at a point with no marker. */
    public void click(LatLng point) {
        real.click(point);
    }

    /** For tests: a long press on the map. */
    public void longClick(LatLng point) {
        real.longClick(point);
    }

    public interface CancelableCallback extends com.google.android.gms.maps.GoogleMap.CancelableCallback {
    }

    public interface OnCameraChangeListener extends com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
    }

    public interface OnMapClickListener extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
    }

    public interface OnMapLongClickListener extends com.google.android.gms.maps.GoogleMap.OnMapLongClickListener {
    }

    public interface OnMyLocationButtonClickListener extends com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
