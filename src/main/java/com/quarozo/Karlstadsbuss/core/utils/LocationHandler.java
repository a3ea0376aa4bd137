/*
 * Provides the device position as a LatLng from one shared instance that listens for location
 * updates and also reads the providers' last known fixes. Creating the instance starts updates
 * when both fine and coarse location permissions are granted. onStop removes the listener and
 * onStart registers the same listener again.
 */
package com.quarozo.Karlstadsbuss.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utility class to enable location features.
 */
public class LocationHandler {

	public static final int ON_REQUEST_PERMISSIONS_REQUEST_CODE = 1;

	private static LocationHandler instance;

	private Context context;
	private LocationManager locationManager;
	private Location lastLocation;
	private boolean locationUpdatesActive;

	/**
	 * Only the context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static LocationHandler getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHandler(context);
		}
		return instance;
	}

	private LocationHandler(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Field initializers run before this body, so locationListener is already set when onStart
		// registers it.
		onStart();
	}

	public boolean hasGrantedPermissions() {
		return ((ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat
				.checkSelfPermission(context,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
	}

	@SuppressWarnings("MissingPermission")
	public LatLng getLatLng() {
		// Without both permissions this returns null.
		if (hasGrantedPermissions()) {
			Location networkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (networkLocation == null) {
				networkLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			// The network fix, or the GPS fix when there is no network fix, only decides whether a
			// position is returned at all. If the listener has stored a location, that location
			// wins. So with a stored location but no last known fix from either provider, the
			// result is null.
			if (lastLocation != null && networkLocation != null) {
				return new LatLng(lastLocation.getLatitude(),
						lastLocation.getLongitude());
			} else if (networkLocation != null) {
				return new LatLng(networkLocation.getLatitude(),
						networkLocation.getLongitude());
			}
		}

		return null;
	}

	/**
	 * Returns {@link Criteria} for fine accuracy with high vertical accuracy.
	 */
	private static Criteria createCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
		return criteria;
	}

	@SuppressWarnings("MissingPermission")
	public void onStart() {
		if (hasGrantedPermissions()) {
			String bestProvider = locationManager.getBestProvider(
					createCriteria(), false /* enabledOnly */);
			// With enabledOnly false the chosen provider may be disabled. Updates are requested at
			// most every 300000 ms (five minutes) and only after moving at least 1000 metres.
			if (bestProvider != null) {
				// Register the listener with the Location Manager to receive
				// location updates.
				locationManager.requestLocationUpdates(bestProvider, 300000,
						1_000, locationListener);
			}
			locationUpdatesActive = true;
		}
	}

	@SuppressWarnings("MissingPermission")
	public void onStop() {
		if (hasGrantedPermissions()) {
			locationManager.removeUpdates(locationListener);
			locationUpdatesActive = false;
		}
	}

	/**
	 * Listener for Location Manager.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Null locations are ignored so the earlier stored fix is kept.
			if (location != null) {
				lastLocation = location;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
