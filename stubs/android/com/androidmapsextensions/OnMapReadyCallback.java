// Stand-in for Android Maps Extensions' com.androidmapsextensions.OnMapReadyCallback.
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
