/*
 * Collects application events and exceptions from anywhere in the app and passes them on to
 * registered listeners through one lazily created shared instance. Callers pick category, action
 * and label strings, typically from the nested constant interfaces. Every event report method ends
 * in the four-argument reportEvent, which stamps the time and calls each listener in registration
 * order. Every public instance method synchronizes on the tracker, so reporting, adding and
 * removing listeners never interleave. Listener callbacks run on the reporting thread while that
 * lock is held.
 */
package se.cytatia.bim.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Central class for reporting and distributing application events
 * Call reportEvent with either pre-defined constants or custom parameters
 */
public class AnalyticsTracker {
	private static AnalyticsTracker instance;

	public interface Category {
		String PURCHASE = "Purchase";
		String BEHAVIOUR = "Behaviour";
		String ERRORS = "Errors";
		String ACTIVATION = "Activation";
		String STORED_DATA = "Stored data";
		String UPDATES = "Updates";
		String REGISTRATION = "Registration";
		String CATEGORY_BUY_TICKET = "BuyTicket";
		String CATEGORY_ACTIVATE_TICKET = "ActivateTicket";
		String CATEGORY_SEARCH = "Search";
		String CATEGORY_DID_BECOME_ACTIVE = "DidBecomeActive";
		String CATEGORY_SHOW_LIVE = "ShowLive";
	}

	public interface Event {
		String UPDATED_LIBRARY = "Library updated";
		String ENTERED_BIM = "Entered BIM";
		String REGISTERED = "Registered";
		String REREGISTERED = "Re-registered";
		String SAVED = "Saved";
		String EVENT_STATION = "Station";
		String EVENT_JOURNEY = "Journey";
		String EVENT_LIVE = "Live";
		String EVENT_STATUS_SUCCESS = "Success";
		String EVENT_STATUS_FAILED = "Failed";
		String EVENT_START = "Start";
		String EVENT_RESUME = "Resume";
		String FAILED_OLDER_THAN_30_DAYS = "Failed > 30 days";
		String FAILED_30_DAYS_OR_LESS = "Failed <= 30 days";
		String CANCELLED_PURCHASE = "Cancelled - Purchase";
		String CANCELLED_ARCHIVE = "Cancelled - Archive";
		String CLOCK_SYNC_RESCHEDULE_FAILED = "Clock sync reschedule failed";
	}

	public interface Label {
		String PURCHASE = "Purchase";
		String ARCHIVE = "Archive";
		String ONLINE = "Online";
		String OFFLINE = "Offline";
		String AGREEMENT_PAGE = "Agreement";
		String PHONE_NUMBER_PAGE = "Phone number";
		String ACTIVATION_CODE_PAGE = "Activation code";
		String CREDIT_CARD = "Credit card";
		String EMAIL = "E-mail";
		String WELCOME_PAGE = "Welcome";
	}

	/**
	 * Shared by every report method. ArrayList keeps duplicates, so a listener added twice
	 * receives each event twice. A listener that adds or removes listeners inside its own callback
	 * changes this list during iteration and gets a ConcurrentModificationException.
	 */
	List<EventListener> listeners = new ArrayList<>();

	private AnalyticsTracker() {

	}

	/**
	 * Synchronized on the class so two threads racing on first use cannot create two trackers with
	 * separate listener lists.
	 */
	public synchronized static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public synchronized void reportEvent(String category, String action, String label) {
		reportEvent(category, action, label, null);
	}

	/**
	 * The screen name travels as the category, with action, label and value all null.
	 */
	public synchronized void reportTrackScreen(final String trackingScreen) {
		reportEvent(trackingScreen, null, null, null);
	}

	public synchronized void reportDidBecomeActive(String event) {
		reportEvent(null, event, null, null);
	}

	public synchronized void reportDidDidBuyTicket(String event) {
		reportEvent(null, event, null, null);
	}

	public synchronized void reportDidSearch(String event) {
		reportEvent(null, event, null, null);
	}

	public synchronized void reportDidActivateTicket(String event) {
		reportEvent(null, event, null, null);
	}

	public synchronized void reportDidShowLive() {
		reportEvent(Category.CATEGORY_SHOW_LIVE, Event.EVENT_LIVE, null, null);
	}

	public synchronized void reportEvent(String category, String action, String label, Long value) {
		// Read once before the loop so every listener sees the same timestamp for one event.
		final long timestamp = System.currentTimeMillis();
		for (EventListener listener : listeners) {
			listener.onEvent(category, action, label, timestamp, value);
		}
	}

	public synchronized void reportException(Exception ex) {
		for (EventListener listener : listeners) {
			listener.onException(ex);
		}
	}

	public synchronized void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public interface EventListener {
		void onEvent(String category, String action, String label, long timestamp, Long value);

		void onException(Exception ex);
	}
}
