/*
 * Shows the results of a journey search. newInstance packs origin, destination, via point,
 * date-time and direction into the argument bundle, both as flat string identifiers and as Gson
 * JSON copies of whole points. onCreateView builds the view and a controller from those arguments
 * and sets the controller as the view's listener. Menu selection and resume are then handed to
 * that controller, so both depend on onCreateView having run first. onCreateOptionsMenu rebuilds
 * the points from JSON to decide which favorite icon to show.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.SearchResultJourneyController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchResultJourneyView;

public class SearchResultJourneyFragment extends KBCoreSupportFragment {

    private SearchResultJourneyView view;
    private SearchResultJourneyController controller;

    public SearchResultJourneyFragment() {

    }

    /**
     * A coordinate point is stored as latitude and longitude joined by '#', so latitude 59.4 and
     * longitude 13.5 give "59.4#13.5"; any other point is stored by its id. Every bundle value is
     * a string, including the type and the direction int. fromPoint and toPoint are dereferenced,
     * so they must not be null.
     */
    public static SearchResultJourneyFragment newInstance(Point fromPoint, Point toPoint, int searchDeparture, String dateTime, Point viaPoint) {
        SearchResultJourneyFragment fragment = new SearchResultJourneyFragment();
        Bundle args = new Bundle();

        if(fromPoint.isCoordinate()) {
            args.putString(Journey.IDENTIFIER_FROM_POINT_ID, fromPoint.getLatitude() + "#" + fromPoint.getLongitude());
        }
        else {
            args.putString(Journey.IDENTIFIER_FROM_POINT_ID, fromPoint.getId() + "");
        }

        args.putString(Journey.IDENTIFIER_FROM_POINT_TYPE, fromPoint.getType() + "");

        if(toPoint.isCoordinate()) {
            args.putString(Journey.IDENTIFIER_TO_POINT_ID, toPoint.getLatitude() + "#" + toPoint.getLongitude());
        }
        else {
            args.putString(Journey.IDENTIFIER_TO_POINT_ID, toPoint.getId() + "");
        }

        args.putString(Journey.IDENTIFIER_TO_POINT_TYPE, toPoint.getType() + "");
        args.putString(Journey.IDENTIFIER_VIA_POINT_ID, "");
        args.putString(Journey.IDENTIFIER_DATE_TIME, dateTime);
        args.putString(Journey.IDENTIFIER_DIRECTION, searchDeparture + "");
        // Whole points are serialized so that onCreateOptionsMenu can rebuild the exact
        // from/to/via combination later without another lookup.
        Gson gson = new Gson();
        args.putString(Journey.FROM_POINT, gson.toJson(fromPoint));
        args.putString(Journey.TO_POINT, gson.toJson(toPoint));
        args.putString(Journey.VIA_POINT, gson.toJson(viaPoint));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View and controller are cached in fields, so a repeated onCreateView on the same
        // fragment instance reuses both instead of creating a second controller. The listener is
        // still reassigned on every call.
        if (view == null) {
            view = (SearchResultJourneyView) inflater.inflate(R.layout.fragment_search_result_journey, container, false);
        }
        if (controller == null) {
            controller = new SearchResultJourneyController(this, view, getArguments());
        }
        view.setViewListener(controller);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_search, menu);
        // The favorite action is always made visible. Its icon switches to the selected drawable
        // only when this from/to/via combination is already stored as a favorite journey.
        MenuItem menuItem = menu.findItem(R.id.action_add_favorite).setVisible(true);
        Gson gson = new Gson();
        // Relies on arguments having been set through newInstance; without them getArguments()
        // returns null and this throws.
        Point fromPoint = gson.fromJson(getArguments().getString(Journey.FROM_POINT), Point.class);
        Point toPoint = gson.fromJson(getArguments().getString(Journey.TO_POINT), Point.class);
        Point viaPoint = gson.fromJson(getArguments().getString(Journey.VIA_POINT), Point.class);
        FavoriteJourney favoriteJourney = new FavoriteJourney(fromPoint, toPoint, viaPoint);
        if(PointHistory.containsFavoriteJourney(favoriteJourney)) {
            menuItem.setIcon(R.drawable.fav_sel_bar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // controller is null until onCreateView has run.
        return controller.onOptionsItemSelected(item);
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        return getString(R.string.search_results_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the buy button every time the fragment comes back to the foreground.
        controller.enableBuyButton();
    }
}
