/*
 * Hosts the timetable pager. onCreateView inflates a layout whose root is a PDFParentView and
 * keeps it. onActivityCreated then hands this fragment and that view to a new PDFController, which
 * sets up the view pager and then requests the PDF list from the server. The view field must be
 * set before onActivityCreated runs, and the fragment lifecycle calls onCreateView first.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.controllers.PDFController;
import com.quarozo.Karlstadsbuss.modules.timetables.views.PDFParentView;

/**
 * This is the class acting as parent in the page ViewPager
 */
public class PDFParentPagerFragment extends KBCoreSupportFragment {
	private PDFParentView parentView;

    @Override protected int logoResId() {
        return R.drawable.ic_menu;
    }

    @Override protected String toolbarTitle() {
        return getString(R.string.drawer_time_tables);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		parentView = (PDFParentView) view;
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		PDFController parentController = new PDFController(this, parentView);

        parentController.setupViewPager();
        parentController.getPDFListFromServer();
	}
}
