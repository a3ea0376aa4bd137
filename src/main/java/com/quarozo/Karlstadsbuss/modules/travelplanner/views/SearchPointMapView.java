/*
 * Combines a map with a sliding bottom panel that shows a chosen point's title, icon, lines grid
 * and a choose button. Methods that touch the map need the `map` field, which `setLocationBtn` and
 * `reInitMap` fill asynchronously from the fragment. `setupMapMarkers` only draws once that field
 * is set. Markers are built in up to two background passes, points inside the visible region first
 * and then the rest, and added on the main thread, after which the previous batch is removed.
 * Clicks, marker taps and camera changes go to a `ViewListener`, together with the
 * `zoomedIn`/`zoomedOut` flags set by `handleMapZoomedIn`/`handleMapZoomedOut`.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.KBLocationUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;
import com.quarozo.Karlstadsbuss.core.views.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click, camera, map-click, long-click and marker-click listener, and
 * forwards every one of those events to `mViewListener`.
 */
public class SearchPointMapView extends KBRelativeLayout implements View.OnClickListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener{
    /**
     * Fixed zoom used by `moveCamera`, so the initial center in `reInitMap` and the jump in
     * `drawMarkerWithCircle` both land at this zoom.
     */
    public static final float ZOOM_LEVEL = 15.5f;
    public static final float ZOOM_LEVEL_ALLOWED = 13.5f;
    /**
     * Camera target when the map is first obtained in `reInitMap`, and the center of the radius
     * test in `drawMarkerWithCircle`.
     */
    public static final LatLng CENTER_OF_KARLSTAD = new LatLng(59.37806640606688, 13.498501254421289);

    private SlidingUpPanelLayout slidingPanel;
    private TextView descriptionTitle;
    private GridLayout linesContainer;


    private Button chooseButton;
    /**
     * When true, `onClick` ignores the choose button and `CustomViewGroup` intercepts every touch.
     */
    private boolean touchesBlocked;
    private GoogleMap map;
    private ArrayList<Point> points;
    /**
     * Set in pairs by the zoom handlers, so at most one is true; both stay false until one handler
     * has run.
     */
    private boolean zoomedIn;
    private boolean zoomedOut;

    /**
     * The batch from the previous load. At the end of each load its markers are removed, then it
     * is replaced by the map's current markers. An empty list at that point triggers
     * `sendServerRequest`.
     */
    private List<Marker> currentMarkers = new ArrayList<>();
    /**
     * Filled on a background thread by the first pass and read by the second pass; a new list is
     * created on every call to `setupMapMarkers`.
     */
    private ArrayList<Point> pointsOutsideView;
    /**
     * Invisible circle whose center and radius serve only for the distance test in
     * `drawMarkerWithCircle`.
     */
    private Circle radiusCircle;
    protected ViewListener mViewListener;



    public SearchPointMapView(Context context) {
        super(context);
    }

    public SearchPointMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPointMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The title and the button are looked up inside the panel. The panel is overlayed with
        // sliding disabled, so it changes only through `showPanel`/`hidePanel`.
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        descriptionTitle = (TextView) (slidingPanel.findViewById(R.id.title));
        linesContainer = (GridLayout) findViewById(R.id.container_passing_lines);
        chooseButton = (Button) (slidingPanel.findViewById(R.id.map_choose_btn));
        chooseButton.setOnClickListener(this);
        slidingPanel.setOverlayed(true);
        slidingPanel.setSlidingEnabled(false);
    }

    @Override
    public void onClick(View view) {
        // Only `chooseButton` registers this listener in this class, so other views never reach
        // here.
        if(!touchesBlocked) {
            if (view == chooseButton) {
                mViewListener.onChooseBtnClicked();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Zoomed out, a tap on a bus-stop marker returns true, which consumes it before the
        // listener sees it. Marker data must be a `Point`, or the cast throws. Every other tap
        // lets the listener's return value decide whether the map's default tap behavior runs.
        if (zoomedOut && ((Point) (marker.getData())).getType() == Point.BUSSTOP) {
            return true;
        }
        return mViewListener.onMarkerClick(marker);
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Moves instantly, without animation, on the map passed in rather than on the field.
     */
    public void moveCamera(GoogleMap map, LatLng location) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, (ZOOM_LEVEL)));
    }

    public void setupMapMarkers(SupportMapFragment mapFragment, ArrayList<Point> points) {
        // The list is copied so later changes to the caller's list do not affect a load in
        // progress. A null argument keeps the previous points, so calling again with null redraws
        // them. Without a map, the points are only stored.
        if(points != null) {
            this.points = new ArrayList<>(points.size());
            this.points.addAll(points);
        }

        if(map != null && this.points != null) {
            // Requests the map again and reinstalls the location button handler on every load.
            setLocationBtn(mapFragment);

            // The visible region is captured here on the main thread. The background pass only
            // reads this snapshot, so moving the camera during a load does not change the split.
            final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            pointsOutsideView = new ArrayList<>();
            // Final copies for the anonymous tasks. A later call replaces `this.points` and
            // `pointsOutsideView` with new lists, leaving this task's references untouched.
            final ArrayList<Point> allPoints = this.points;
            final ArrayList<Point> outside = pointsOutsideView;
            // The raw task ignores its parameters: the background step builds marker options and
            // the main-thread step adds them, because map calls must run on the main thread.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return collectMarkers((ArrayList[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    addMarkers((ArrayList<MarkerOptions>) o);
                }

                // Each point inside `bounds` becomes options carrying its position, the `Point`
                // itself as data, and its neutral icon; the other points go to `outside`. Example:
                // with 5 points and 3 visible, 3 options are returned and 2 points are queued.
                @SuppressWarnings("ConstantConditions")
                protected ArrayList<MarkerOptions> collectMarkers(ArrayList<MarkerOptions>... params) {
                    MarkerOptions stopMarkerOptions;
                    ArrayList<MarkerOptions> collected = new ArrayList<>();

                    for (int i = 0; i < allPoints.size(); i++) {
                        double lat = allPoints.get(i).getLatitude();
                        double lng = allPoints.get(i).getLongitude();
                        final LatLng stopLatLng = new LatLng(lat, lng);

                        if (bounds.contains(stopLatLng)) {
                            stopMarkerOptions = new MarkerOptions();
                            stopMarkerOptions.position(stopLatLng);
                            stopMarkerOptions.data(allPoints.get(i));
                            stopMarkerOptions.icon(BitmapDescriptorFactory.
                                    fromResource(allPoints.get(i).getNeutralIconRes()));
                            collected.add(stopMarkerOptions);
                        } else {
                            outside.add(allPoints.get(i));
                        }
                    }
                    return collected;
                }

                protected void addMarkers(ArrayList<MarkerOptions> collected) {
                    super.onPostExecute(collected);
                    // Set on every load because this map instance may have just been handed over
                    // by `setLocationBtn`.
                    map.setOnMarkerClickListener(SearchPointMapView.this);
                    UiSettings uiSettings = map.getUiSettings();

                    uiSettings.setZoomControlsEnabled(false);

                    // The my-location layer and its button are enabled only when both fine and
                    // coarse location are granted; enabling the layer without permission throws a
                    // `SecurityException`.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                        uiSettings.setMyLocationButtonEnabled(true);
                    }

                    // Visible markers are added first, so the user sees them before the off-screen
                    // ones are built.
                    for (MarkerOptions options : collected) {
                        addMarker(options);
                    }
                    // The second pass runs only when some point lies outside the visible region.
                    // Removing the previous batch and refreshing currentMarkers happens after
                    // this pass, or right away when there is no second pass.
                    if (outside.size() != 0) {

                        // Builds options for every queued point without a bounds test, since all
                        // of them already failed it.
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return collectRemainingMarkers((ArrayList[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                addRemainingMarkers((ArrayList<MarkerOptions>) o);
                            }

                            protected ArrayList<MarkerOptions> collectRemainingMarkers(ArrayList<MarkerOptions>... params) {
                                MarkerOptions stopMarkerOptions;
                                ArrayList<MarkerOptions> collected = new ArrayList<>();

                                for (int i = 0; i < outside.size(); i++) {
                                    double lat = outside.get(i).getLatitude();
                                    double lng = outside.get(i).getLongitude();
                                    final LatLng stopLatLng = new LatLng(lat, lng);

                                    stopMarkerOptions = new MarkerOptions();
                                    stopMarkerOptions.position(stopLatLng);
                                    stopMarkerOptions.data(outside.get(i));
                                    stopMarkerOptions.icon(BitmapDescriptorFactory.
                                            fromResource(outside.get(i).getNeutralIconRes()));
                                    collected.add(stopMarkerOptions);
                                }
                                return collected;
                            }

                            protected void addRemainingMarkers(ArrayList<MarkerOptions> collected) {
                                super.onPostExecute(collected);

                                for (MarkerOptions options : collected) {
                                    addMarker(options);
                                }

                                // `currentMarkers` still holds the previous batch here, so the
                                // server request fires only when that batch was empty.
                                if (currentMarkers.size() == 0) {
                                    mViewListener.sendServerRequest();
                                }

                                // Old markers are removed only after the new ones are added, so
                                // the map never shows an empty gap. Every marker now on the map,
                                // the new batch included, becomes the batch the next load removes.
                                for (Marker marker : currentMarkers) {
                                    marker.remove();
                                }

                                currentMarkers = map.getMarkers();
                            }
                        }.execute(new ArrayList[0]);
                    } else {
                        // Same ending as the second pass, for when every point was visible.
                        if (currentMarkers.size() == 0) {
                            mViewListener.sendServerRequest();
                        }
                        for (Marker marker : currentMarkers) {
                            marker.remove();
                        }
                        currentMarkers = map.getMarkers();
                    }
                }
            }.execute(new ArrayList[0]);
        }
    }

    /**
     * The single place where options become markers, on the `map` field; a subclass can override
     * it to change what is added.
     */
    protected void addMarker(MarkerOptions options) {
        map.addMarker(options);
    }

    /**
     * Does nothing without the fragment view. The icon of the built-in location button is swapped
     * to the normal or gray drawable depending on network location. Any failure in the view lookup
     * or cast is caught and printed, so the map request below still runs.
     */
    public void setLocationBtn(SupportMapFragment mapFragment) {
        if (mapFragment != null && mapFragment.getView() != null) {
            try {
                // Get the button view
                View locationButton = ((View) mapFragment.getView().findViewById(1).getParent()).findViewById(2);

                //If network location is turned off, set the gray icon to tell the user
                if (KBLocationUtils.isNetworkLocationEnabled(getContext())) {
                    ((ImageView) locationButton).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_me_large));
                } else {
                    ((ImageView) locationButton).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_me_large_gray));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback overwrites `map`. With network location off, a location tap shows an
            // error through the context, which must be a `KBCoreActivity` or the cast throws.
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (map != null) {
                        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                            @Override
                            public boolean onMyLocationButtonClick() {
                                if (KBLocationUtils.isNetworkLocationEnabled(getContext())) {
                                    return false; //false keeps the default behavior of showing the actual position on the map
                                } else {
                                    KBLocationUtils.createLocationServiceError((KBCoreActivity) getContext());
                                    return true; //true consumes the event
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Acts only while hidden, so repeated calls do not relayout; the fragment argument is not
     * read.
     */
    public void showSlidingPanel(SupportMapFragment mapFragment) {
        if(slidingPanel.isPanelHidden()) {
                slidingPanel.showPanel();
                refreshPanel();
        }
    }


    public void hideSlidingPanel() {
        if(!slidingPanel.isPanelHidden()) {
            slidingPanel.hidePanel();
            refreshPanel();

        }
    }

    /**
     * Raises the panel above its map sibling and requests layout so the show or hide takes effect
     * on screen.
     */
    private void refreshPanel() {
        slidingPanel.bringToFront();
        requestLayout();
    }

    public void setDescriptionTitle(String title) {
        descriptionTitle.setText(title);
    }

    /**
     * The icon is a resource id placed before the text; the zeros leave the other three sides
     * without a drawable.
     */
    public void setDescriptionIcon(int iconSrc) {
        descriptionTitle.setCompoundDrawablesWithIntrinsicBounds(iconSrc, 0, 0, 0);
    }

    public String getDescriptionTitleText() {
        return descriptionTitle.getText().toString();
    }

    public void removeAllLineIcons() {
        linesContainer.removeAllViews();
    }

    public GridLayout getLinesPassing() {
        return linesContainer;
    }


    /**
     * A non-static inner class, so it reads the outer `touchesBlocked`. It lays out no children
     * and intercepts every touch while that flag is true.
     */
    public class CustomViewGroup extends ViewGroup {

        public CustomViewGroup(Context context) {
            super(context);
        }

        public CustomViewGroup(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomViewGroup(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return touchesBlocked;
        }
    }

    /**
     * Only fetches when no map is held yet, and centers the first map on `CENTER_OF_KARLSTAD` at
     * `ZOOM_LEVEL`.
     */
    public void reInitMap(SupportMapFragment mapFragment) {
        if(map == null) {
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (map != null) {
                        moveCamera(map, CENTER_OF_KARLSTAD);
                    }
                }
            });
        }
    }

    /**
     * Every non-coordinate marker gets its neutral icon back, then the selected one is switched to
     * its selected icon. A null `selectedMarker` leaves all of them neutral. Every marker's data
     * must be a `Point`.
     */
    public void handleMapZoomedIn(Marker selectedMarker) {
        zoomedIn = true;
        zoomedOut = false;


            //Would be cool if we could get back some kind of callback that the drawing of all of the previous state can be made only once we know the current
            //state (all new bus stop icons has been made) in order to synch the change in drawing.
        for (Marker marker: map.getMarkers()) {
            Point markerPoint = (Point) (marker.getData());
            if (markerPoint.getType() != Point.COORDINATE) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(markerPoint.getNeutralIconRes()));
                if (marker == selectedMarker) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(markerPoint.getSelectedIconRes()));
                }
            }
        }
    }

    /**
     * Replaces icons with a plain dot, or a favorite dot for favorites. Bus-stop taps are then
     * consumed by `onMarkerClick` until `handleMapZoomedIn` runs.
     */
    public void handleMapZoomedOut(Marker selectedMarker) {
        zoomedOut = true;
        zoomedIn = false;

        for (Marker marker : map.getMarkers()) {
            Point markerPoint = (Point) (marker.getData());
            if (markerPoint.getType() != Point.COORDINATE) { //Coordinate points keep their icon,
                if (marker != selectedMarker) {//...and so does the selected marker
                    if (markerPoint.isFavorite()) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_dot_fav));
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_dot));
                    }
                }
            }
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Needs a map, since `getMap()` is used directly, and adds a new circle on every call. The
     * radius is in meters. Example: a user 4 km from the center gives a distance of 4000, below
     * 15000, so the camera moves to them; at 20 km it stays put.
     */
    public void drawMarkerWithCircle(){
        CircleOptions circleOptions = new CircleOptions()
                .center(CENTER_OF_KARLSTAD)
                .radius(15000)
                .fillColor(Color.TRANSPARENT)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(8);
        radiusCircle = getMap().addCircle(circleOptions);

        LatLng currentLocation = LocationHandler.getInstance(getContext()).getLatLng();


        radiusCircle.setCenter(CENTER_OF_KARLSTAD);

        if (currentLocation != null) {
            // `distanceBetween` writes the distance in meters to index 0 and bearings to the later
            // slots, so the array needs at least one element.
            float[] distance = new float[2];

            Location.distanceBetween(currentLocation.latitude, currentLocation.longitude,
                    radiusCircle.getCenter().latitude, radiusCircle.getCenter().longitude, distance);

            if (distance[0] < radiusCircle.getRadius()) {
                moveCamera(map, currentLocation);
            }
        }
    }


    /**
     * Installs nothing unless a map is already held, so call it after the map has been obtained;
     * the list argument is not read.
     */
    public void setupMapListeners(ArrayList<Point> points) {
        if (map != null) {
            map.setOnMapClickListener(this);
            map.setOnCameraChangeListener(this);
            map.setOnMapLongClickListener(this);
        }
    }

    /**
     * Animates over 350 ms on the held map, which must be non-null; the null callback means
     * completion is not reported.
     */
    public void moveToCurrentLocation(LatLng currentLocation, float zoom){

        final CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(currentLocation, zoom);

        map.animateCamera(center, 350, null);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // The flags are passed as zoomedOut then zoomedIn, matching the interface order.
        mViewListener.onCameraChange(position, zoomedOut, zoomedIn);
    }

    /**
     * Forwards a click on the map to the listener.
     */
    @Override
    public void onMapClick(LatLng coordinate) {
        mViewListener.onMapClick(coordinate, zoomedOut);
    }

    @Override
    public void onMapLongClick(LatLng coordinate) {
        mViewListener.onMapLongClick(coordinate);
    }


    /**
     * Must be set through `setViewListener` before any event arrives, since every forwarder calls
     * it without a null check.
     */
    public interface ViewListener {

        void onChooseBtnClicked();

        void onMapLongClick(LatLng coordinate);

        boolean onMarkerClick(Marker marker);

        void onMapClick(LatLng coordinate, boolean zoomedOut);

        void onCameraChange(CameraPosition position, boolean zoomedOut, boolean zoomedIn);

        /**
         * Called once a marker load finishes with no markers tracked from an earlier
         * call.
         */
        void sendServerRequest();

    }
}
