/*
 * A RelativeLayout that lists PDF timetables, shows a progress bar until data arrives, passes row
 * taps to a ViewListener and owns a horizontal progress dialog for downloads. onFinishInflate must
 * run before any other method, because the setup and progress methods all use the views and the
 * dialog it creates. onItemClick remembers the tapped row's downloaded icon so that
 * setDownloadedSymbol can reveal it once a download finishes.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.modules.timetables.adapters.PDFListAdapter;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;

import java.util.ArrayList;

public class PDFListView extends RelativeLayout implements AdapterView.OnItemClickListener {

	private ArrayList<PDF> pdfs;
	private ProgressDialog progressDialog;
	private PDFListAdapter adapter;
	private ViewListener viewListener;
	private View downloadedIcon;
	private ListView listView;
	private View progressBar;

	public interface ViewListener {
		public void onTimetableClick(PDF pdf);
	}
	
	public PDFListView(Context context) {
		super(context);
	}

	public PDFListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PDFListView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public void setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These lookups only work once the layout's children exist, so the list, progress bar and
		// dialog stay null until inflation ends.
		listView = (ListView) findViewById(android.R.id.list);	
		progressBar = findViewById(R.id.progressBar);
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	public void setupViewNoData() {		
		// This only acts while no list has been set, so it never replaces data from setupListView;
		// it installs an empty adapter and no click listener.
		if(pdfs == null) {
			listView.setEmptyView(findViewById(android.R.id.empty));
			progressBar.setVisibility(GONE);
			pdfs = new ArrayList<PDF>();
			adapter = new PDFListAdapter(getContext(), R.layout.row_item_pdf, pdfs);
			listView.setAdapter(adapter);
		}
	}
	
	public void setupListView(ArrayList<PDF> pdfs) {
		listView.setEmptyView(findViewById(android.R.id.empty));
		progressBar.setVisibility(GONE);
		// The adapter is built on this same list, so a row position in onItemClick indexes it
		// directly.
		this.pdfs = pdfs;		
		adapter = new PDFListAdapter(getContext(), R.layout.row_item_pdf, pdfs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		// setViewListener must have been called before a row can be tapped.
		PDF pdf = pdfs.get(pos);
		// The icon of the tapped row is kept until setDownloadedSymbol shows it.
		downloadedIcon = view.findViewById(R.id.row_pdf_downloaded_icon);
		viewListener.onTimetableClick(pdf);
	}
	
	public void enableListClick(boolean enable) {
		listView.setEnabled(enable);
		if(enable) {
			progressDialog.dismiss();
		}		
	}
	
	public void downloadProgress(float progress) {
		// progress is a fraction: 0.5 gives 50, 0.995 truncates to 99 and keeps the dialog open,
		// and 1.0 gives 100 and dismisses it.
		int percent = (int)(progress*100);
		progressDialog.setProgress(percent);
		if(percent > 99) {
			progressDialog.dismiss();
		}
	}
	
	public void showDownloadProgressDialog() {
		progressDialog.setProgress(1);
		progressDialog.show();
	}
	
	public void setDownloadedSymbol(){
		if(downloadedIcon != null){
			downloadedIcon.setVisibility(View.VISIBLE);
			// Clearing the reference makes each tap mark at most one row.
			downloadedIcon = null;
		}
	}
}
