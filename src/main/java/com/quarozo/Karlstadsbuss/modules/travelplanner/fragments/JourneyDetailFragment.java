/*
 * Shows the details of one journey and hosts its favourite toggle. newInstance stores the journey
 * as a serializable argument and logs an analytics event. onCreateView then builds a
 * JourneyDetailController from that argument. Menu selection, resume and back presses are
 * forwarded to that controller, which exists only after onCreateView has run.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.JourneyDetailController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.JourneyDetailView;

import se.cytatia.resourceutil.FabricEventConstants;

/**
 * Fragment showing a detailed view of a {@link com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey}.
 */
public class JourneyDetailFragment extends KBCoreSupportFragment {

    private JourneyDetailController controller;
    private MenuItem favoriteMenuItem;

    @Override
    protected String toolbarTitle() {
        return getString(R.string.search_journey_detail_title);
    }

    public static JourneyDetailFragment newInstance(Journey journey) {
        JourneyDetailFragment fragment = new JourneyDetailFragment();
        Bundle arguments = new Bundle();
        // Kept in the arguments so the fragment can read it again after being recreated;
        // onCreateView and onCreateOptionsMenu both read this key.
        arguments.putSerializable("journey", journey);
        fragment.setArguments(arguments);

        // Logged each time a detail fragment is created through this factory.
        FabricEventConstants.
                triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_TYPE_JOURNEY_DETAIL);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JourneyDetailView view = (JourneyDetailView) inflater.inflate(R.layout.fragment_detail_journey,
                container, false);
        controller = new JourneyDetailController((KBCoreActivity) getActivity(),
                view, (Journey) getArguments().getSerializable("journey"));
        // The controller becomes the view's listener, so view events reach it directly without
        // passing through this fragment.
        view.setViewListener(controller);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_search, menu);
        favoriteMenuItem = menu.findItem(R.id.action_add_favorite);
        // The favourite item is visible on this screen; its icon starts selected only when a
        // favourite with the same from, to and via points is already saved.
        favoriteMenuItem.setVisible(true);
        if (PointHistory.containsFavoriteJourney(new FavoriteJourney(((Journey) getArguments().getSerializable("journey")).getFromPoint(),
                ((Journey) getArguments().getSerializable("journey")).getToPoint(), ((Journey) getArguments().getSerializable("journey")).getViaPoint()))) {
            favoriteMenuItem.setIcon(R.drawable.fav_sel_bar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return controller.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the buy button each time the fragment resumes.
        controller.enableBuyButton();
    }

    @Override
    public boolean handleOnBackPressed() {
        // Returning true consumes the press so that an expanded map collapses first; false lets
        // the default back handling run.
        if (controller.isMapExpanded()) {
            controller.closeMap();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }
}
