/*
 * Connects a PDF list view to the PDF manager. It registers as the view's listener, fills either
 * the list or the no-data view at construction, decides on each row click whether to download or
 * open a file, and forwards the manager's download callbacks to the view.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.controllers;

import android.content.Context;

import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDFManager;
import com.quarozo.Karlstadsbuss.modules.timetables.views.PDFListView;

import java.io.File;
import java.util.ArrayList;

public class ListController implements PDFManager.DownloadPdfListener, PDFListView.ViewListener {

	private PDFListView listView;
	private PDFManager pdfManager;

	public ListController(Context context, PDFListView view, PDFManager pdfManager, ArrayList<PDF> list, boolean showNoData) {
		this.listView = view;
		this.pdfManager = pdfManager;
		listView.setViewListener(this);

		// With a null list and showNoData false, the view is left untouched.
		if (list != null) {
			setupList(list);
		} else if (showNoData) {
			setupViewNoData();
		}
	}

	public void setupList(ArrayList<PDF> pdfs) {
		listView.setupListView(pdfs);
	}

	public void setupViewNoData() {
		listView.setupViewNoData();
	}

	@Override
	public void onTimetableClick(PDF pdf) {
		File f = pdf.getStorageFile();
		// A file counts as outdated when its content id is in the manager's outdated list; a
		// missing or outdated file is downloaded, and otherwise the stored copy is opened.
		boolean outdatedFile = pdfManager.getOutdatedFilesList().contains(pdf.getContentId());
        // If file has a newer version On server set outdated to true
		if (!f.exists() || outdatedFile) {
			pdfManager.downloadPdf(pdf, f, outdatedFile, this);
		} else {
			pdfManager.showPdf(pdf.getPDFStorageName());
		}
	}

	@Override
	public void loadingPDF(boolean enableTimetableClick) {
		// The flag is negated, so a true value turns list clicks off.
		listView.enableListClick(!enableTimetableClick);
	}

	@Override
	public void downloadProgressCallback(float progress) {
		listView.downloadProgress(progress);
	}

	@Override
	public void showDownloadProgressDialog() {
		listView.showDownloadProgressDialog();
	}

	@Override
	public void onDownloaded() {
		listView.setDownloadedSymbol();
	}

}
