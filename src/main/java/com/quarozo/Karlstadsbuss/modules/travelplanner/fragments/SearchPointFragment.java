/*
 * Shows the station search screen, with a toolbar search field and a list of past and favourite
 * stations, and opens the map on request. The isFromStop flag comes from newInstance or the
 * arguments and is passed to the controller and to the host's map callback. onCreateView creates
 * the view and controller once. onActivityCreated then connects the toolbar search field to that
 * controller.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.SearchPointActivityListener;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.SearchPointController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchPointView;

import se.cytatia.bim.ToolbarFragmentActivity;

/**
 * Fragment that showing an option for searching the map and a list of recent and favorite stations.
 */
public class SearchPointFragment extends KBCoreSupportFragment {

    private boolean isFromStop;

    /**
     * Set in onAttach by casting the host context, so the host must implement
     * SearchPointActivityListener or the cast throws a ClassCastException.
     */
    private SearchPointActivityListener listener;

    private SearchPointView view;
    private SearchPointController controller;

    @Override
    protected String toolbarTitle() {
        return getString(R.string.default_pref_string);
    }

    /**
     * isFromStop is set on the instance here and also stored in the arguments bundle.
     */
    public static SearchPointFragment newInstance(boolean isFromStop) {
        SearchPointFragment fragment = new SearchPointFragment();
        fragment.isFromStop = isFromStop;

        Bundle arguments = new Bundle();
        arguments.putBoolean("isFromStop", isFromStop);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SearchPointActivityListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The argument value takes precedence; the field value is used only as the fallback
            // when the key is missing.
            isFromStop = getArguments().getBoolean("isFromStop", isFromStop);
        }
        // The view and controller are reused when the view is recreated, but the history list is
        // refreshed every time.
        if (view == null) {
            view = (SearchPointView) inflater.inflate(R.layout.fragment_search_bus_stop, container, false);
        }
        if (controller == null) {
            controller = new SearchPointController(this, view, listener, isFromStop);
        }

        controller.refreshHistoryList();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the controller used here already exists; the host activity
        // must be a ToolbarFragmentActivity.
        CustomSearchField customSearchView = (CustomSearchField) ((ToolbarFragmentActivity) this.getActivity())
                .showCustomActionBarWithSearchBar();
        controller.setupSearchView(customSearchView);
    }

    public void onShowMapFragment() {
        // Forwards the flag so the host opens the map for the same field this search was started
        // for.
        listener.onShowMapFragment(isFromStop);
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }
}
