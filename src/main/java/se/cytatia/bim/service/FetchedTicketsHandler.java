/*
 * Keeps the FetchedTickets table of transaction ids and tells the server when the tickets for a
 * transaction have been fetched. PendingTicketsHandler reads the ids to ask for paid tickets and
 * calls registerFetchedTickets after saving them. That starts a thread running
 * registerFetchedTicketsExe, which sends the app id, GUID and transaction id. The listener deletes
 * the id from the table only when data comes back, so errors and cancels leave it stored.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class FetchedTicketsHandler {

	private static FetchedTicketsHandler instance;
	private DatabaseAdapter databaseAdapter = null;
	private Context context;

	public FetchedTicketsHandler(Context context) {
		this.context = context;
		databaseAdapter = DatabaseAdapter.getInstance(context);
	}

	/**
	 * The first call fixes the context; later calls return the same instance and ignore their
	 * argument.
	 */
	public static FetchedTicketsHandler getInstance(Context context) {
		if (instance == null)
			instance = new FetchedTicketsHandler(context);
		return instance;
	}

	public void addTransactionIdToDB(String transactionId) {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.addFetchedTicketStatus(transactionId);
	}

	public ArrayList<String> getTransactionIdListFromDB() {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		return databaseAdapter.getFetchedTickets();
	}

	public void removeTransactionIdFromDB(String transactionId) {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.deleteFetchedTicket(transactionId);
	}

	 /**
	  *
	  * Fetched ticket registration is launched in its own thread.
	  *
	  * */
	public void registerFetchedTickets(final String transactionId) {
		// A new thread per call, so concurrent registrations for different ids run in parallel.
		new Thread(new Runnable() {
			  @Override
			  public void run() {
					registerFetchedTicketsExe(transactionId);
			  }
		}).start();
	}

	 /**
	  *
	  * Registers the fetched tickets with the server; when the server answers, the transactionId
	  * is removed from the FetchedTickets table.
	  *
	  */

	public void registerFetchedTicketsExe(String transactionId) {
		// App id and GUID are read from preferences on each call.
		try {
		    String appid = PrefUtil.getApplicationAppidPref(context);
            String guid = PrefUtil.getApplicationGuidPref(context);
            String[] params = {appid, guid, transactionId};
			ServerCommunicator.getInstance().registerFetchedTicketsAsync(appid, guid, transactionId, new OnHttpModelControlListener() {

				@Override
				public void onError(SHError error) {

				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onData(Object transactionId, Object data) {
					// Removes the id passed back as the callback key, which hides the outer
					// transactionId parameter.
					removeTransactionIdFromDB((String)transactionId);

				}
			}, context.getResources().openRawResource(R.raw.keystore));
		} catch (Exception e) {
			// Failures while starting the request are reported to analytics and not rethrown, so
			// the transaction id stays in the table.
			AnalyticsTracker.getInstance().reportException( e );
	    }

	}

    
}
