// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: keeps camera, markers, lines and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int MARKER_CENTRE_MS = 300;

    private final ViewGroup view;
    private final ImageView myLocationButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    /** Made by MapView: the view gives the map its size; the controls go into it as the library numbers them. */
    GoogleMap(ViewGroup view) {
        this.view = view;
        FrameLayout controls = new FrameLayout(view.getContext());
        View first = new View(view.getContext());
        first.setId(1);
        controls.addView(first, new FrameLayout.LayoutParams(0, 0));
        myLocationButton = new ImageView(view.getContext());
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's return value is ignored, so the camera never moves to the user's
                // location, as the library does by default when the listener returns false.
                if (onMyLocationButtonClickListener != null)
                    onMyLocationButtonClickListener.onMyLocationButtonClick();
            }
        });
        controls.addView(myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateMyLocationButton();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = clamp(update.apply(camera, view.getWidth(), view.getHeight(), density()));
        notifyCameraChange();
    }

    /** The camera reaches the target when durationMs has passed; a later move cancels it. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition target = clamp(update.apply(camera, view.getWidth(), view.getHeight(), density()));
        animationCallback = callback;
        // The library moves the camera step by step over durationMs, but here the camera keeps its
        // old position for the whole delay and then jumps to the target.
        animation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = animationCallback;
                animation = null;
                animationCallback = null;
                camera = target;
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
                if (finished != null) finished.onFinish();
            }
        };
        handler.postDelayed(animation, durationMs);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only shows or hides the button, while the library also draws the user's location
        // and follows it.
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    /** For tests: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** For tests: the lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** For tests: a tap on a marker. Unless the listener consumes it, the camera centres on the marker. */
    public void clickMarker(Marker marker) {
        // Besides centring, the library's default opens the marker's info window, which does not
        // happen here.
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
            animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), MARKER_CENTRE_MS, null);
    }

    /** For tests: a tap on the map at a point with no marker. */
    public void click(LatLng point) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /** For tests: a long press on the map. */
    public void longClick(LatLng point) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.isMyLocationButtonEnabled() ? View.VISIBLE : View.GONE);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static CameraPosition clamp(CameraPosition p) {
        // These zoom limits are fixed here, while the library's depend on the map type and the
        // place shown.
        float zoom = Float.isNaN(p.zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
        LatLng target = new LatLng(Math.max(-Projection.MAX_LAT, Math.min(Projection.MAX_LAT, p.target.latitude)), p.target.longitude);
        return new CameraPosition(target, zoom);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        CancelableCallback cancelled = animationCallback;
        animation = null;
        animationCallback = null;
        if (cancelled != null) cancelled.onCancel();
    }

    private void notifyCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            }
        });
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
