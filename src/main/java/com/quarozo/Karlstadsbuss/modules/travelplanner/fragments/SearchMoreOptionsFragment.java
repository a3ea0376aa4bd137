/*
 * Shows the advanced search options and forwards each option event from the view to a
 * SearchMoreOptionsController. Choosing a via station opens SearchPointActivity with request code
 * 1. The returned point goes through onPointSelected to the controller as the via point. A back
 * press first has the controller save the options and then pops this fragment off the back stack.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.OnPointSelectedListener;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.SearchPointActivity;
import com.quarozo.Karlstadsbuss.modules.travelplanner.controllers.SearchMoreOptionsController;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchMoreOptionsView;

import se.cytatia.bim.util.PrefUtil;

/**
 * Fragment for giving the user more options for a travel search.
 */
public class SearchMoreOptionsFragment extends KBCoreSupportFragment implements OnPointSelectedListener,
        SearchMoreOptionsView.ViewListener {

    /**
     * Created in onCreateView, so every view callback below needs the view to exist first.
     */
    SearchMoreOptionsController controller;

    public static SearchMoreOptionsFragment newInstance() {
        SearchMoreOptionsFragment fragment = new SearchMoreOptionsFragment();
        // The bundle stays empty; it gives the fragment an arguments object without carrying any
        // value.
        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SearchMoreOptionsView view = (SearchMoreOptionsView) inflater.inflate(
                R.layout.fragment_search_more_options, container, false);
        // This fragment is the view's listener and passes each event on to the controller.
        view.setListener(this);
        controller = new SearchMoreOptionsController(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onShortTravel() {
        controller.onShortTravel();
    }

    @Override
    public void onFewChanges() {
        controller.onFewChanges();
    }


    @Override
    public void onMultipleBusOperators() {
        controller.onMultipleBusOperators();
    }

    @Override
    public void onSingleBusOperator() {
        controller.onSingleBusOperator();
    }

    @Override
    public void onResetClicked() {
        controller.onResetClicked();
    }

    @Override
    public boolean handleOnBackPressed() {
        // The options are saved before the fragment is removed; returning true stops any further
        // back handling by the host.
        controller.setAdvancedOptions();
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onChooseStationClicked() {
        PrefUtil.clearClickedPosition(this.getContext());
        Intent intent = new Intent(this.getActivity(), SearchPointActivity.class);
        // Always false here, because on this screen the picker is used only to choose the via
        // point.
        intent.putExtra("fromStopClicked", false);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onPointSelected(Point point, boolean isFrom) {
        // The isFrom flag is ignored, so any selected point becomes the via point.
        controller.onSetViaPoint(point);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches onChooseStationClicked; a cancelled pick or missing data leaves
        // the options unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Point point = (Point) data.getSerializableExtra("selectedPoint");
            onPointSelected(point, data.getBooleanExtra("fromStopClicked", true));
        }
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        return "Flera val";
    }
}
