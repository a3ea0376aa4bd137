/*
 * Hosts the travel planner search form and the round trip to the point picker. The three factories
 * differ in what they prefill: nothing, one point with a flag for which field it fills, or both
 * points. Each point is stored as JSON in the arguments. onCreateView creates the view and
 * controller once and hands the arguments to the controller. showSelectStationActivity launches
 * SearchPointActivity with request code 1, and onActivityResult passes the chosen point back to
 * the controller.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.SearchPointActivity;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.SearchMainJourneyController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchMainJourneyView;

import se.cytatia.bim.util.PrefUtil;

/**
 * Fragment for the search screen of the travel planner.
 */
public class SearchMainJourneyFragment extends KBCoreSupportFragment {

    public static final String FROM_POINT = "fromPoint";
    public static final String TO_POINT = "toPoint";
    public static final String IS_BUS_STOP_FROM = "isFromStop";
    public static final String POINT = "point";

    private SearchMainJourneyView view;
    private SearchMainJourneyController controller;
    /**
     * Set only by the no-argument factory and not kept in the arguments; logoResId uses it to
     * choose the menu icon over the back icon.
     */
    private boolean isRootScreen;

    public static SearchMainJourneyFragment newInstance() {
        SearchMainJourneyFragment fragment = new SearchMainJourneyFragment();
        fragment.isRootScreen = true;
        return fragment;
    }

    public static SearchMainJourneyFragment newInstance(boolean isFromStop, Point point) {
        SearchMainJourneyFragment fragment = new SearchMainJourneyFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(IS_BUS_STOP_FROM, isFromStop);
        // Points are stored as Gson JSON strings, so any reader must decode them from the matching
        // key.
        arguments.putString(POINT, new Gson().toJson(point));
        fragment.setArguments(arguments);
        return fragment;
    }

    public static SearchMainJourneyFragment newInstance(Point fromPoint, Point toPoint) {
        SearchMainJourneyFragment fragment = new SearchMainJourneyFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FROM_POINT, new Gson().toJson(fromPoint));
        arguments.putString(TO_POINT, new Gson().toJson(toPoint));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int logoResId() {
        return isRootScreen ? R.drawable.ic_menu : R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        return getString(R.string.drawer_travel_planner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and controller are kept across view recreation, so controller.create runs only
        // once per fragment instance and the same controller is reused.
        if (view == null) {
            view = (SearchMainJourneyView) inflater.inflate(R.layout.fragment_main_search_journey, container, false);
        }

        if (controller == null) {
            controller = new SearchMainJourneyController();
            controller.create(this, view, getArguments());
        }
        return view;
    }

    // Navigation

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches showSelectStationActivity; cancelled results and a missing intent
        // are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Point point = (Point) data.getSerializableExtra("selectedPoint");
            // If the result carries no fromStopClicked extra, the flag passed to the controller is
            // true.
            controller.onPointSelected(point, data.getBooleanExtra("fromStopClicked", true));
        }
    }

    public void showSelectStationActivity(boolean busStopFromWasClicked) {
        PrefUtil.clearClickedPosition(this.getContext());
        Intent intent = new Intent(this.getActivity(), SearchPointActivity.class);
        // onActivityResult reads a flag with this same key from the result to tell the controller
        // which field the point belongs to.
        intent.putExtra("fromStopClicked", busStopFromWasClicked);
        startActivityForResult(intent, 1);
    }
}
