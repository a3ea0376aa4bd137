/*
 * Loads the departures for one stop, passes them to DeparturesListFragment, and toggles the stop
 * as a favorite. loadDepartures builds the request parameters; when the device is online,
 * sendRequest passes them to the Communicator with a DeparturesParser. The result comes back
 * through onDataSuccess or onDataFailure. On success, an AsyncTask sorts the list and matches it
 * with traffic disruptions, then the fragment gets the list and the index of the first departure
 * that is not faded.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfoHandler;
import com.quarozo.Karlstadsbuss.modules.live.BusDeparture;
import com.quarozo.Karlstadsbuss.modules.live.DeparturesParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.NetworkUtils;

public class DeparturesListController implements OnResponseListener<BusDeparture>{
	
	private DeparturesListFragment fragment;
	private CommunicatorParams params;
	private Point point;
	
	DeparturesListController(DeparturesListFragment frag,Point point) {      
		this.fragment = frag;
		this.point = point;
    }
	
	
	void loadDepartures(KBCoreActivity act, Bundle bundle) {
		String StopId = bundle.getString(BusDeparture.IDENTIFIER_STOP_ID);

		// Load departures if online.
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("p0", StopId);
		// sendRequest sends this params field, so loadDepartures must run before any sendRequest
		// call, later refreshes included.
		params = new CommunicatorParams("tps2", attributes);
		if(NetworkUtils.isOnline(act))
			sendRequest(act);
		else {
			// Show dialog with internet error.
		    SHError sherror = new SHError(act.getString(R.string.default_communication_error_title), act.getString(R.string.default_error_body));
			fragment.showErrorDialogFragment(sherror, false);
		}
	}
	
	/**
	 * Callback executed if response is successful.
	 * 
	 * @see OnResponseListener
	 */
	@Override
	public void onDataSuccess(Response<BusDeparture> response) {
		// If no fragment is set, the response is dropped.
		if(fragment == null)
			return;
		
		fragment.showActionBtns();
		// Traffic info is shown only when the server returned no departures.
		fragment.setShowTrafficInfo(response.getParsedList().isEmpty());
		
		
		
		new AsyncTask<ArrayList<BusDeparture>, Void, ArrayList<BusDeparture>>() {	
			int firstUnfadedIndex;
			
			@Override
			@SafeVarargs
			protected final ArrayList<BusDeparture> doInBackground(ArrayList<BusDeparture>... params) {
				return processDepartures(params);				
			}
			
			@Override
			protected void onPostExecute(ArrayList<BusDeparture> result) {
				deliverResult(result);	
			}
			
			
			@SafeVarargs
			protected final ArrayList<BusDeparture> processDepartures(ArrayList<BusDeparture>... params) {
				
				// Sorted by minutes until departure, lowest first, so departed entries with
				// negative values come first. Collections.sort is stable, so equal times keep the
				// server order.
				Collections.sort(params[0], new BusDeparture.BusDepartureTimeDiffComparator());
		
				// Linear search for the first departure that isn't faded.
				this.firstUnfadedIndex = -1;
				
				for (int i = 0; i < params[0].size(); i++) {
					if(!params[0].get(i).isFadeCondition()) {
						this.firstUnfadedIndex = i;
						break;
					}
				}

				// Loop over each BusDeparture
				ArrayList<TrafficInfo> infos = TrafficInfoHandler.getInstance().getList();
				
				for(BusDeparture dep : params[0]) {
					ArrayList<TrafficInfo> currentInfos = new ArrayList<TrafficInfo>();
					for(TrafficInfo info : infos) {
						int[] lineForDisruption = info.getLinesAffected();
						// The break adds a disruption only once per departure, even if it lists
						// the same line twice. Each departure gets a new list, which is empty when
						// no disruption matches.
						for(int linenumber : lineForDisruption) {
							if(linenumber == dep.getLineNumber()) {
								currentInfos.add(info);
								break;
							}
						}
					}
					dep.setTrafficInfos(currentInfos);
				}
				// The sorted list is the same one the response holds, changed in place.
				return params[0];
			}

			protected void deliverResult(ArrayList<BusDeparture> results) {
				super.onPostExecute(results);
				// firstUnfadedIndex was set in doInBackground; AsyncTask makes that value visible
				// here on the UI thread.
				fragment.showDepartures(results, this.firstUnfadedIndex);
			}	
			
		}.execute(response.getParsedList());
	}
	
	/**
	 * Callback executed if response failed.
	 * 
	 * @see OnResponseListener
	 */
	@Override
	public void onDataFailure(SHError error) {
		if(fragment == null)
			return;
		
		fragment.showActionBtns();
		fragment.hideProgressBar();
	    fragment.showErrorDialogFragment(error, false);
	}
	
	
	
	void sendRequest(KBCoreActivity act) {		
		// The refresh button is greyed out before the request starts; both callbacks call
		// showActionBtns afterwards.
		fragment.grayOutRefreshBtn();
		
		OnResponseListener<BusDeparture> listener = this;
		DeparturesParser parser = new DeparturesParser();
		ResponseHandler<BusDeparture> handler = new ResponseHandler<BusDeparture>(listener, parser);
		Communicator.getInstance().sendServerQuestion(act, params, handler);
	}
	
	void toggleFavorite() {
		// Add to favorites if not already one, otherwise remove it
		if(!PointHistory.containsFavoritePoint(this.point)) {
			PointHistory.addPointToFavoritesInBackground(this.point);
			this.point.setFavorite(true);
			fragment.setFavoriteButtonIcon(true);
			fragment.showToast(R.string.added_point_to_favorites);
		} else {
			PointHistory.removeFavoritePointInBackground(this.point);
			this.point.setFavorite(false);
			fragment.setFavoriteButtonIcon(false);
			fragment.showToast(R.string.removed_point_to_favorites);
		}
	}

}
