/*
 * Drives a live bus-stop map: it loads stop points from a local cache or the server, marks
 * favourites and plots them as markers, and reacts to marker taps, long presses, search-list picks
 * and sliding-panel movement. Points arrive in onCachedDataFetched or onDataSuccess and pass
 * through a background task that flags favourites and sorts them. Because the map may be ready
 * before or after the points arrive, both orders end in plotting. A tapped marker becomes
 * selectedMarker, puts a departures fragment in the panel and drives icon, toolbar and panel
 * state; clearSelection undoes this.
 */
package com.quarozo.Karlstadsbuss.modules.live.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.App;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.AllPointsParser;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Favorite;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.http.CacheClient;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnCacheFetchedListener;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.modules.live.list.ExpandedDeparturesListFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.kbcore.utils.DeviceUtils;

/**
 * Controller for the live map module
 */
public class LiveMapController implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, OnCacheFetchedListener<Point>, OnResponseListener<Point>, LiveMapView.ViewListener, NetworkUtils.OnlineStatusCallback
{
    /**
     * Forwards search-field result changes to the view, passing the current query length with the
     * local, online and all-points result lists.
     */
    private class AutoCompleteCallback implements CustomSearchField.OnDataChangedListener
    {
        @Override
        public void dataChanged(ArrayList<Point> localResults, ArrayList<Point> onlineResults, ArrayList<Point> allPointsResults)
        {
            // The text length is read at each change, not stored, so it matches what the field
            // shows when the lists arrive.
            view.setupAutoCompleteListView(searchField.getText().length(), localResults, onlineResults, allPointsResults);
        }
    }

    private LiveMapView view;
    private LiveMapFragment fragment;

    /**
     * Cache of the raw point response, named by the same key used for the preferences lookup in
     * the constructor; whether it is valid decides between a cache load and a server fetch.
     */
    private CacheClient<Point> pointCache;
    /**
     * Parser of the latest server request, kept so onDataSuccess can read its timestamp when
     * storing new data.
     */
    private AllPointsParser pointsParser;

    /**
     * Fixed starting camera centre, also the centre of the 15 km circle that decides whether to
     * jump to the device location.
     */
    private static final LatLng defaultCenter = new LatLng(59.37806640606688, 13.498501254421289);

    // Data
    private ArrayList<Point> points = new ArrayList<Point>();

    /**
     * Tracks the status of the panel
     */
    private boolean panelExpanded;
    /**
     * Tracks whether the panel has slid fully collapsed or fully expanded
     */
    private boolean panelFullyCollapsed;
    /**
     * Together with panelFullyCollapsed, makes each threshold crossing in onPanelSlide act once
     * per crossing instead of on every slide event.
     */
    private boolean panelFullyExpanded;

    /**
     * Set in restoreMarkerIcons()
     */
    private boolean zoomedIn;
    /**
     * Set in showDotIcons()
     */
    private boolean dotMode;

    /**
     * Marker currently shown in the panel; clearSelection nulls it only after a 250 ms delay.
     */
    private Marker selectedMarker;
    /**
     * Marker added by a long press or a non-bus-stop search pick; placeChosenMarker removes the
     * old one before adding a new one.
     */
    private Marker chosenMarker;
    /**
     * Departures list for the selected point, replaced on each marker click and removed by
     * clearSelection.
     */
    private ExpandedDeparturesListFragment departuresFragment;

    /**
     * Camera targets compared by checkCameraSettled; cameraTarget is written only by the one-shot
     * listener set in onMarkerClick.
     */
    private LatLng lastCameraTarget;
    private LatLng cameraTarget;

    private CustomSearchField searchField;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless a refresh was requested; the flag is reset first,
            // so one connectivity change triggers at most one refresh.
            if (!awaitingConnection)
                return;

            awaitingConnection = false;
            if (departuresFragment != null)
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                NetworkInfo mobNetInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Refreshes when there is an active network or the device reports a mobile network
                // at all.
                if (activeNetInfo != null || mobNetInfo != null)
                    departuresFragment.performRefresh();
            }
        }
    };

    /**
     * True if no cached data was found at startup.
     */
    private boolean noCachedData;
    /**
     * When set, the departures list is refreshed on the next connectivity change
     */
    private boolean awaitingConnection;

    /**
     * Main-thread handler used for the camera-settle polling.
     */
    private Handler handler;
    private Runnable cameraSettleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            checkCameraSettled();
        }
    };
    private SupportMapFragment mapFragment;
    private GoogleMap map;

    /**
     * -1 is never a real zoom level, so the first camera change always runs the icon-mode check.
     */
    private float lastZoom = -1f;
    /**
     * Set only while onAutoCompleteListItemClick calls onMarkerClick, so list picks bypass the
     * dot-mode tap filter.
     */
    private boolean selectingFromList;

    /**
     * Wires the view, builds the search field with the still-empty points list and starts loading
     * points. The saved raw response is read from preferences under the cache key plus a suffix;
     * when it is empty, noCachedData is set, and sendServerRequest then makes no request while the
     * cache counts as valid.
     */
    public LiveMapController(LiveMapFragment fragment, LiveMapView view, Bundle savedState)
    {
        this.fragment = fragment;
        this.view = view;
        this.view.setViewListener(this);
        this.handler = new Handler();

        // Points is empty here; setupSearchField runs again with the full list once points are
        // applied.
        setupSearchField(points);

        SharedPreferences prefs = App.getInstance().getPrefs();
        AllPointsParser parser = new AllPointsParser();

        String savedPointsData = prefs.getString("busStopsResponseCache" + "RawData", "");
        if (savedPointsData.equals(""))
        {
            noCachedData = true;
            savedPointsData = "";
        }

        // The cache client reports back through onCachedDataFetched on this controller.
        pointCache = new CacheClient<Point>(this.fragment.getActivity(), "busStopsResponseCache", this, parser, savedPointsData);
        loadPointData();
    }

    /**
     * Resumes the map
     */
    void resume()
    {
        // While the panel is expanded, the departures fragment has replaced the search bar, so
        // search bar, traffic info and field state are restored only when collapsed.
        if (!panelExpanded)
        {
            showSearchActionBar();
            fragment.fetchTrafficInfo();
            searchField.setState(1);
        }
    }

    void registerConnectivityReceiver()
    {
        // Clears any pending refresh request, so the broadcast delivered on registration does not
        // trigger a refresh.
        awaitingConnection = false;
        fragment.getActivity().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void unregisterConnectivityReceiver()
    {
        // Must pair with registerConnectivityReceiver; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        fragment.getActivity().unregisterReceiver(connectivityReceiver);
    }

    void ensureMapFragment()
    {
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        // Reuses a map fragment already held by the child manager, such as one restored after
        // recreation, so a second map is not stacked on top.
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.content_frame);
        if (mapFragment == null)
        {
            mapFragment = createMapFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, mapFragment);
            fragmentTransaction.commit();
        }
    }
    private SupportMapFragment createMapFragment()
    {
        return SupportMapFragment.newInstance(new GoogleMapOptions());
    }

    @Override
    public void onOnlineStatusResult(boolean isOnline)
    {
        // Map setup runs whatever the online result is.
        initMap();
    }
    private void initMap()
    {
        view.setLocationBtn(mapFragment);
        // The async map request is made only while no map is held; later calls, such as
        // refreshMap, only rebind the location button.
        if (map == null)
        {
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    map = googleMap;
                    if (map != null)
                    {
                        // Centres on the default point first; drawRadiusCircle may then move the
                        // camera to the device if it lies inside the circle.
                        view.moveCamera(map, defaultCenter);
                        drawRadiusCircle();
                        // Points that arrived before the map were not plotted: plot them now.
                        if (!points.isEmpty())
                        {
                            applyFavoritesAndSetup(points);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onFromBtnClicked()
    {
        openJourneyPlanner(true);
    }

    @Override
    public void onToBtnClicked()
    {
        openJourneyPlanner(false);
    }

    @Override
    public void onDismissAutoCompleteListBtnClicked()
    {
        DeviceUtils.hideKeyboard(fragment.getActivity());
        view.hideAutoCompleteListView();
    }

    /**
     * Hands the selected point to the journey planner as origin (true) or destination (false);
     * nothing happens without a selection.
     */
    private void openJourneyPlanner(boolean originRequested)
    {
        if (selectedMarker == null)
        {
            return;
        }

        SearchMainJourneyFragment travelFragment = SearchMainJourneyFragment.newInstance(originRequested, (Point) selectedMarker.getData());
        fragment.replaceFragment(travelFragment, 0);
        hideSearchActionBar();
    }

    @Override
    public void onLiveBtnClicked()
    {
        view.expandSlidingPanel();
    }

    /**
     * Polls every 30 ms until two reads of cameraTarget match, then shows the panel. Example: the
     * first call stores target A and reposts; 30 ms later cameraTarget is still A, so the panel
     * appears. Because only the one-shot listener writes cameraTarget, the second read normally
     * matches.
     */
    private void checkCameraSettled()
    {
        // Poll until the camera target stops changing
        if (lastCameraTarget == null || !lastCameraTarget.equals(cameraTarget))
        {
            lastCameraTarget = cameraTarget;
            handler.postDelayed(cameraSettleRunnable, 30);
        }
        else
        {
            view.showSlidingPanel(mapFragment);
        }
    }

    @Override
    public void onCameraChange(CameraPosition position)
    {
        // Icon mode is re-checked only when zoom changes, not on pans. Example: zoom 12 with full
        // icons switches to dots; 14 in dot mode restores icons; exactly 13.5 matches neither
        // branch and keeps the current mode.
        if (position.zoom != lastZoom)
        {
            lastZoom = position.zoom;
            if (lastZoom < 13.5f && !dotMode)
                showDotIcons();
            else if (lastZoom > 13.5f && !zoomedIn)
                restoreMarkerIcons();
        }
    }

    /**
     * Gives every non-coordinate marker its neutral icon, then the selected one its selected icon;
     * coordinate markers keep theirs.
     */
    private void restoreMarkerIcons()
    {
        zoomedIn = true;
        dotMode = false;
        for (Marker busMarker : map.getMarkers())
        {
            Point point = busMarker.getData();
            if (point.getType() == Point.COORDINATE)
                continue;

            busMarker.setIcon(BitmapDescriptorFactory.fromResource(point.getNeutralIconRes()));
            if (busMarker.equals(selectedMarker))
                busMarker.setIcon(BitmapDescriptorFactory.fromResource(point.getSelectedIconRes()));
        }
    }

    /**
     * Switches to dot icons, with a separate favourite dot, skipping coordinate markers and the
     * selected marker so the selection stays shown in full.
     */
    private void showDotIcons()
    {
        dotMode = true;
        zoomedIn = false;
        for (Marker busMarker : map.getMarkers())
        {
            Point point = busMarker.getData();
            if (point.getType() == Point.COORDINATE)
                continue;
            if (busMarker == selectedMarker)
                continue;

            int dotRes = R.drawable.ic_marker_dot;
            if (point.isFavorite())
                dotRes = R.drawable.ic_marker_dot_fav;

            busMarker.setIcon(BitmapDescriptorFactory.fromResource(dotRes));
        }
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker)
    {
        // Returning true consumes the tap, so the map's default centring and info window never
        // run; a repeat tap on the selection does nothing.
        if (selectedMarker == clickedMarker)
            return true;

        if (!selectingFromList)
        {
            // In dot mode a direct tap on a bus-stop dot is ignored; list picks skip this check
            // through selectingFromList.
            if (dotMode)
            {
                Point pointData = clickedMarker.getData();
                if (pointData.getType() == Point.BUSSTOP)
                    return true;
            }
        }

        if (selectedMarker != null)
        {
            // The previous selection reverts to its neutral icon; a NullPointerException there is
            // printed and selection goes on.
            if (selectedMarker != clickedMarker)
            {
                Point pointData = selectedMarker.getData();
                if (pointData != null && pointData.getType() != Point.COORDINATE)
                {
                    try
                    {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(pointData.getNeutralIconRes()));
                    }
                    catch (NullPointerException npe)
                    {
                        npe.printStackTrace();
                    }
                }

            }
        }

        selectedMarker = clickedMarker;

        // One-shot listener: the first camera change after the tap records its target, restarts
        // settle polling and reinstalls this controller as listener, so zoom tracking resumes.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                cameraTarget = cameraPosition.target;
                handler.removeCallbacks(cameraSettleRunnable);
                checkCameraSettled();
                map.setOnCameraChangeListener(LiveMapController.this);
            }
        });
        Point point = clickedMarker.getData();

        view.setDescriptionTitle(point.getName());
        view.setDescriptionIcon(point.getInfoViewIconRes());

        // Non-coordinate points get the live button, line icons and selected icon; anything that
        // is not a bus stop then loses the live button and line icons. A point of neither type
        // runs both blocks and ends with the button disabled.
        if (((Point) selectedMarker.getData()).getType() != Point.COORDINATE)
        {
            view.enableLiveBtn();
            showLineIcons(point);
            clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(point.getSelectedIconRes()));
        }
        if (((Point) selectedMarker.getData()).getType() != Point.BUSSTOP)
        {
            view.disableLiveBtn();
            view.removeAllLineIcons();
        }

        // Pending requests for the previous point are cancelled before its departures fragment is
        // replaced.
        Communicator.getInstance().cancelAllRequests();

        departuresFragment = createDeparturesFragment(point);
        // commitAllowingStateLoss lets the swap happen even after the activity saved its state,
        // but such a change is not kept in that saved state.
        fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.swipe_content_frame, departuresFragment, "").commitAllowingStateLoss();

        /* Restore full icons */
        if (dotMode)
        {
            // Restoring here sets zoomedIn, so the zoom change from animateToZoom does not repeat
            // the restore when it lands above 13.5.
            restoreMarkerIcons();
        }

        animateToZoom(clickedMarker.getPosition(), LiveMapView.ZOOM_LEVEL);
        // The selected point is recorded in search history off the main thread.
        PointHistory.addToSearchHistoryInBackground(point);

        return true;
    }

    private ExpandedDeparturesListFragment createDeparturesFragment(Point point)
    {
        // The list's back press goes to handleBackPress, which lets the view act on the current
        // panel state.
        return ExpandedDeparturesListFragment.newInstance(new ExpandedDeparturesListFragment.OnBackPressedListener()
        {
            @Override
            public void onBackPressed()
            {
                handleBackPress();
            }
        }, point);
    }

    @Override
    public void onMapLongClick(LatLng latLng)
    {
        // A long press creates a point named by a string resource at the pressed position and
        // makes it the chosen marker.
        final Point point = new Point(fragment.getString(R.string.map_choose_chosen_point), latLng);
        placeChosenMarker(point);
    }

    private void placeChosenMarker(final Point point)
    {

        // When the new point is not a plain coordinate, the outgoing chosen point is first saved
        // to search history.
        if (chosenMarker != null && point.getType() != Point.COORDINATE)
        {
            Point useToBeRemoved = chosenMarker.getData();
            PointHistory.addToSearchHistoryInBackground(useToBeRemoved);
        }

        if (chosenMarker != null)
        {
            chosenMarker.remove();
            chosenMarker = null;
        }

        // Marker options are built on a background thread and added on the UI thread, where map
        // calls run; the task ignores its varargs and reads the captured point.
        new AsyncTask<MarkerOptions, Void, MarkerOptions>()
        {
            @Override
            protected MarkerOptions doInBackground(MarkerOptions... options)
            {
                return createMarkerOptions(options);
            }

            @Override
            protected void onPostExecute(MarkerOptions options)
            {
                addMarkerToMap(options);
            }

            protected MarkerOptions createMarkerOptions(MarkerOptions... options)
            {
                double chosenLat = point.getLatitude();
                double chosenLong = point.getLongitude();
                LatLng latLng = new LatLng(chosenLat, chosenLong);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.data(point);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(point.getNeutralIconRes()));
                return markerOptions;
            }

            protected void addMarkerToMap(MarkerOptions options)
            {
                super.onPostExecute(options);
                chosenMarker = map.addMarker(options);

                // Adding is followed by a simulated tap, so the new marker becomes the selection
                // with panel and departures.
                onMarkerClick(chosenMarker);
            }
        }.execute();

    }

    /**
     * A valid cache is loaded asynchronously and delivered to onCachedDataFetched; otherwise the
     * server is asked directly.
     */
    private void loadPointData()
    {
        if (pointCache.hasValidCachedData()) // use cache data
        {
            pointCache.execute();
        }
        else
        // No good cache, fetch new data
        {
            sendServerRequest();
        }
    }

    @Override
    public void sendServerRequest()
    {
        // Request type is 1 without a valid cache and 2 with a valid cache that existed at
        // startup; a valid cache with nothing saved at startup sends no request.
        int requestType;
        if (pointCache.hasValidCachedData())
        {
            if (noCachedData)
                return;
            else
                requestType = 2;
        }
        else
            requestType = 1;

        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("", pointCache.getSavedTimestamp());

        CommunicatorParams params = new CommunicatorParams("", parameterMap);

        // A fresh parser is built with the stored timestamp; onDataSuccess reads its timestamp
        // back when storing new data.
        pointsParser = new AllPointsParser(pointCache.getSavedTimestamp());
        ResponseHandler<Point> handler = new ResponseHandler<Point>(this, pointsParser, requestType);

        Communicator.getInstance().sendServerQuestion(fragment.getActivity(), params, handler);
    }

    @Override
    public void onCachedDataFetched(Response<Point> response)
    {
        Log.d("LiveMapController", "Data from cache loaded");
        applyFavoritesAndSetup(response.getParsedList());
    }

    @Override
    public void onDataSuccess(Response<Point> response)
    {
        // A cache-tag-only reply changes nothing: points already loaded from cache stay.
        if (response.isCacheTagOnly())
        {
            Log.d("LiveMapController", "Server call returned with no new data, only timeStamp. Use data from cache");
        }
        else
        {
            Log.d("LiveMapController", "New points data from server");

            applyFavoritesAndSetup(response.getParsedList());

            if (pointsParser != null)
            {
                Log.d("LiveMapController", "Storing new points data from server in cache:\n" + response.getRawData() + "\nunder tag: " + pointsParser.getTimestamp());
                // Timestamp and raw data are stored together, so the next start loads from cache
                // and sends this timestamp.
                pointCache.saveTimestamp(pointsParser.getTimestamp());
                pointCache.sendToCache(response.getRawData());
            }
        }
    }

    @Override
    public void onDataFailure(SHError ServerError)
    {

    }

    private void drawRadiusCircle()
    {
        // Radius 15000 metres around the default centre; a zero colour is fully transparent in
        // Android ARGB, so the circle is invisible and serves only as a distance bound.
        CircleOptions circleOptions = new CircleOptions().center(defaultCenter).radius(15000) // In
                // meters
                .fillColor(0).strokeColor(0).strokeWidth(8);

        final Circle circle = map.addCircle(circleOptions);

        // Device position can be null when no location is known; the camera then stays at the
        // default centre.
        LatLng deviceLatLng = LocationHandler.getInstance(fragment.getContext()).getLatLng();

        circle.setCenter(defaultCenter);

        if (deviceLatLng != null)
        {
            float[] results = new float[2];
            // results[0] receives the distance in metres. Example: a device 3,000 m from the
            // centre is inside 15,000 m, so the camera moves to it; at 20,000 m it stays put.
            Location.distanceBetween(deviceLatLng.latitude, deviceLatLng.longitude, circle.getCenter().latitude, circle.getCenter().longitude, results);
            if (results[0] < circle.getRadius())
            {
                view.moveCamera(map, deviceLatLng);
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Map taps can arrive after the fragment is detached; with no activity there is nothing to
        // update.
        if (fragment.getActivity() == null)
        {
            return;
        }

        view.hideAutoCompleteListView();
        DeviceUtils.hideKeyboard(fragment.getActivity());

        clearSelection();
    }

    /**
     * Clears the selected marker and hides the sliding panel
     */
    private void clearSelection()
    {
        if (fragment.getActivity() == null)
        {
            return;
        }

        if (selectedMarker != null)
        {

            if (departuresFragment != null)
            {
                fragment.getActivity().getSupportFragmentManager().beginTransaction().remove(departuresFragment).commitAllowingStateLoss();
            }

            // The icon to revert to depends on mode: in dot mode a non-coordinate point gets its
            // plain or favourite dot and a coordinate keeps its icon; otherwise the neutral icon.
            BitmapDescriptor bitMapDesc = null;
            if (dotMode)
            {
                if (((Point) selectedMarker.getData()).getType() == Point.COORDINATE)
                    bitMapDesc = null;
                else
                {
                    int dot;
                    if (((Point) selectedMarker.getData()).isFavorite())
                        dot = R.drawable.ic_marker_dot_fav;
                    else
                        dot = R.drawable.ic_marker_dot;

                    bitMapDesc = BitmapDescriptorFactory.fromResource(dot);
                }
            }
            else
                bitMapDesc = BitmapDescriptorFactory.fromResource(((Point) selectedMarker.getData()).getNeutralIconRes());
            if (bitMapDesc != null)
                selectedMarker.setIcon(bitMapDesc);

            // Hiding the panel and nulling selectedMarker wait 250 ms; until then the old marker
            // still counts as selected.
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {

                @Override
                public void run()
                {
                    view.hideSlidingPanel();
                    selectedMarker = null;
                }
            };

            handler.postDelayed(runnable, 250);
        }
    }

    /**
     * Flags favourites and sorts the list in the background, then on the UI thread stores it and,
     * if the map is ready, plots it and sets up listeners, panel and search field. A null list is
     * ignored.
     */
    private void applyFavoritesAndSetup(final ArrayList<Point> pointList)
    {
        if (pointList == null)
        {
            return;
        }

        new AsyncTask<ArrayList<Point>, Void, ArrayList<Point>>()
        {
            @SafeVarargs
            @Override
            protected final ArrayList<Point> doInBackground(ArrayList<Point>... arrayListsBus)
            {
                return markFavorites(arrayListsBus);
            }

            @Override
            protected void onPostExecute(ArrayList<Point> points)
            {
                applyResult(points);
            }

            @SafeVarargs
            protected final ArrayList<Point> markFavorites(ArrayList<Point>... points)
            {
                try
                {
                    ArrayList<Favorite> favorites = PointHistory.getFavorites();
                    // Each point is compared with every favourite by id as text, so cost grows
                    // with points times favourites; the list is changed in place.
                    for (Point point : pointList)
                    {
                        // SLOW: Optimize!
                        for (Favorite favorite : favorites)
                        {
                            if (favorite.getId().equals("" + point.getId()))
                                point.setFavorite(true);
                        }
                    }

                    // Sorting with Point.IndexSectionListItemComparator fixes the order the view
                    // and search field receive.
                    Collections.sort(pointList, new Point.IndexSectionListItemComparator());
                    return pointList;
                }
                catch (Exception e)
                {
                    // Any failure yields null, and applyResult then keeps the previous points.
                    e.printStackTrace();
                }

                return null;
            }

            protected void applyResult(ArrayList<Point> pointList)
            {
                super.onPostExecute(pointList);

                if (pointList != null)
                {
                    // Points are stored even when the map is not ready, so onMapReady can plot
                    // them later.
                    points = pointList;

                    if (map != null)
                    {
                        view.hideProgressBar();

                        map.setOnMapClickListener(LiveMapController.this);
                        map.setOnMapLongClickListener(LiveMapController.this);

                        // Plotting and panel setup need the fragment attached; the click listeners
                        // above are set regardless.
                        if (fragment.isAdded())
                        {
                            view.setupMap(mapFragment, map, pointList);
                            drawRadiusCircle();
                            view.setupSlidingPanel();
                            fragment.showListBtn();

                            setupSearchField(pointList);
                        }
                        // The camera listener goes on last, after markers exist, since
                        // onCameraChange walks the map's markers.
                        map.setOnCameraChangeListener(LiveMapController.this);
                    }
                }
            }
        }.execute();

    }

    private void setupSearchField(final ArrayList<Point> currentPoints)
    {
        // Without an activity there is no toolbar to host the field.
        if (fragment.getActivity() == null)
            return;

        // The activity's custom search bar returns the field itself; the cast requires a
        // ToolbarFragmentActivity host.
        searchField = (CustomSearchField) ((ToolbarFragmentActivity) fragment.getActivity())
                .showCustomActionBarWithSearchBar();

        searchField.setText("");

        // Online search is seeded with the given points, and the callback refreshes the
        // autocomplete list.
        searchField.initiateOnlineSearch(fragment.getActivity(), view.getAutoListView(), currentPoints, new AutoCompleteCallback());

        view.setSearchField(searchField);
        view.hideAutoCompleteListView();
    }

    @Override
    public void onAutoCompleteListItemClick(int clickedPosition)
    {
        DeviceUtils.hideKeyboard(fragment.getActivity());
        view.hideAutoCompleteListView();

        // The no-result placeholder is recognised by its display name; picks that are not bus
        // stops become the chosen marker.
        final Point clickedPoint = view.getPointAtListPosition(clickedPosition);

        // Deaf to list click when a no result item is clicked
        if (clickedPoint.getName().equals(fragment.getActivity().getString(R.string.live_map_list_no_result)))
            return;
        else if (clickedPoint.getType() != Point.BUSSTOP)
        {
            placeChosenMarker(clickedPoint);
            return;
        }

        // Bus stops are matched to markers by name and only the first match is selected;
        // selectingFromList wraps the call so dot mode does not swallow it.
        for (Marker marker : map.getMarkers())
        {
            if (((Point) marker.getData()).getName().equals(clickedPoint.getName()))
            {
                selectingFromList = true;
                onMarkerClick(marker);
                selectingFromList = false;
                break;
            }
        }

    }

    private void animateToZoom(LatLng targetPos, float targetZoom)
    {
        // The camera moves over 350 ms with no completion callback.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(targetPos, targetZoom);
        map.animateCamera(cameraUpdate, 350, null);
    }

    private void showSearchActionBar()
    {
        ((ToolbarFragmentActivity) fragment.getActivity()).showCustomActionBarWithSearchBar();
    }

    private void hideSearchActionBar()
    {
        ((ToolbarFragmentActivity) fragment.getActivity()).hideCustomActionBar();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset)
    {
        // Slide events can arrive after detach; with no fragment or activity nothing is updated.
        if (fragment == null || fragment.getActivity() == null)
            return;

        ((MainActivity) fragment.getActivity()).getOrangeMagicButton().showOrangeButtonWithAlpha(slideOffset);

        // Thresholds form a band: above 0.8 expands once, below 0.2 collapses once, and in between
        // nothing changes. Example: 0.9 expands; falling to 0.5 does nothing; 0.1 collapses.
        if (slideOffset > 0.8f && !panelFullyExpanded)
        {
            panelFullyCollapsed = false;
            panelFullyExpanded = true;

            if (departuresFragment != null)
            {
                // The departures fragment is engaged and built only on expansion, then takes over
                // the action bar.
                departuresFragment.setShouldEngageFragment(true);
                departuresFragment.create();
                setupDeparturesActionBar();
            }

            panelExpanded = true;
        }

        if (slideOffset < 0.2f && !panelFullyCollapsed)
        {
            panelFullyCollapsed = true;
            panelFullyExpanded = false;

            if (departuresFragment != null)
            {
                departuresFragment.setShouldEngageFragment(false);

                // On collapse the departures timer stops, and a favourite point's selected marker
                // is reset to its neutral icon; an error loading that icon is swallowed and the
                // icon left as is.
                departuresFragment.stopTimer();
                Point point = departuresFragment.getPoint();
                if (departuresFragment != null && point != null && point.isFavorite())
                {
                    BitmapDescriptor descriptor = null;
                    try
                    {
                        descriptor = BitmapDescriptorFactory.fromResource(point.getNeutralIconRes());
                    }
                    catch (Exception e)
                    {
                    }

                    if (selectedMarker != null && descriptor != null)
                        selectedMarker.setIcon(descriptor);
                }
            }

            panelExpanded = false;

            restoreMainBar();

        }
    }

    @Override
    public void onPanelExpanded()
    {

    }

    @Override
    public void onPanelCollapsed()
    {

    }

    private void setupDeparturesActionBar()
    {
        hideSearchActionBar();
        departuresFragment.setupActionbar();
        // invalidateOptionsMenu makes the activity rebuild its menu for the departures bar.
        fragment.getActivity().invalidateOptionsMenu();
    }

    private void restoreMainBar()
    {

        // Skipped when the fragment has no activity.
        if (fragment.getActivity() != null)
        {
            fragment.resetLogo();
            showSearchActionBar();

            if (departuresFragment != null)
                departuresFragment.hideActionBtns();

            fragment.showListBtn();
        }
    }

    private void showLineIcons(Point point)
    {
        // The point's line icons are added into the view's lines-passing container.
        KBLineNumberUtils.addLineIcons(fragment.getActivity(), view.getLinesPassing(),
                ((Point) point).getLinesPassing());
    }

    void refreshMap()
    {
        // Retries map setup; a map already obtained is not requested again.
        initMap();
    }

    void hideKeyboardAndList()
    {
        DeviceUtils.hideKeyboard(fragment.getActivity());
        view.hideAutoCompleteListView();
    }

    void hideMagicButtonAndList()
    {
        view.hideAutoCompleteListView();
        ((MainActivity) fragment.getActivity()).getOrangeMagicButton().hideOrangeButton();
    }

    boolean handleBackPress()
    {
        // The view decides what back does from the panel state; the result tells the caller
        // whether it was handled.
        return view.handleOnBackPressed(panelExpanded);
    }

    public int getLogoResId()
    {
        // Collapse icon while expanded, menu icon otherwise.
        return panelExpanded ? R.drawable.ic_collapse : R.drawable.ic_menu;
    }

    public String getToolbarTitle()
    {
        // The title is the selected point's name only while expanded with a selection; empty
        // otherwise.
        return panelExpanded && selectedMarker != null ? ((Point) selectedMarker.getData()).getName() : "";
    }

    public boolean isPanelExpanded()
    {
        return panelExpanded;
    }

    @Override
    public void onMarkersPlotted()
    {

    }

}
