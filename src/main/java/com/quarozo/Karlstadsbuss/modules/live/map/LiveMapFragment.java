/*
 * Hosts the live map screen and forwards its lifecycle steps to a LiveMapController. The map view
 * and controller are created on the first onCreateView and kept for the fragment's lifetime, so
 * later view creations only resume the controller. Connectivity monitoring is tied to onStart and
 * onStop as a pair. The toolbar's list action first makes the panel call, then hands over to the
 * host activity's list screen. The host must be a MainActivity, since onAttach casts to it.
 */
package com.quarozo.Karlstadsbuss.modules.live.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;

/**
 * The live mode map fragment. Most of its work is delegated to LiveMapController.
 */
public class LiveMapFragment extends KBCoreSupportFragment {

    private LiveMapController controller;
    private LiveMapView mapView;
    private MainActivity activity;
    private Menu menu;

    public LiveMapFragment() {
    }

    /**
     * Delegates to the controller, which exists only after the first onCreateView.
     */
    @Override
    protected int logoResId() {
        return controller.getLogoResId();
    }

    @Override
    protected String toolbarTitle() {
        return controller.getToolbarTitle();
    }

    public static KBCoreSupportFragment newInstance() {
        return new LiveMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reused on later calls so the map layout is not inflated again when the fragment's view
        // is recreated.
        if (mapView == null) {
            mapView = (LiveMapView) inflater.inflate(
                    R.layout.fragment_live_map, container, false);
        }
        if (controller == null) {
            controller = new LiveMapController(this, mapView, getArguments());
            // Done once, together with creating the controller.
            controller.ensureMapFragment();
        }
        // Runs on every view creation, including when the existing view is reused.
        controller.resume();
        return mapView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.refreshMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.hideKeyboardAndList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        controller.hideMagicButtonAndList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver is active only while the
        // fragment is started.
        controller.registerConnectivityReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.unregisterConnectivityReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the panel is expanded no menu is set up, and the menu field keeps its previous
        // value.
        if (!controller.isPanelExpanded()) {
            super.onCreateOptionsMenu(menu, inflater);
            this.menu = menu;
            // Takes the item at index 1, so the menu set up by the superclass must hold at least
            // two items.
            MenuItem item = menu.getItem(1);
            item.setIcon(R.drawable.ic_action_list);
            item.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_live_list) {
            // The same call that hideSlidingPanel makes, issued before the delayed switch to the
            // list.
            controller.onMapClick(null);
            // Switch to the list view after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.onLiveListButtonClicked();
                }
            }, 400);

            return true;
        } else return false;
    }

    public void showListBtn() {
        // Does nothing until onCreateOptionsMenu has stored a menu; it matches items by id rather
        // than by the fixed index used there.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.action_live_list)
                    menu.getItem(i).setVisible(true);
            }
        }
    }

    public void hideSlidingPanel() {
        controller.onMapClick(null);
    }

    @Override
    public boolean handleOnBackPressed() {
        return controller.handleBackPress();
    }

    public void fetchTrafficInfo() {
        activity.fetchTrafficInfo();
    }

    public void resetLogo() {
        activity.setLogoDrawable(R.drawable.ic_menu);
    }
}
