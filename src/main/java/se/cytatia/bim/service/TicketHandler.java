/*
 * Manages tickets stored in the database: it lists them by status, activates them, moves expired
 * ones to consumed, and tells listeners about changes. Activation and expiry each build a status
 * report and pass it to StatusRepportHandler, which stores it and sends it to the server. Listener
 * notification and the expiry check are Runnables posted on a lazily created Handler, so listeners
 * are called on that Handler's thread. Another part compares active tickets against a server time
 * from clock sync and logs warnings to the server for tickets whose validity does not cover that
 * time.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

public class TicketHandler {
	/**
	 * Debug logging needs both flags set.
	 */
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	private TicketWeakHandler handler = null;
	private final ArrayList<OnTicketStateChange> listeners;
	private final Context context;
	private final ServerCommunicator serverCommunicator;
	private static TicketHandler instance;

	public static TicketHandler getInstance(Context context) {
		if (instance == null) {
			instance = new TicketHandler(context);
		}
		return instance;
	}

	private TicketHandler(Context context) {
		// The application context is kept because the singleton outlives any activity that passes
		// itself in.
		this.context = context.getApplicationContext();
		this.serverCommunicator = ServerCommunicator.getInstance();
		listeners = new ArrayList<OnTicketStateChange>();
	}

	public void triggOnTicketStateChanged() {
		notifyTicketStateChanged();
	}

	private DatabaseAdapter getDatabase() {
		return DatabaseAdapter.getInstance(context);
	}

	/**
	 * Active tickets come back ordered by activation time, and expiryCheckTask depends on that
	 * order when it picks its next delay.
	 */
	private ArrayList<Ticket> getActiveTickets() {
		return getDatabase()
				.getTicketsSortByStatusOrderedByActivationTime(
						Ticket.TicketStatus.ACTIVE);
	}

	private ArrayList<Ticket> getActiveTicketsMostRecentFirst() {
		return getDatabase().getActiveTicketsMostRecentlyActivatedFirst();

	}

	private ArrayList<Ticket> getInactiveTickets() {
		return getDatabase().getTicketsByStatus(Ticket.TicketStatus.INACTIVE);

	}

	private ArrayList<Ticket> getConsumedTickets() {
		return getDatabase()
				.getTicketsSortByStatusOrderedByActivationTime(
						Ticket.TicketStatus.CONSUMED);
	}

	public ArrayList<Ticket> getActiveTicketList() {
		ArrayList<Ticket> activeTicketList = new ArrayList<Ticket>();
		// The database result is copied into a fresh list, so callers can change the returned list
		// without touching the source. A null database result would throw at addAll.
		ArrayList<Ticket> activeTicketListTEMP = getActiveTickets();
		activeTicketList.clear();
		activeTicketList.addAll(activeTicketListTEMP);
		return activeTicketList;
	}

	public ArrayList<Ticket> getActiveTicketListMostRecentActivationFirst() {
		ArrayList<Ticket> activeTicketList = new ArrayList<Ticket>();
		ArrayList<Ticket> activeTicketListTEMP = getActiveTicketsMostRecentFirst();
		activeTicketList.clear();
		activeTicketList.addAll(activeTicketListTEMP);
		return activeTicketList;
	}

	public ArrayList<Ticket> getInactiveTicketList() {

		ArrayList<Ticket> inAktiveTicketList = new ArrayList<Ticket>();

		ArrayList<Ticket> activeTicketListTEMP = getInactiveTickets();

		inAktiveTicketList.clear();
		inAktiveTicketList.addAll(activeTicketListTEMP);

		return inAktiveTicketList;

	}

	public ArrayList<Ticket> getConsumedTicketList() {

		ArrayList<Ticket> consumedTicketList = new ArrayList<Ticket>();

		ArrayList<Ticket> consumedTicketListTEMP = getConsumedTickets();

		consumedTicketList.clear();
		consumedTicketList.addAll(consumedTicketListTEMP);

		return consumedTicketList;

	}

	/**
	 * Activation happens only when the ticket needs no pattern refresh, judged from server UTC
	 * time against the end of template validity. Otherwise false is returned and nothing changes.
	 * On success the ticket is stored as active, listeners are notified, an expiry check is
	 * posted, and an activated status report is queued. That report carries the activation time
	 * converted to the server time zone.
	 */
	public boolean activateTicket(final Ticket ticket) {
		final long nowTimeUtc = TimeKeeper.getInstance(context)
				.getCurrentServerUtcTime();
		long validTemplateUtc = TemplateHandler.getInstance(context)
				.getTemplateValidEndUTCTime();

		if (!ticket.needsPatternRefresh(nowTimeUtc, validTemplateUtc)) {
			ticket.activateTicket(DatabaseAdapter.getInstance(context), context);
			notifyTicketStateChanged();
			// Posting with delay 0 runs the expiry check at once, so the next expiry time now
			// takes the new ticket into account.
			postTask(expiryCheckTask, 0);
			// status 0: activated
			StatusReportType statusReportType = new StatusReportType(
					ticket.getTicketId(), ticket.getTicketGUID(),

					0,

					DateTimeUtil.convertToTimeZoneMillis(
							ticket.getActivationTimeStampUtc(),
							TimeKeeper.getServerTimeZone()));

			StatusRepportHandler.getInstance(context)
					.registerTicketStatus(statusReportType);
			return true;
		}
		if (debugLogging) {
			Log.d("TicketHandler", "NO TEMPLATE EXISTS");
		}
		return false;
	}

	/**
	 * Old-format tickets are measured against server local time, and all others against server
	 * UTC. Each ended ticket is reported as consumed with its end time, marked CONSUMED, and
	 * announced to listeners. The task then reposts itself using the remaining time of the last
	 * still-running ticket in the list. Example: remaining times 5000 then 2000 give a delay of
	 * 2000. If every ticket ended, the delay is 0, and the next run finds no active tickets and
	 * stops posting.
	 */
	final Runnable expiryCheckTask = new Runnable() {

		@Override
		public void run() {
			long endTimeStamp = 0;
			ArrayList<Ticket> ticketList = getActiveTicketList();
			if (ticketList.size() > 0) {
				long nextActivationTimeStamp = 0;
				for (int i = 0; i < ticketList.size(); i++) {
					Ticket ticket = ticketList.get(i);

					long timeRemaining = 0;
					if (ticket.isOldTimeFormat()) {

						final long nowTimeMillis = TimeKeeper.getInstance(
								context).getCurrentServerLocalTime();

						endTimeStamp = ticket
								.getOldFormatActivationEndTimeStamp();

						timeRemaining = (endTimeStamp - nowTimeMillis);
					} else {
						final long nowTimeUtc = TimeKeeper.getInstance(context)
								.getCurrentServerUtcTime();

						endTimeStamp = ticket.getActivationEndTimeStampUtc();

						timeRemaining = (endTimeStamp - nowTimeUtc);

					}

					// A remaining time of exactly 0 still counts as running, and it leads to an
					// immediate repost with delay 0.
					if (timeRemaining < 0) {

						// status 1: consumed
						StatusReportType statusReportType = new StatusReportType(
								ticket.getTicketId(),

								ticket.getTicketGUID(),

								1,

								DateTimeUtil
										.convertToTimeZoneMillis(
												ticket.getActivationEndTimeStampUtc(),
												TimeKeeper.getServerTimeZone()));

						StatusRepportHandler.getInstance(context)
								.registerTicketStatus(statusReportType);
						// The status is changed in the database, so the next getActiveTicketList
						// call no longer returns this ticket.
						getDatabase().uppdateTicketStatus(ticket.get_Id(),
								Ticket.TicketStatus.CONSUMED);
						notifyTicketStateChanged();

					} else {
						nextActivationTimeStamp = timeRemaining;
					}
				}
				postTask(expiryCheckTask, nextActivationTimeStamp);
			}

		}

	};

	private void notifyTicketStateChanged() {
		// Nothing is posted when no listener is registered, and listeners registered later are not
		// told about earlier changes.
		if (listeners.size() > 0) {
			postTask(notifyListenersTask, 0);
		}
	}

	private final Runnable notifyListenersTask = new Runnable() {

		@Override
		public void run() {
			// The live list is read when the task runs, not when it was posted, so listeners added
			// or removed in between are included or left out.
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).OnTicketStateChanged();
			}
		}

	};

	private void postTask(Runnable runnable, long scheduledDelay) {
		if (handler == null) {
			handler = new TicketWeakHandler(this);
		}
		// A zero or negative delay posts for immediate running.
		if (scheduledDelay > 0) {
			handler.postDelayed(runnable, scheduledDelay);
		} else {
			handler.post(runnable);
		}
	}

	public ValidTime getCalculatedActivationTime(Ticket ticket) {

		long serverTime = TimeKeeper.getInstance(context)
				.getCurrentServerUtcTime();

		return ticket.getCalculatedActivationTime(serverTime);

	}

	/**
	 * Any exception from the insert or the broadcast goes to analytics instead of the caller. The
	 * broadcast is sent for any non-null list, even when every ticket was already stored.
	 */
	public synchronized void addTicketListToDb(List<Ticket> tickets) {
		try {
			if (tickets != null) {
				addNewTicketsToDb(tickets);
				// Broadcast intent
				final String addedAction = "se.cytatia.bim.TICKETS_ADDED";
				final Intent newTicketBroadcast = new Intent(addedAction);
				context.sendBroadcast(newTicketBroadcast);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public boolean addTicketToDb(Ticket ticket, boolean onAppStart) {
		// With onAppStart true the GUID duplicate lookup is skipped, and the caller is expected to
		// have filtered already, as addNewTicketsToDb does.
		if (!onAppStart && isDuplicateTicket(ticket)) {
			if (debugLogging) {
				Log.d("TicketHandler",
						"Not adding duplicate ticket - id: "
								+ ticket.getTicketId() + " UUID: "
								+ ticket.getTicketGUID());
			}
			return false;
		}
		getDatabase().addTicket(ticket);
		return true;
	}

	private boolean isDuplicateTicket(Ticket ticket) {
		return getDatabase().getTicketByGuid(ticket.getTicketGUID()) != null;
	}

	/**
	 * Deletion uses the database row id, while removeTicketFromDbByTicketId uses the ticket's
	 * string id; both notify listeners.
	 */
	public void removeConsumedTicketFromDb(long ticketId) {
		getDatabase().deleteTicket(ticketId);
		notifyTicketStateChanged();
	}

	public void removeTicketFromDbByTicketId(String ticketId) {
		getDatabase().deleteTicketByTicketId(ticketId);
		notifyTicketStateChanged();
	}

	/**
	 * Unlike the removal methods, this status change does not notify listeners.
	 */
	public void uppdateTicketStatus(long ticketId, Ticket.TicketStatus ticketStatus) {

		getDatabase().uppdateTicketStatus(ticketId, ticketStatus);

	}

	public void registerForTicketState(OnTicketStateChange listener) {
		try {
			// ArrayList allows duplicates, so the same listener registered twice is called twice
			// per change.
			listeners.add(listener);
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString()
					+ " must implement OnTicketStateChange");
		}
		// Each registration starts an immediate expiry check, so tickets that ended while nobody
		// listened are processed right away.
		postTask(expiryCheckTask, 0);
	}

	public void removeForTicketState(OnTicketStateChange listener) {
		int indexOf = listeners.indexOf(listener);
		if (indexOf >= 0) {
			listeners.remove(indexOf);
		}
	}

	void addNewTicketsToDb(List<Ticket> ticketList) {
		List<Ticket> tickets = getDatabase().getTickets();
		for (int i = 0, n = ticketList.size(); i < n; i++) {
			Ticket ticket = ticketList.get(i);
			// contains relies on Ticket.equals against every stored ticket, and only tickets
			// absent by that test are added.
			if (!tickets.contains(ticket)) {
				addTicketToDb(ticket, true);
			}
		}
	}

	static class TicketWeakHandler extends Handler {
		private final WeakReference<TicketHandler> owner;

		public TicketWeakHandler(TicketHandler owner) {
			this.owner = new WeakReference<TicketHandler>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			TicketHandler thandler = owner.get();
			super.handleMessage(msg);
		}
	}

	/**
	 * Sends a warning to the server for each active ticket whose validity
	 * period, widened by an error margin, does not contain the time given by
	 * the server, and which is active at the given device time.
	 * 
	 * @param deviceTime
	 *            expected device's time
	 * @param serverTime
	 *            time given by the server
	 */
	public void reportIfActiveTicketsWillBeConsumedWithNewTime(
			long deviceTime, long serverTime) {
		final List<Ticket> activeTicketList = TicketHandler.getInstance(
				context).getActiveTicketList();
		// The margin is 120000 ms, two minutes on each side of the server time.
		final long TIME_ERROR_MARGIN_MILLIS = 2 * 60 * 1000;
		final List<Ticket> futureTicketList = new ArrayList<Ticket>();
		final List<Ticket> pastTicketList = new ArrayList<Ticket>();
		for (Ticket ticket : activeTicketList) {
			long originalStartTime = ticket.getActivationTimeStampUtc();
			long minimumAllowedStartTime = serverTime
					+ TIME_ERROR_MARGIN_MILLIS;
			// Example: server time 1000000 gives a minimum of 1120000, so a ticket starting at
			// 1200000 is treated as starting after the server time.
			boolean ticketActivatesAfterServerTime = minimumAllowedStartTime < originalStartTime;
			long originalEndTime = ticket.getActivationEndTimeStampUtc();
			long maximumAllowedEndTime = serverTime
					- TIME_ERROR_MARGIN_MILLIS;
			// Example: server time 1000000 gives a maximum of 880000, so a ticket ending at 800000
			// is treated as expired before it.
			boolean ticketExpiredBeforeServerTime = maximumAllowedEndTime > originalEndTime;
			// current logic is that ticket's validPeriod should include server
			// time.
			if (ticketActivatesAfterServerTime) {
				futureTicketList.add(ticket);
			} else if (ticketExpiredBeforeServerTime) {
				pastTicketList.add(ticket);
			}
		}

		// Keep only the tickets that are active at the device time.
		removeTicketsNotActiveAt(deviceTime, futureTicketList);
		// After filtering, a ticket is warned about only if the device time also lies within its
		// activation period.
		removeTicketsNotActiveAt(deviceTime, pastTicketList);

		if ((futureTicketList.size() > 0) || (pastTicketList.size() > 0)) {

			String userAppID = PrefUtil.getApplicationAppidPref(context);
			String applicationGuid = PrefUtil.getApplicationGuidPref(context);
			// One stream over the bundled keystore resource is opened and handed to every warning
			// call in both loops.
			final InputStream keyStoreStream = context.getResources()
					.openRawResource(R.raw.keystore);

			for (Ticket ticket : futureTicketList) {
				String ticketId = ticket.getTicketId();
				// Continuing the example above, (1200000 - 1120000) / 1000 reports 80 seconds.
				int secondsErrorAhead = (int) ((ticket
						.getActivationTimeStampUtc() - (serverTime + TIME_ERROR_MARGIN_MILLIS)) / 1000);
				String message = "Time at clock sync is earlier than the active ticket's activation time("
						+ secondsErrorAhead + " s)";
				// The no-op listener discards the outcome, so a failed warning is neither retried
				// nor reported.
				serverCommunicator.logAlarmWarning(userAppID,
						applicationGuid, ticketId, message, keyStoreStream,
						new EmptyModelControlListener());
			}
			for (Ticket ticket : pastTicketList) {
				String ticketId = ticket.getTicketId();
				// Continuing the example above, (880000 - 800000) / 1000 reports 80 seconds.
				int secondsErrorBehind = (int) ((serverTime
						- TIME_ERROR_MARGIN_MILLIS - ticket
						.getActivationEndTimeStampUtc()) / 1000);
				String message = "Time at clock sync is later than the active ticket's time of expiration("
						+ secondsErrorBehind + " s)";
				serverCommunicator.logAlarmWarning(userAppID,
						applicationGuid, ticketId, message, keyStoreStream,
						new EmptyModelControlListener());
			}

		}
	}

	/**
	 * Callback for server calls whose response is not needed; every method ignores its input.
	 */
	static class EmptyModelControlListener implements OnHttpModelControlListener {

		@Override
		public void onData(Object data, Object extra) {
		}

		@Override
		public void onError(SHError error) {
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * Removes the tickets whose activation period does not contain the given
	 * time.
	 * 
	 * @param serverTime
	 *            the time to check against
	 * @param ticketList
	 *            list that is filtered in place
	 */
	private void removeTicketsNotActiveAt(long serverTime,
			List<Ticket> ticketList) {
		Iterator<Ticket> iterator = ticketList.iterator();
		while (iterator.hasNext()) {
			Ticket ticket = iterator.next();
			long activationTimeStampUtc = ticket.getActivationTimeStampUtc();
			long activationEndTimeStampUtc = ticket
					.getActivationEndTimeStampUtc();
			// Both ends are inclusive: a period of 100 to 200 keeps the times 100 and 200 and
			// drops 99 and 201.
			if (!((serverTime >= activationTimeStampUtc) && (serverTime <= activationEndTimeStampUtc))) {
				iterator.remove();
			}
		}
	}

}
