// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions (callers set no option).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
