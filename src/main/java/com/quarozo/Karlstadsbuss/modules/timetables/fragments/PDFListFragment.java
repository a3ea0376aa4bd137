package com.quarozo.Karlstadsbuss.modules.timetables.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.controllers.ListController;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDFManager;
import com.quarozo.Karlstadsbuss.modules.timetables.views.PDFListView;

import java.util.ArrayList;

/**
 * Shows the list of timetable PDFs. Data handed in before the view exists
 * is kept and passed to the controller once it is created.
 */
public class PDFListFragment extends KBCoreSupportFragment {

    private PDFManager pdfManager;
    private ListController listController;
    private ArrayList<PDF> pdfs = null;
    private boolean noData = false;

    @Override protected int logoResId() {
        return R.drawable.ic_menu;
    }

    @Override protected String toolbarTitle() {
        return getString(R.string.drawer_time_tables);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PDFListView view = (PDFListView) inflater.inflate(R.layout.fragment_pdf_list, container, false);
        // The controller gets whatever setupList or setupViewNoData buffered before the view
        // existed. setPDFManager must run before this, or the controller gets a null manager.
        listController = new ListController(getActivity(), view, pdfManager, pdfs, noData);
        return view;
    }

    /**
     * The list is always stored so that a controller built for a recreated view gets it.
     * Once a controller exists it also goes straight to that controller.
     */
    public void setupList(ArrayList<PDF> pdfs) {
        if (listController != null) {
            this.pdfs = pdfs;
            listController.setupList(pdfs);
        } else {
            this.pdfs = pdfs;
        }
    }

    public void setPDFManager(PDFManager pdfManager) {
        this.pdfManager = pdfManager;
    }

    /**
     * Stored like setupList, so that a controller built for a recreated view gets the flag.
     */
    public void setupViewNoData() {
        if (listController != null) {
            noData = true;
            listController.setupViewNoData();
        } else {
            noData = true;
        }
    }
}
