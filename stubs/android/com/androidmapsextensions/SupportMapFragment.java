// Stand-in for Android Maps Extensions' com.androidmapsextensions.SupportMapFragment (a support-library fragment).
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapView mapView;
    private GoogleMap extendedMap;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    /** The same map view, and so the same map with its markers, serves every view the fragment creates. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new MapView(inflater.getContext());
            mapView.onCreate(savedInstanceState);
            for (OnMapReadyCallback callback : pending) deliver(callback);
            pending.clear();
        }
        return mapView;
    }

    /** The callback runs on the main thread once the fragment's map exists. */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) pending.add(callback);
        else deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                if (extendedMap == null) extendedMap = new GoogleMap(googleMap);
                callback.onMapReady(extendedMap);
            }
        });
    }
}
