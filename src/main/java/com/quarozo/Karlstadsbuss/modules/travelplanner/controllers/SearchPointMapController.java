/*
 * Map-based point picker: it loads the same cached or server point list as the search list, marks
 * favorites, sorts the list and has the view draw a marker for each point. Tapping a marker
 * selects it, swaps its icon, fills the description panel and centres the camera. The first camera
 * movement after a tap starts an idle check that opens the sliding panel once the camera target
 * stops changing. A long press drops a chosen-point marker, which is then selected like any other
 * marker, and the choose button passes the selected marker's point to the outer listener.
 * mapFragment is set by createMapFragmentIfNeeded and is handed to the view in doResume and after
 * points load.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.AllPointsParser;
import com.quarozo.Karlstadsbuss.core.allpoints.Favorite;
import com.quarozo.Karlstadsbuss.core.allpoints.OnPointSelectedListener;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.http.CacheClient;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnCacheFetchedListener;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchPointMapFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchPointMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import se.cytatia.bim.http.SHError;

public class SearchPointMapController implements OnCacheFetchedListener<Point>, OnResponseListener<Point>, SearchPointMapView.ViewListener
{
    private CacheClient<Point> cache;
    /**
     * Source of the timestamp saved in setPoints; replaced by a fresh parser on every server
     * request.
     */
    private AllPointsParser parser;
    private SearchPointMapFragment fragment;
    private SearchPointMapView view;

    private SupportMapFragment mapFragment;

    private OnPointSelectedListener pointListener;
    private boolean isFromStop;

    /**
     * selectedMarker is the marker whose details are shown; chosenMarker is the long-press marker,
     * and at most one exists because removeChosenMarker runs before each new one is added.
     */
    private Marker selectedMarker, chosenMarker;

    /**
     * Posts the idle checks; the same handler is used to cancel a pending check.
     */
    private Handler handler = new Handler();
    /**
     * cameraTarget is written by the one-shot camera listener, and previousTarget holds the target
     * seen by the previous idle check.
     */
    private LatLng previousTarget, cameraTarget;

    private Runnable cameraIdleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            checkCameraIdle();
        }
    };

    /**
     * Zoom is never negative, so the first camera change always counts as a zoom change.
     */
    private float lastZoom = -1;

    public SearchPointMapController(SearchPointMapFragment fragment, OnPointSelectedListener pointListener, boolean isFromStop, SearchPointMapView view)
    {
        this.fragment = fragment;
        this.pointListener = pointListener;
        this.isFromStop = isFromStop;
        this.view = view;

        this.view.setViewListener(this);

        SharedPreferences prefs = CoreConstants.getPrefs();

        parser = new AllPointsParser();

        String rawData = prefs.getString("busStopsResponseCache" + "RawData", "");
        cache = new CacheClient<Point>(this.fragment.getActivity(), "busStopsResponseCache", this, parser, rawData);
        loadPoints();
    }

    public void createMapFragmentIfNeeded()
    {
        FragmentManager fm = fragment.getChildFragmentManager();

        // An existing map fragment in the container is reused, so a recreated screen does not get
        // a second map added.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.content_frame);

        if (mapFragment == null)
        {
            mapFragment = createMapFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_frame, mapFragment);
            transaction.commit();
        }
    }

    private SupportMapFragment createMapFragment()
    {
        GoogleMapOptions options = new GoogleMapOptions();
        return SupportMapFragment.newInstance(options);
    }

    private void updateMapView()
    {
        // The location button is set up before the map is reinitialised, and both use the current
        // mapFragment.
        view.setLocationBtn(mapFragment);
        view.reInitMap(mapFragment);
    }

    @Override
    public void sendServerRequest()
    {
        // Mode is 2 when cached data is valid and 1 otherwise. The handler's parser becomes the
        // parser field, so the reply's timestamp is saved.
        int requestMode = cache.hasValidCachedData() ? 2 : 1;

        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("p0", cache.getSavedTimestamp());

        CommunicatorParams params = new CommunicatorParams("tps1", requestParams);
        ResponseHandler<Point> handler = new ResponseHandler<>(this, parser = new AllPointsParser(), requestMode);
        Communicator.getInstance().sendServerQuestion(fragment.getActivity(), params, handler);
    }

    private void loadPoints()
    {
        // If cache was still valid, no need to send server request
        if (cache.hasValidCachedData())
        {
            // Reading the cache calls back onCachedDataFetched.
            cache.execute();
        }
        else
        {
            sendServerRequest();
        }
    }

    @Override
    public void onCachedDataFetched(Response<Point> response)
    {
        // The cached list goes straight to setPoints; unlike the search list, no server request
        // follows from here.
        setPoints(response.getParsedList());
    }

    @Override
    public void onDataSuccess(Response<Point> response)
    {
        Log.i("spx", "LISTSIZE: " + response.getParsedList().size());
        // An empty reply neither replaces the markers nor overwrites the cache.
        if (response.getParsedList().size() != 0)
        {
            setPoints(response.getParsedList());

            // Save to cache
            cache.sendToCache(response.getRawData());
        }
    }

    private void setPoints(final ArrayList<Point> newPoints)
    {
        // The timestamp comes from the parser field: the cache's parser or the last reply's.
        cache.saveTimestamp(parser.getTimestamp());

        // The timestamp above is saved even when the fragment is detached; in that case nothing is
        // drawn.
        if (fragment.isAdded())
        {
            new AsyncTask<ArrayList<Point>, Void, ArrayList<Point>>()
            {
                @SafeVarargs
                @Override
                protected final ArrayList<Point> doInBackground(ArrayList<Point>... params)
                {
                    // Set favorites
                    ArrayList<Favorite> favorites = PointHistory.getFavorites();

                    // Every point is checked against every favorite; ids are compared as strings,
                    // so point id 42 matches favorite id "42". Matches are set to true and nothing
                    // is ever cleared.
                    for (Point point : newPoints)
                    {
                        for (Favorite favorite : favorites)
                        {
                            if (favorite.getId().equals("" + point.getId()))
                            {
                                point.setFavorite(true);
                            }
                        }
                    }

                    // Sort
                    Collections.sort(newPoints, new Point.IndexSectionListItemComparator());

                    return newPoints;
                }

                @Override
                protected void onPostExecute(ArrayList<Point> points)
                {
                    super.onPostExecute(points);

                    // Listeners are attached first, then markers are drawn on mapFragment, then
                    // the marker with its circle.
                    view.setupMapListeners(points);
                    view.setupMapMarkers(mapFragment, points);
                    view.drawMarkerWithCircle();
                }
            }.execute();
        }
    }

    @Override
    public void onDataFailure(SHError err)
    {
        Log.i("spx", err.getDetailLabel());
    }

    /***************
     *  Map view   *
     ***************/
    private void checkCameraIdle()
    {
        // Two checks that see the same target mean the camera has stopped. Example: a change sets
        // target A; the first check stores A and posts a new check 30 ms later; if A is still the
        // target then, the panel is shown. If previousTarget already equals the new target, the
        // panel opens at once.
        if (previousTarget != null && previousTarget.equals(cameraTarget))
        {
            view.showSlidingPanel(mapFragment);
        }
        else
        {
            previousTarget = cameraTarget;
            handler.postDelayed(cameraIdleRunnable, 30);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Tapping the already selected marker does nothing but still consumes the event.
        if (selectedMarker == marker)
        {
            return true;
        }

        // Neutral icon on the previously selected marker (except the chosen-point marker)
        if (selectedMarker != null)
        {
            Point selected = selectedMarker.getData();
            // Coordinate-type points keep their icon when deselected.
            if (selected != null && selected.getType() != Point.COORDINATE)
            {
                try
                {
                    selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(selected.getNeutralIconRes()));
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        }

        selectedMarker = marker;

        // This listener stands in for the view's own listener and fires once; the camera move
        // started below is what normally triggers it, which starts the idle check.
        view.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition position)
            {
                cameraTarget = position.target;
                handler.removeCallbacks(cameraIdleRunnable);
                checkCameraIdle();

                // Only listen for first map movement after marker is clicked
                view.getMap().setOnCameraChangeListener(view);
            }
        });

        // Pass arguments to description
        Point point = marker.getData();
        view.setDescriptionTitle(point.getName());
        view.setDescriptionIcon(point.getInfoViewIconRes());

        // selectedMarker is the tapped marker at this point, so this checks the tapped point's
        // type.
        if (((Point) selectedMarker.getData()).getType() != Point.COORDINATE)
        {
            KBLineNumberUtils.addLineIcons(fragment.getActivity(), view.getLinesPassing(), point.getLinesPassing());

            marker.setIcon(BitmapDescriptorFactory.fromResource(point.getSelectedIconRes()));
        }
        else
        {
            // No line icons for the chosen-point marker
            view.removeAllLineIcons();
        }

        // The marker is handled as zoomed in straight away, because the camera move below brings
        // the map to ZOOM_LEVEL.
        view.handleMapZoomedIn(selectedMarker);

        // Center on selected marker
        view.moveToCurrentLocation(marker.getPosition(), SearchPointMapView.ZOOM_LEVEL);

        // Add to search history
        PointHistory.addToSearchHistoryInBackground(point);

        return true;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition, boolean isZoomedOut, boolean isZoomedIn)
    {
        if (cameraPosition.zoom != lastZoom)
        {
            lastZoom = cameraPosition.zoom;
            // Exactly ZOOM_LEVEL_ALLOWED triggers neither branch. The flags stop the same
            // transition from being handled twice.
            if (lastZoom < SearchPointMapView.ZOOM_LEVEL_ALLOWED && !isZoomedOut)
            {
                view.handleMapZoomedOut(selectedMarker);
            }
            else if (lastZoom > SearchPointMapView.ZOOM_LEVEL_ALLOWED && !isZoomedIn)
            {
                view.handleMapZoomedIn(selectedMarker);
            }
        }
    }

    @Override
    public void onChooseBtnClicked()
    {
        // Without a selected marker carrying a point, the button does nothing.
        if (selectedMarker != null && selectedMarker.getData() != null)
        {
            Point point = selectedMarker.getData();

            // Save to history
            PointHistory.addToSearchHistoryInBackground(point);

            pointListener.onPointSelected(point, isFromStop);
        }
    }

    public void doResume()
    {
        updateMapView();
    }

    public void doPause()
    {
    }

    private void removeChosenMarker()
    {
        // Always remove previous chosen marker
        if (chosenMarker != null)
        {
            // The marker is removed from the map and the reference is cleared, so a second call
            // does nothing.
            chosenMarker.remove();
            chosenMarker = null;
        }
    }

    @Override
    public void onMapClick(LatLng latLng, boolean isInfoShowing)
    {
        // Deselect selected marker
        if (selectedMarker != null)
        {
            Point point = selectedMarker.getData();

            // With the info panel showing, a stop goes back to the small dot icon (the favorite
            // variant if it is a favorite) and a coordinate point keeps its icon; otherwise the
            // point's neutral icon is restored.
            if (isInfoShowing)
            {
                if (point.getType() != Point.COORDINATE)
                {
                    int iconResToSet = (point.isFavorite()) ? R.drawable.ic_marker_dot_fav : R.drawable.ic_marker_dot;
                    selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(iconResToSet));
                }
            }
            else
            {
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(point.getNeutralIconRes()));
            }

            // Cleared before the delayed hide, so a marker tap within the 250 ms is treated as a
            // new selection.
            selectedMarker = null;

            // Hide the sliding panel after a short delay
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    view.hideSlidingPanel();
                }
            }, 250);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng)
    {
        String chosenHere = fragment.getString(R.string.map_choose_chosen_point);
        // The point is built from the tapped position with the localized "chosen point" label as
        // its name.
        Point chosenPoint = new Point(chosenHere, latLng);

        showChosenPoint(chosenPoint);
    }

    private void showChosenPoint(final Point point)
    {
        // Keep the previously chosen point in the search history
        if (chosenMarker != null && point.getType() != Point.COORDINATE)
        {
            PointHistory.addToSearchHistoryInBackground(chosenMarker.getData());
        }

        removeChosenMarker();

        // The marker options are built off the main thread, and the marker is added on the main
        // thread in onPostExecute.
        new AsyncTask<MarkerOptions, Void, MarkerOptions>()
        {
            @Override
            protected MarkerOptions doInBackground(MarkerOptions... params)
            {
                double lat = point.getLatitude();
                double lng = point.getLongitude();

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lng));
                options.data(point);
                options.icon(BitmapDescriptorFactory.fromResource(point.getNeutralIconRes()));

                return options;
            }

            @Override
            protected void onPostExecute(MarkerOptions options)
            {
                super.onPostExecute(options);

                // Create new marker
                chosenMarker = view.getMap().addMarker(options);

                // Setup information
                onMarkerClick(chosenMarker);
            }
        }.execute();
    }
}
