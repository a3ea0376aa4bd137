/*
 * Synchronizes tickets with the server: it sends the current inactive and active tickets, then
 * applies the server's response on a background thread inside one database transaction. The
 * response may list tickets to remove, new tickets and ticket patterns. Removals are applied
 * first, then new tickets not already stored by GUID, then the patterns. Each sync also asks the
 * fetched-tickets reporter to send its queued messages. Server errors and cancellations are
 * ignored, so a failed sync changes nothing locally.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketSynchHandler implements OnHttpModelControlListener {

	private static TicketSynchHandler instance;
	private final Context context;
	private final DistributedTicketsFetchedReporter reporter;

	public static TicketSynchHandler getInstance(Context context) {
		if (instance == null) {
			instance = new TicketSynchHandler(context);
		}
		return instance;
	}

	public TicketSynchHandler(Context context) {
		this.context = context;
		this.reporter = new DistributedTicketsFetchedReporter(this.context);
	}

	public void ticketSynch() {
		// The request is only started here, so queued reports are sent without waiting for the
		// sync reply.
		sendTicketSync2();
		reporter.reportQueuedMessages();
	}

	private void sendTicketSync2() {
		String userAppID = PrefUtil.getApplicationAppidPref(context);
		String applicationGuid = PrefUtil.getApplicationGuidPref(context);
		String applicationLanguage = PrefUtil.getApplicationLangPref(context);
		String applicationPhoneNumber = PrefUtil.getRegistredPhoneNumber(context);
		final InputStream keyStoreStream = context.getResources().openRawResource(R.raw.keystore);
		final MessagePolicy policy = MessagePolicy.IGNORE_IF_ONGOING;
		ServerCommunicator.getInstance().sendTicketSync(policy, userAppID, applicationGuid, 
				applicationLanguage, applicationPhoneNumber, keyStoreStream, TicketHandler.getInstance(context).getInactiveTicketList(), TicketHandler
				.getInstance(context).getActiveTicketList(), this);

	}

	@Override
	public void onData(final Object data, final Object extra) {

		// The database work runs on a new thread, so the thread delivering the response is not
		// blocked.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					final DatabaseAdapter db = DatabaseAdapter.getInstance(context);
					db.beginTransaction();
					try {
						// A response of any other type throws here, and the catch below then ends
						// the transaction without marking it successful.
						TicketSynchParser.TicketSynchResponse response = (TicketSynchParser.TicketSynchResponse) data;
						Log.d("BimTicketSynchHandlerV2", "Removing " + (response.ticketsToRemove != null ? response.ticketsToRemove.size() : 0) + " tickets");
						final TicketHandler ticketHandler = TicketHandler.getInstance(context);
						final DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(context);
						if (response.ticketsToRemove != null) {
							for (TicketSynchParser.TicketToRemove ticketToRemove : response.ticketsToRemove) {
								// Removal goes through TicketHandler, which also posts a listener
								// notification for each removed ticket.
								ticketHandler.removeTicketFromDbByTicketId(ticketToRemove.getTicketId());
							}
						}
						addNewTickets(response, dbAdapter);
						insertTicketPatterns(response, dbAdapter);

						db.setTransactionSuccessful();
					} catch (Throwable e) {
						if (BimConstants.ALLOW_DEBUG) {
							e.printStackTrace();
						}
					} finally {
						db.endTransaction();
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
			}
		}).start();
	}

	private void insertTicketPatterns(TicketSynchParser.TicketSynchResponse response, DatabaseAdapter dbAdapter) {
		// Patterns are bulk inserted only when the response carries at least one.
		if ((response.ticketPatterns != null) && (response.ticketPatterns.size() > 0)) {
			dbAdapter.bulkInsertTicketTemplate(response.ticketPatterns);
		}
	}

	private void addNewTickets(TicketSynchParser.TicketSynchResponse response, DatabaseAdapter dbAdapter) {
		if ((response.newTickets != null) && (response.newTickets.size() > 0)) {
			// Update database with new tickets - list of
			// not-yet-existing tickets

			for (Ticket ticket : response.newTickets) {
				// The GUID lookup skips tickets already stored, so a repeated response adds no
				// duplicates.
				if (dbAdapter.getTicketByGuid(ticket.getTicketGUID()) == null) {
					dbAdapter.addTicket(ticket);
				}
			}

			// The reporter receives the full response list, including tickets skipped as already
			// stored.
			reporter.reportTicketsFetched(response.newTickets);

			// Broadcast intent
			try {
				final String addedAction = "se.cytatia.bim.TICKETS_ADDED";
				final Intent newTicketBroadcast = new Intent(addedAction);
				// The broadcast goes out whenever the response held new tickets, even if all were
				// already stored, and it is sent before the transaction is ended.
				context.sendBroadcast(newTicketBroadcast);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
		}
	}

	@Override
	public void onError(SHError error) {

	}

	@Override
	public void onCancel() {

	}

}
