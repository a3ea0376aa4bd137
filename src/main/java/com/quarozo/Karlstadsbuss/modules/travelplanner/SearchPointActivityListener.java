package com.quarozo.Karlstadsbuss.modules.travelplanner;

import com.quarozo.Karlstadsbuss.core.allpoints.OnPointSelectedListener;

/**
 * Listener for receiving events from the point search activity
 */
public interface SearchPointActivityListener extends OnPointSelectedListener {

    // Show fragment for selecting point on a map
    void onShowMapFragment(boolean fromStopClicked);

}
