/*
 * Wraps the Google Analytics app Tracker held by AnalyticsTrackers in a lazily created singleton,
 * and sends one event hit per call. The constructor initializes AnalyticsTrackers with the given
 * context, so callers reach the send methods only after getInstance has run once. Each send method
 * fetches the app tracker through getGoogleAnalyticsTracker, builds an event with a fixed
 * category, the given or fixed action and a null label, and sends it. The category and action
 * constants are public so that callers can pass the action values.
 */
package se.cytatia.resourceutil;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends analytics to Google Analytics for this kb app.
 * 
 */
public class KarlstadsbussApplicationTracker {
	public static final String TAG = "KarlstadsbussApplicationTracker";
	
	public static final String CATEGORY_DID_BECOME_ACTIVE = "DidBecomeActive";
	public static final String CATEGORY_BUY_TICKET = "BuyTicket";
	public static final String CATEGORY_SHOW_LIVE = "ShowLive";
	public static final String CATEGORY_SEARCH = "Search";
	public static final String CATEGORY_ACTIVATE_TICKET = "ActivateTicket";
	
	public static final String ACTION_START = "Start";
	public static final String ACTION_STATUS_SUCCESS = "Success";
	public static final String ACTION_STATUS_FAILED = "Failed";
	public static final String ACTION_LIVE = "Live";
	public static final String ACTION_STATION = "Station";
	public static final String ACTION_JOURNEY = "Journey";
	
	/**
	 * Null until the first getInstance call creates the single shared tracker.
	 */
	private static KarlstadsbussApplicationTracker instance = null;

	private KarlstadsbussApplicationTracker(Context context) {
		// Initializes the shared AnalyticsTrackers with this context before it is fetched below.
		AnalyticsTrackers.initialize(context);
		AnalyticsTrackers tracker = AnalyticsTrackers.getInstance();
		// The returned Tracker is not kept; each send method fetches it again through
		// getGoogleAnalyticsTracker.
		tracker.get(AnalyticsTrackers.Target.APP);
	}
	
	/**
	 * Gets the shared KarlstadsbussApplicationTracker, creating it on first use
	 * @return The KarlstadsbussApplicationTracker instance
	 */
	public static KarlstadsbussApplicationTracker getInstance(Context context) {
		// The context is used only on the first call; later calls return the existing instance and
		// ignore the argument.
		if (instance == null)
			instance = new KarlstadsbussApplicationTracker(context);
		return instance;
	}

	/**
	 * Locks on this instance and asks AnalyticsTrackers for the app tracker anew on every call.
	 */
	synchronized public Tracker getGoogleAnalyticsTracker() {
		AnalyticsTrackers tracker = AnalyticsTrackers.getInstance();
		return tracker.get(AnalyticsTrackers.Target.APP);
	}

	/***
	 * Tracking a did-become-active event
	 */
	public void sendDidBecomeActiveEvent(String action) {
		Tracker tracker = getGoogleAnalyticsTracker();
		
		// The caller's string becomes the event action; no label is attached.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_DID_BECOME_ACTIVE)
				.setAction(action)
				.setLabel(null).build());
	}
	
	/***
	 * Tracking a buy-ticket event
	 */
	public void sendDidBuyTicketEvent(String choosenProduct) {
		Tracker tracker = getGoogleAnalyticsTracker();
		
		// The chosen product name is sent as the action, so each product appears as its own action
		// under BuyTicket.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_BUY_TICKET)
				.setAction(choosenProduct)
				.setLabel(null).build());
	}
	
	/***
	 * Tracking a show live event
	 */
	public void sendDidShowLiveEvent() {
		Tracker tracker = getGoogleAnalyticsTracker();
		
		// Unlike the other send methods, this one takes no argument and always sends ACTION_LIVE
		// as the action.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_SHOW_LIVE)
				.setAction(ACTION_LIVE)
				.setLabel(null).build());
	}
	
	/***
	 * Tracking a search event
	 */
	public void sendDidSearchEvent(String action) {
		Tracker tracker = getGoogleAnalyticsTracker();
		
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_SEARCH)
				.setAction(action)
				.setLabel(null).build());
	}
	
	/***
	 * Tracking a ticket activation
	 */
	public void sendDidActivateTicketEvent(String action) {
		Tracker tracker = getGoogleAnalyticsTracker();
		
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_ACTIVATE_TICKET)
				.setAction(action)
				.setLabel(null).build());
	}
	
}
