/*
 * Drives a journey detail screen. The constructor fills the view from the given Journey and then
 * asks the server for the journey's path geometry. The reply comes back through the
 * OnResponseListener methods. On success the parsed path parts are drawn on the map. On failure a
 * single part made of only the start and end coordinates is drawn instead. The view's callbacks
 * and the hosting screen's calls (options menu, map state, buy button) all act on the same view
 * and journey held in the fields.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.os.Handler;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;
import com.quarozo.Karlstadsbuss.modules.travelplanner.parsers.JourneyPathParser;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.JourneyDetailView;

import java.util.ArrayList;
import java.util.HashMap;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.ToastUtil;

public class JourneyDetailController
	implements OnResponseListener<JourneyPathPart>, JourneyDetailView.ViewListener
{
	private KBCoreActivity activity;
	private JourneyDetailView view;
	private Journey journey;

	public JourneyDetailController(KBCoreActivity activity, JourneyDetailView view, Journey journey)
	{
		this.activity = activity;
		this.view = view;
		this.journey = journey;

		// The text, line icons and route list are set before the path request is sent, so they do
		// not wait on the network.
		showJourney(this.journey);

		view.setupTrafficInfo(journey.getDeviations());

		// The path query takes the journey's result key as p0 and its sequence number as a string
		// as p1, e.g. sequence 3 is sent as "3".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("p0", journey.getJourneyResultKey());
		map.put("p1", journey.getSequenceNumber() + "");

		requestJourneyPath(map);
	}

	private void requestJourneyPath(HashMap<String, String> pathConfig)
	{
		// "tpjp" is the query sent to the server; the handler gets this controller as listener and
		// a JourneyPathParser for the reply.
		CommunicatorParams params = new CommunicatorParams("tpjp",
				pathConfig);
		ResponseHandler<JourneyPathPart> handler = new ResponseHandler<JourneyPathPart>(this,
				new JourneyPathParser());
		Communicator.getInstance().sendServerQuestion(activity, params, handler);
	}

	private void showJourney(Journey journey)
	{
		view.setFromAndToText(journey.getFromPoint().getName(), journey.getToPoint().getName(),
				journey.getViaPoint() != null ? journey.getViaPoint().getName() : null);
		view.setDateText(journey.getDepartureDate());
		view.setJourneyTimeText(journey.getTotalTime());
		// A journey with zero changes shows the localized "no changes" text instead of "0".
		view.setConnectionsText(journey.getNumChanges() > 0 ? journey.getNumChanges() + "" : activity.getString(R.string.search_journey_detail_no_changes));
		KBLineNumberUtils.addLineDetailedIcons(activity, view.getLinesPassing(),
				journey.getLineConnections());
		view.setupListView(journey.getRouteLinks());
		view.enableBuyButton(journey.getSalesRestriction());
	}

	@Override
	public void onDataSuccess(final Response<JourneyPathPart> response)
	{
		// new Handler() binds to the calling thread's Looper; the map is set up 250 ms later with
		// the parsed parts and true as the last flag.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				LatLng fromPoint = new LatLng(journey.getFromPoint().getLatitude(), journey.getFromPoint().getLongitude());
				LatLng toPoint = new LatLng(journey.getToPoint().getLatitude(), journey.getToPoint().getLongitude());
				view.setupMap(response.getParsedList(), fromPoint, toPoint, true);
			}
		}, 250);
	}

	@Override
	public void onDataFailure(SHError shError)
	{
		// One path part with id "0" holds just two coordinates, the from point then the to point,
		// so the map still gets a path when the query fails.
		ArrayList<JourneyPathPart> fakeParts = new ArrayList<JourneyPathPart>();
		ArrayList<LatLng> coord = new ArrayList<LatLng>();
		coord.add(new LatLng(journey.getFromPoint().getLatitude(), journey.getFromPoint().getLongitude()));
		coord.add(new LatLng(journey.getToPoint().getLatitude(), journey.getToPoint().getLongitude()));
		fakeParts.add(new JourneyPathPart("0", coord));

		// The parts are copied into a final list so the Runnable below can capture them.
		final ArrayList<JourneyPathPart> parts = new ArrayList<JourneyPathPart>(fakeParts.size());
		parts.addAll(fakeParts);

		// On this path the map is set up after 1500 ms and with false as the last flag.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				LatLng fromPoint = new LatLng(journey.getFromPoint().getLatitude(), journey.getFromPoint().getLongitude());
				LatLng toPoint = new LatLng(journey.getToPoint().getLatitude(), journey.getToPoint().getLongitude());
				view.setupMap(parts, fromPoint, toPoint, false);
			}
		}, 1500);
	}

	/**
	 * Re-applies the sales restriction to the buy button, which onBuyButtonClicked disables.
	 */
	public void enableBuyButton()
	{
		view.enableBuyButton(journey.getSalesRestriction());
	}

	@Override
	public void onMapClicked()
	{
		view.expandMapView();
	}

	@Override
	public void onBuyButtonClicked()
	{
		// The button is disabled before the purchase starts so a repeated tap does not start it
		// twice.
		view.disableBuyButton();
		activity.startTicketPurchase();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Favorite toggle: a journey not yet stored is added and gets the selected icon; one
		// already stored is removed and gets the plain icon. Only this item returns true; any
		// other item returns false so the caller can handle it.
		if (item.getItemId() == R.id.action_add_favorite)
		{
			FavoriteJourney favourite = new FavoriteJourney(journey.getFromPoint(), journey.getToPoint(),	journey.getViaPoint());
			if (!PointHistory.containsFavoriteJourney(favourite))
			{
				item.setIcon(R.drawable.fav_sel_bar);
				PointHistory.addJourneyToFavoritesInBackground(favourite);
				ToastUtil.showToast(activity, R.string.added_journey_to_favorites);
			}
			else
			{
				item.setIcon(R.drawable.fav_bar);
				PointHistory.removeFavoriteJourneyInBackground(favourite);
				ToastUtil.showToast(activity, R.string.removed_journey_to_favorites);
			}

			return true;
		}

		return false;
	}

	public boolean isMapExpanded()
	{
		return view.isMapExpanded();
	}

	public void closeMap()
	{
		view.closeMap();
	}
}
