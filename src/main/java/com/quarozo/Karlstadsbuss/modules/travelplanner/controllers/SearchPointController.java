/*
 * Drives the stop search list: it loads all points from a local cache or from the server, sorts
 * them off the main thread, and hands them to the view together with favorites and search history.
 * The constructor starts loading. When the cache is valid it is read first, and its callback then
 * also asks the server, so the list can be drawn twice: once from cache and once from the reply.
 * Each selection is written to the search history and passed to the outer listener along with the
 * from/to flag. A long press on a recent item asks for confirmation before removing it, and the
 * scroll position is kept for the redraw.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.KBLocationUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.AllPointsParser;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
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
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchPointFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchPointView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.http.SHError;
import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.FabricEventConstants;

public class SearchPointController implements OnCacheFetchedListener<Point>, OnResponseListener<Point>, SearchPointView.ViewListener
{
    public static final String LATEST_SEARCH_FROM_BUS_STOP = "latestFromPoint";
    public static final String LATEST_SEARCH_TO_BUS_STOP = "latestToPoint";

    private CacheClient<Point> cache;
    private ArrayList<Point> points;
    private SearchPointFragment fragment;
    private SearchPointView view;
    private OnPointSelectedListener pointListener;
    /**
     * Passed unchanged to pointListener with every selection, so the listener can tell which end
     * of the trip the point is for.
     */
    private boolean isFromStop;

    /**
     * Only set after a history item is removed; until then it stays null and is passed as null to
     * view.setList.
     */
    private Parcelable scrollState;

    public SearchPointController(SearchPointFragment fragment, SearchPointView view, OnPointSelectedListener pointListener, boolean isFromStop)
    {
        this.fragment = fragment;
        this.view = view;
        this.pointListener = pointListener;
        this.isFromStop = isFromStop;

        view.setViewListener(this);

        SharedPreferences prefs = CoreConstants.getPrefs();

        AllPointsParser parser = new AllPointsParser();
        // The cache key and the preference key for the stored raw data ("busStopsResponseCache" +
        // "RawData") are the same ones the map controller uses, so both screens read the same
        // stored reply; an empty string is the default when nothing has been stored.
        cache = new CacheClient<Point>(this.fragment.getActivity(), "busStopsResponseCache", this, parser, prefs.getString("busStopsResponseCache" + "RawData", ""));
        loadPoints();
    }

    private void loadPoints()
    {
        // A valid cache is executed and reports back through onCachedDataFetched, which then calls
        // fetchFromServer; otherwise the server is asked straight away.
        if (cache.hasValidCachedData())
        {
            // If cache was still valid, no need to send server request
            cache.execute();
        }
        else
        {
            fetchFromServer();
        }
    }

    private void fetchFromServer()
    {
        // Mode 2 tells the response handler that cached data is already valid, and mode 1 that it
        // is not; the cache's saved timestamp goes out as parameter "p0" of the "tps1" request.
        int requestMode = cache.hasValidCachedData() ? 2 : 1;

        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("p0", cache.getSavedTimestamp());
        CommunicatorParams params = new CommunicatorParams("tps1", requestParams);

        AllPointsParser parser = new AllPointsParser();
        ResponseHandler<Point> handler = new ResponseHandler<Point>(this, parser, requestMode);
        Communicator.getInstance().sendServerQuestion(fragment.getActivity(), params, handler);
    }

    @Override
    public void onDataSuccess(Response<Point> response)
    {
        // An empty reply leaves the current list as it is, so points already shown from the cache
        // stay visible.
        if (response.getParsedList().size() != 0)
        {
            setPoints(response.getParsedList());
        }
    }

    @Override
    public void onDataFailure(SHError err)
    {
        // A failure is only logged; the list keeps whatever the cache supplied, or stays empty.
        Log.i(getClass().getSimpleName() + " - onDataFailure", err.getLabel() + "\n" + err.getDetailLabel());
    }

    @Override
    public void onCachedDataFetched(Response<Point> response)
    {
        // A null cache response skips the list update, but the server is still asked below.
        if (response != null)
        {
            setPoints(response.getParsedList());
        }

        fetchFromServer();
    }

    /**
     * Sorts the given list in place on a background thread, then on the main thread stores it and
     * redraws the list together with the history.
     */
    private void setPoints(final ArrayList<Point> newPoints)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Collections.sort(newPoints, new Point.IndexSectionListItemComparator());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // Points are assigned only after sorting, so the view never receives an unsorted
                // list; before the first call, points is null and refreshHistoryList passes null.
                points = newPoints;
                refreshHistoryList();
            }
        }.execute();
    }

    @Override
    public void onListChanged()
    {
        refreshHistoryList();
    }

    public void refreshHistoryList()
    {
        new AsyncTask<Void, Void, Void>()
        {
            // Fields of the task carry the background results over to onPostExecute on the main
            // thread.
            ArrayList<Point> favoritePoints, searchHistory;

            @Override
            protected Void doInBackground(Void... params)
            {
                favoritePoints = PointHistory.getFavoritePoints();
                searchHistory = PointHistory.getSearchHistory();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // Reads the points and scrollState fields as they are when the task finishes, not
                // as they were when it started.
                view.setList(points, favoritePoints, searchHistory, scrollState);
            }
        }.execute();
    }

    public void setupSearchView(CustomSearchField searchField)
    {
        // The search field starts with an empty suggestion list.
        view.setupSearchView(searchField, new ArrayList<Point>());
    }

    @Override
    public void onPointSelected(Point point)
    {
        // The selection is recorded in history before the listener is notified, so it appears
        // under recent items the next time the list is refreshed.
        PointHistory.addToSearchHistoryInBackground(point);
        pointListener.onPointSelected(point, isFromStop);
    }

    @Override
    public boolean onRecentItemLongPressed(final Point point)
    {
        // A 100 ms vibration confirms the long press; returning true below consumes the event.
        Vibrator v = (Vibrator) fragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);

        confirmRemoveHistoryItem(point);

        return true;
    }

    private void confirmRemoveHistoryItem(final Point point)
    {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(
                R.string.search_delete_history,
                R.string.search_delete_history_summary,
                R.string.ticket_list_consumed_dialog_positive_button_str,
                R.string.ticket_list_consumed_dialog_negative_button_str);

        dialog.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onPositiveButton()
            {
                // The dialog is dismissed only once the removal reports back; the scroll state is
                // captured first so the redrawn list stays at the same position.
                PointHistory.removePointSearchHistoryItem(point, new PointHistory.OnListChangedListener()
                {
                    @Override
                    public void onListChanged()
                    {
                        scrollState = view.getScrollState();
                        refreshHistoryList();

                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onNegativeButton()
            {
                dialog.dismiss();
            }

            @Override
            public void onDismiss()
            {
            }
        });

        dialog.show(fragment.getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onMyPositionClicked()
    {
        FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_MY_POSITION);
        // If network location is off, only the location-service error is shown and no position is
        // looked up.
        if (KBLocationUtils.isNetworkLocationEnabled(fragment.getContext()))
        {
            DeviceUtils.hideKeyboard(fragment.getActivity());

            LocationHandler handler = LocationHandler.getInstance(fragment.getContext());

            LatLng myLatLng = handler.getLatLng();

            // Without permission the request is sent with code 1 and this tap selects nothing;
            // with permission but no known position (null), nothing happens either.
            if (!handler.hasGrantedPermissions())
            {
                String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                ActivityCompat.requestPermissions(fragment.getActivity(), perms, 1);
            }
            else if (myLatLng != null)
            {
                // Create new point with current lat & lng
                Point myPoint = new Point(fragment.getString(R.string.search_my_position), myLatLng);

                // Going through onPointSelected means "my position" is also added to the search
                // history.
                onPointSelected(myPoint);
            }
        }
        else
        {
            KBLocationUtils.createLocationServiceError((KBCoreActivity) fragment.getActivity());
        }
    }

    @Override
    public void onChooseOnMapClicked()
    {
        FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_MAP);

        DeviceUtils.hideKeyboard(fragment.getActivity());
        // The keyboard is hidden first so it does not stay open over the map screen.
        fragment.onShowMapFragment();
    }
}
