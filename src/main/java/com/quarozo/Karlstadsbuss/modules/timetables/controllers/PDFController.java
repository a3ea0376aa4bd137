/*
 * Loads the list of timetable and line map PDFs and shows it in two tabbed list pages.
 * getPDFListFromServer builds a cache from the stored raw response, replays that cache when it is
 * valid, and asks the server for data, sending the saved timestamp. Each result is split by type
 * into the timetable fragment and the map fragment. New server data is also compared with the
 * cached response to prune or mark downloaded files, and is then saved along with its timestamp.
 * setupViewPager must run before any data or failure arrives, because those paths use the two
 * fragments it creates.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.controllers;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.http.CacheClient;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnCacheFetchedListener;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.modules.timetables.fragments.PDFListFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.fragments.PDFParentPagerFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDFManager;
import com.quarozo.Karlstadsbuss.modules.timetables.parsers.PDFParser;
import com.quarozo.Karlstadsbuss.modules.timetables.views.PDFParentView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import se.cytatia.bim.http.SHError;
import se.cytatia.resourceutil.FontUtils;

public class PDFController implements OnCacheFetchedListener<PDF>, OnResponseListener<PDF> {

	private PDFParser parser;
	private CacheClient<PDF> cache;
	private PDFParentView parentView;
	private PDFParentPagerFragment parentFragment;
	private PDFListFragment timetableFragment;
	private PDFListFragment mapFragment;
	private ArrayList<KBCoreSupportFragment> fragments = new ArrayList<KBCoreSupportFragment>();

	private TabPageIndicator tabIndicator;
	
	final int timetableIndex = 0, mapIndex = 1;

	private ViewPager viewPager;
	private PDFManager pdfManager;
	private int currentPage = 0;

	public PDFController(PDFParentPagerFragment parentFragment, PDFParentView parentView) {
		this.parentFragment = parentFragment;
		this.parentView = parentView;
		pdfManager = new PDFManager(this.parentFragment.getActivity());
	}

	public void getPDFListFromServer() {
		SharedPreferences prefs = CoreConstants.getPrefs();
		PDFParser cacheParser = PDFParser.createCacheParser();
		// The stored raw response is read under the cache tag with a "RawData" suffix and handed
		// to the cache client.
		String storedRawResponse = prefs.getString("timetablesResponseCache" + "RawData", "");
		cache = new CacheClient<PDF>(parentFragment.getActivity(), "timetablesResponseCache", this, cacheParser, storedRawResponse);
		fetchTimetables();
	}

	private void fetchTimetables() {
		// Response handler mode: 1 without cached data, 2 when the cache is also being read
		int parserId = 1;

		// When the cache is valid it is replayed first, so the lists can be filled through
		// onCachedDataFetched, and mode 2 tells the response handler that cached data is also in
		// play.
		if (cache.hasValidCachedData()) {
			Log.d("PDFController", "Has valid cache, initiate fetch from cache");
			cache.execute();
			parserId = 2;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// The saved timestamp is sent as parameter "p0" and is also given to the parser, whose
		// timestamp is later stored as the new cache tag.
		params.put("p0", cache.getSavedTimestamp());
		CommunicatorParams communicatorParams = new CommunicatorParams("tplc", params);
		parser = new PDFParser(cache.getSavedTimestamp());
		ResponseHandler<PDF> responseHandler = new ResponseHandler<PDF>(this, parser, parserId);

		Communicator.getInstance().sendServerQuestion(parentFragment.getActivity(), communicatorParams, responseHandler);
	}

	@Override
	public void onDataSuccess(Response<PDF> response) {
		// A reply carrying only the cache tag changes nothing here; the lists keep what the cache
		// replay set.
		if (response.isCacheTagOnly()) {
			Log.d("PDFController", "Server call returned with no new data, only timeStamp. Use data from cache");
		} else {
			Log.d("PDFController", "New timetable pdf data from server");
			setListsFromResponse(response);
			// The previous cached response is compared with the new one to delete saved files that
			// are no longer listed and to flag updated downloads as outdated; this happens before
			// the cache is rewritten below.
			Response<PDF> responseFromCache = cache.getResponse();
			pdfManager.removeFilesSavedButNoLongerInList(responseFromCache, response);
			pdfManager.markDownloadedFilesWhichHaveBeenUpdatesAsOutdated(responseFromCache, response);

			// The new raw data is stored together with the parser's timestamp, so the next fetch
			// sends that timestamp.
			if (parser != null) {
				Log.d("PDFController", "Storing new timetable pdf data from server in cache:\n" + response.getRawData() + "\n" + "under tag: " + parser.getTimestamp());
				cache.saveTimestamp(parser.getTimestamp());
				cache.sendToCache(response.getRawData());
			}
		}
	}

	@Override
	public void onDataFailure(SHError e) {
		// Both pages switch to their no-data view before the error dialog is shown.
		timetableFragment.setupViewNoData();
		mapFragment.setupViewNoData();
		parentView.showErrorDialog(e, false);
	}

	@Override
	public void onCachedDataFetched(Response<PDF> response) {
		Log.d("PDFController", "Data from cache loaded");
		setListsFromResponse(response);
	}

	private void setListsFromResponse(Response<PDF> response) {
		ArrayList<PDF> listFromCache = response.getParsedList();
		splitAndShowList(listFromCache);
	}

	private void splitAndShowList(ArrayList<PDF> tempList) {
		// For example, entries of types 0, 1, 0 and 2 give two timetables and two maps, each kept
		// in list order.
		ArrayList<PDF> timetables = new ArrayList<PDF>();
		ArrayList<PDF> maps = new ArrayList<PDF>();

		// Type 0 is a timetable, everything else is a line map
		for (PDF o : tempList) {
			if (o.getType() == 0) {
				timetables.add(o);
			} else {
				maps.add(o);
			}
		}

		timetableFragment.setupList(timetables);
		mapFragment.setupList(maps);
	}

	public void setupViewPager() {
		viewPager = (ViewPager) parentView.findViewById(R.id.pager);
		
		// A limit of 2 covers both pages, so the pager keeps both fragments alive while the other
		// page is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setPageMargin(10);
		
		timetableFragment = new PDFListFragment();
		mapFragment = new PDFListFragment();

		timetableFragment.setPDFManager(pdfManager);
		mapFragment.setPDFManager(pdfManager);
		
		// Insertion order sets the page positions and must match timetableIndex, mapIndex and the
		// order of the adapter's titles.
		fragments.add(timetableFragment);
		fragments.add(mapFragment);
		
		FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
		TimetablePagerAdapter pagerAdapter = new TimetablePagerAdapter(fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		
		tabIndicator = (TabPageIndicator) parentView.findViewById(R.id.indicator_tabs);
		ViewCompat.setElevation(tabIndicator, parentFragment.getResources().getDimension(R.dimen.view_elevation));
		
		tabIndicator.setViewPager(viewPager);
		// The indicator's first child holds the tab views, and each TextView tab gets the
		// FontUtils.getFGBook typeface.
		ViewGroup vg = (ViewGroup) tabIndicator.getChildAt(0);
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(FontUtils.getFGBook(parentFragment.getActivity()));
			}
		}
		// Page changes are observed through the indicator, which records the selected position in
		// currentPage.
		tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}
		});
	}

	/**
	 * Serves the prebuilt fragments by position. The page count is the number of titles, which is
	 * two, so fragments must hold at least two entries before the pager asks for items.
	 */
	class TimetablePagerAdapter extends FragmentPagerAdapter {
		private String[] titles = { parentFragment.getString(R.string.time_tables), parentFragment.getString(R.string.line_maps) };

		TimetablePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return fragments.get(pos);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}
}
