package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.OnPointSelectedListener;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.SearchPointMapController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchPointMapView;

import se.cytatia.bim.ToolbarFragmentActivity;

/**
 * A map fragment that shows the map for users of the travel planner.
 */
public class SearchPointMapFragment extends KBCoreSupportFragment {

    private OnPointSelectedListener listener;
    private boolean isFromStop;
    private SearchPointMapController controller;

    @Override
    protected String toolbarTitle() {
        return getString(R.string.map_choose_title);
    }

    /**
     * The listener and flag are passed in directly. The flag is also stored in the arguments, so
     * that a fragment the system restores gets it back.
     */
    public static SearchPointMapFragment newInstance(OnPointSelectedListener listener, boolean isFromStop) {
        SearchPointMapFragment fragment = new SearchPointMapFragment();
        fragment.listener = listener;
        fragment.isFromStop = isFromStop;
        Bundle arguments = new Bundle();
        arguments.putBoolean("isFromStop", isFromStop);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (listener == null) {
            // Restored by the system: the host activity is the listener that newInstance was given.
            listener = (OnPointSelectedListener) getActivity();
            isFromStop = getArguments().getBoolean("isFromStop");
        }
        SearchPointMapView view = (SearchPointMapView) inflater.inflate(R.layout.fragment_map, container, false);
        controller = new SearchPointMapController(this, listener, isFromStop, view);
        // The controller adds the map only when it is not already present.
        controller.createMapFragmentIfNeeded();
        return view;
    }

    /**
     * Hides the custom action bar, which SearchPointFragment uses for its search field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ToolbarFragmentActivity) this.getActivity()).hideCustomActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded so the controller can resume and pause with the fragment.
        controller.doResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.doPause();
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }
}
