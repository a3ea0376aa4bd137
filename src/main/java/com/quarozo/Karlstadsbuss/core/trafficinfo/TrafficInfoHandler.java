/*
 * Fetches traffic info from the server through one shared handler, keeps the latest list sorted
 * highest prio first, and passes results or errors to a single registered listener. fetchData
 * builds a fresh cache client and parser for each request and passes this object as the response
 * callback. On success, the parser's timestamp is saved through that cache client and the stored
 * list is replaced. fetchData must run before any callback, because both callbacks rely on the
 * cacheClient and parser it sets.
 */
package com.quarozo.Karlstadsbuss.core.trafficinfo;

import android.app.Activity;

import com.quarozo.Karlstadsbuss.core.KBLog;
import com.quarozo.Karlstadsbuss.core.http.CacheClient;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import se.cytatia.bim.http.SHError;

/**
 * Singleton handling the traffic info fetching. 
 * In order to get data, a DataRetrievedListener must be set.
 * 
 * Initializing the fetch can be done with #fetchData(activity)
 *
 */
public final class TrafficInfoHandler implements OnResponseListener<TrafficInfo> {

	// fetch
	private CacheClient<TrafficInfo> cacheClient;	
	private TrafficInfoParser parser;

	// data
	private static volatile TrafficInfoHandler instance;
	private ArrayList<TrafficInfo> trafficInfos = new ArrayList<TrafficInfo>();
	
	// interface
	private DataRetrievedListener listener;
	
	/**
	 * Gets the single instance of this class
	 * @return instance
	 */
	public static TrafficInfoHandler getInstance(){
		// The instance is created lazily on the first call and returned on every later call, so
		// its list and listener are shared by all callers.
		if (instance == null)
			instance = new TrafficInfoHandler();
		return instance;
	}	
	
	private TrafficInfoHandler(){
	}
	
	public void setDataRetrievedListener(DataRetrievedListener listener) {
		// Only one listener is held, so a new one replaces the old. With null, results are still
		// stored but nobody is notified.
		this.listener =  listener;
		
	}
	/**
	 * Fetch data from server (may be cached)
	 * @param activity The activity used for the request
	 */
	public void fetchData(Activity activity) {
		cacheClient = new CacheClient<TrafficInfo>(activity, "trafficInfoResponseCache");
		
		// construct client
		HashMap<String, String> params = new HashMap<>();
		params.put("p0", "");
		parser = new TrafficInfoParser();
		CommunicatorParams reqInfo = new CommunicatorParams("tpti", params);
		ResponseHandler<TrafficInfo> responseHandler = new ResponseHandler<>(this, parser, 1);
		
		// send request
		Communicator.getInstance().sendServerQuestion(activity, reqInfo, responseHandler);
	}

	@Override
	public void onDataSuccess(Response<TrafficInfo> response) {
		// The save call is skipped when the parsed timestamp is null or empty.
		if(parser.getTimestamp() != null && parser.getTimestamp().length() > 0) {
			cacheClient.saveTimestamp(parser.getTimestamp());
		}
		
		updateTrafficInfos(response.getParsedList());
	}

	private void updateTrafficInfos(ArrayList<TrafficInfo> list) {
		// The response's own list is kept and sorted in place. The comparator reverses ascending
		// prio order, so prios 1, 3, 2 come out as 3, 2, 1.
		trafficInfos = list;
		Collections.sort(trafficInfos, TrafficInfo.getHighestPrioFirstComparator());
		if(listener != null) {
			listener.onTrafficInfoRetrieved(trafficInfos);
		}
	}

	@Override
	public void onDataFailure(SHError error) {
		KBLog.i("TrafficInfoHandler", "TrafficInfoFetcher -- onDataFailure --\n"
				+ error.getDetailLabel());
		// A failure leaves the previously stored list untouched.
		if(this.listener != null) {
			listener.onTrafficInfoCallFail(error);
		}
	}
	
	/**
	 * Returns the held list itself, not a copy; it is empty until the first successful fetch.
	 */
	public ArrayList<TrafficInfo> getList() {
		return trafficInfos;
	}
	
	public interface DataRetrievedListener {
		public void onTrafficInfoRetrieved(ArrayList<TrafficInfo> trafficInfos);
		public void onTrafficInfoCallFail(SHError error);
	}
}
