/*
 * Downloads timetable PDFs into local files, opens them in an external viewer, and tracks which
 * downloaded files are outdated. The outdated set is a JSON array of content ids kept in shared
 * preferences under outdatedTimetables. A list refresh adds ids to it, and a successful download
 * removes its own id. Download state is reported through DownloadPdfListener from the HTTP
 * response handler.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.objects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.http.Response;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;

import se.cytatia.bim.util.ToastUtil;

@SuppressWarnings("WeakerAccess")
public class PDFManager {
	private Context context;
	
	public PDFManager(Context context){
		this.context = context;
	}

	/**
	 * Offline, useExisting opens the already saved file by name; otherwise a generic error toast
	 * is shown. In both cases no request is made.
	 */
	public void downloadPdf(final PDF pdf, final File file, final boolean useExisting, final DownloadPdfListener listener) {
        if (!isNetworkAvailable()) {
            if (useExisting) {
                showPdf(file.getName());
            } else {
                ToastUtil.showToast(context, R.string.default_error_body);
            }
            return;
        }
		fetchPdf(pdf, file, useExisting, listener);
	}

	private void fetchPdf(final PDF pdf, final File file, final boolean useExisting, final DownloadPdfListener listener) {
		listener.loadingPDF(true);
        listener.showDownloadProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		String[] allowedTypes = new String[] { "application/pdf" };
		client.get(pdf.getUrl(), new BinaryHttpResponseHandler(allowedTypes) {

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// Reports a fraction, not a percent: 512 of 2048 bytes gives 0.25.
				listener.downloadProgressCallback((float) bytesWritten / (float) totalSize);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] binaryData, Throwable error) {
				listener.loadingPDF(false);
				// A 404 only shows a toast; the file is neither opened nor deleted, even with
				// useExisting.
				if(statusCode == 404){
					ToastUtil.showToast(context, R.string.no_pdf_available_at_server);
				}
				else if(useExisting){
					showPdf(file.getName());
				}
				else{
					ToastUtil.showToast(context, R.string.default_error_body);
					// Deleting the file keeps isDownloaded false for this entry after a failed
					// fetch.
					file.delete();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] binaryData) {
				listener.loadingPDF(false);
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(binaryData);
					out.flush();
					out.close();
				} catch (IOException e) {
					// A failed write also deletes the file and skips the viewer and the
					// outdated-set update.
					file.delete();
					ToastUtil.showToast(context, e.getLocalizedMessage());
					return;
				}
				listener.onDownloaded();
				showPdf(file.getName());
				// The fresh copy is no longer outdated, so its id is dropped from the stored set
				// and written back.
				HashSet<Integer> outdated = getOutdatedFilesList();
				outdated.remove(pdf.getContentId());

				Gson gson = new Gson();
				SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
				editor.putString("outdatedTimetables", gson.toJson(outdated));
				editor.apply();
			}
		});
	}
	
	/**
	 * Opens the named file through a content URI in any app that handles application/pdf. With no
	 * such app, a store search for a PDF reader is opened and a toast explains why; if that also
	 * fails, nothing happens.
	 */
	public void showPdf(String fileName){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri contentUri = Uri.parse("content://se.cytatia.kbcore/"+fileName);
		intent.setDataAndType(contentUri, "application/pdf");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException e){
			try {
				Uri marketUri = Uri.parse("https://play.google.com/store/search?q=adobe%20pdf");
				Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				ToastUtil.showToast(context, R.string.no_pdf_reader_available);
			} catch (Exception ignored) {
				//NOTE: Do NOTHING!
			}
		}
	}
	
	/**
	 * Deletes the saved file of every old entry whose content id is missing from the fresh list; a
	 * null old list means there is nothing to compare.
	 */
	public void removeFilesSavedButNoLongerInList(Response<PDF> oldPDFs, Response<PDF> freshPDFs) {
		if(oldPDFs == null){
			return;
		}
		for(PDF oldPDF: oldPDFs.getParsedList()){
			if(!freshPDFs.getParsedList().contains(oldPDF)){
				File fileToDelete = oldPDF.getStorageFile();
				fileToDelete.delete();
			}
		}
		
	}
	
	public void markDownloadedFilesWhichHaveBeenUpdatesAsOutdated(Response<PDF> oldPDFs, Response<PDF> freshPDFs) {
		if(oldPDFs == null){
			return;
		}
		ArrayList<PDF> oldList = oldPDFs.getParsedList();
		ArrayList<PDF> newList = freshPDFs.getParsedList();
		HashSet<Integer> outdated = getOutdatedFilesList();
		for(PDF oldPDF: oldList){
			if(newList.contains(oldPDF)){
				// contains and indexOf match by content id, so this gets the fresh entry with the
				// same id to compare update times.
				PDF newPDF = newList.get(newList.indexOf(oldPDF));
				if(oldPDF.isUpdated(newPDF)){
					outdated.add(newPDF.getContentId());
				}
			}
		}

		Gson gson = new Gson();
		SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
		editor.putString("outdatedTimetables", gson.toJson(outdated));
		editor.apply();
	}
	public HashSet<Integer> getOutdatedFilesList() {
		SharedPreferences prefs = CoreConstants.getPrefs();
		Gson gson = new Gson();
		// The string null is the default when nothing is stored, and then an empty set is
		// returned.
		String json = prefs.getString("outdatedTimetables", "null");
		Type type = new TypeToken<HashSet<Integer>>(){}.getType();
		HashSet<Integer> hashSet = new HashSet<>();
		return (json.equals("null")) ? hashSet : (HashSet<Integer>) gson.fromJson(json, type);
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Any active network counts, whether or not it is connected.
		return networkInfo != null;
	}

	/**
	 * Callbacks for one download: loadingPDF(true) and the progress dialog before the request,
	 * fractions while it runs, loadingPDF(false) on every outcome, and onDownloaded only after the
	 * file is written.
	 */
	public interface DownloadPdfListener {
		void loadingPDF(boolean enable);
		void downloadProgressCallback(float percentage);
        void showDownloadProgressDialog();
        void onDownloaded();
	}
}
