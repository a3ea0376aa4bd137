/*
 * Asks the server for tickets paid under the transaction ids stored by FetchedTicketsHandler, and
 * saves them. BimService calls the check when a network comes up; it sends one asynchronous
 * request per stored id, each with a PaymentStatusListener holding that id. Status 2 saves tickets
 * and templates in one database transaction, registers the fetch and broadcasts TICKETS_ADDED.
 * Status 0 keeps the id for the next check, and every other status drops it.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class PendingTicketsHandler {

    /**
     * A compile-time constant; when it is false, the error log in PaymentStatusListener is
     * skipped.
     */
    private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
    static boolean isDebugEnabled() { return debugLogging; }

    private static PendingTicketsHandler instance;
    private Context context;

    /**
     * The first call fixes the context used for preferences, resources, broadcasts and database
     * access.
     */
    public static PendingTicketsHandler getInstance(Context context) {
    	if( instance == null)
    		instance =  new PendingTicketsHandler(context);
	   	return instance;
    }

    private PendingTicketsHandler( Context context ){
        this.context = context;
    }

    /**
     * Check if there are any paid tickets to get from the server
     */
    public synchronized void checkIfThereIsPenndingTicketsToGet() {
        // The method lock only covers reading the ids and sending requests; responses arrive later
        // through the listeners, outside it.
        FetchedTicketsHandler fetchedTicketsHandler =  FetchedTicketsHandler.getInstance(context);
        ArrayList<String> transactionIds = fetchedTicketsHandler.getTransactionIdListFromDB();
        // A null or empty list sends no request.
        if (transactionIds != null && transactionIds.size() > 0) {

            for (String transactionId : transactionIds) {
                requestPaidTickets(transactionId);
            }

        }

    }

    private void requestPaidTickets(String transactionId) {
        String appid = PrefUtil.getApplicationAppidPref(context);
        String guid = PrefUtil.getApplicationGuidPref(context);

        // Each request gets its own listener and keystore stream, so responses are matched to ids
        // through the listener, not the shared handler.
        ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(appid, guid, transactionId, new PaymentStatusListener(transactionId),
                context.getResources().openRawResource(R.raw.keystore));
    }

    /**
     * One instance per request; transactionId is the id that every removal and registration below
     * uses.
     */
    class PaymentStatusListener implements OnHttpModelControlListener{

        private String transactionId;

        public PaymentStatusListener(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public void onError(SHError error) {
            // An error response only logs, so the id stays stored and is asked for again at the
            // next check.
            if (isDebugEnabled()) Log.d("PendingTicketsHandler", "Error response for GetPaidTicketsIfStatusOkAsync: " + error);
        }

        @Override
        public void onCancel() {
        
        }

        @Override
        public void onData(Object key, Object data) {
            // The response key is cast to a PaymentStatus; a failure here is caught below.
            PaymentStatus paymentStatus = (PaymentStatus) key;
            try {
                int statusCode = paymentStatus.getStatus();
                // Status 2 saves, 0 leaves the id stored, and 1, 3, 4 and the final fallback all
                // remove it, so a status of 5 is handled like 1.
                if (statusCode == 2) {
                    saveTicketsAndTemplates(paymentStatus);
                } else if (statusCode == 1) {
                    FetchedTicketsHandler.getInstance(context).removeTransactionIdFromDB(transactionId);
                } else if (statusCode == 0) {
                    // keep the transactionId and ask again later
                } else if (statusCode == 3) {
                    FetchedTicketsHandler.getInstance(context).removeTransactionIdFromDB(transactionId);
                } else if (statusCode == 4) {
                    FetchedTicketsHandler.getInstance(context).removeTransactionIdFromDB(transactionId);
                } else {
                    FetchedTicketsHandler.getInstance(context).removeTransactionIdFromDB(transactionId);
                }

            } catch (Exception e) {
                // Reported only; if the failure comes before a removal, the id stays for the next
                // check.
                AnalyticsTracker.getInstance().reportException( e );
            }

        }

        private void saveTicketsAndTemplates(PaymentStatus paymentstatus) {
            DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
            // endTransaction runs in finally whether saving succeeds or fails;
            // setTransactionSuccessful is reached only after every ticket and template write has
            // returned.
            adapter.beginTransaction();
            try {
                TicketHandler ticketHandler = TicketHandler.getInstance(context);
                ArrayList<Ticket> ticketList = paymentstatus.getTicketList();
                int size = ticketList.size();
                for (int i = 0; i < size; i++) {
                    ticketHandler.addTicketToDb(ticketList.get(i), false);
                }

                TemplateHandler templateHandler = TemplateHandler.getInstance(context);
                ArrayList<TicketPattern> templates = paymentstatus.getTemplateList();
                // Templates are replaced only when the response has any: the RAM cache and the
                // table are cleared and refilled together. An empty template list leaves the
                // stored templates as they are.
                if (templates.size() > 0) {
                    templateHandler.flushTemplatesCache();
                    adapter.deleteAllRowsTicketTemplateTable();
                }
                if (templates.size() > 0) {
                    templateHandler.addToTemplatesCache(templates);// RAM
                    adapter.bulkInsertTicketTemplate(templates);// DB
                }

                adapter.setTransactionSuccessful();
                // Starts on its own thread after setTransactionSuccessful but before
                // endTransaction in finally runs. The id leaves the table only when the server
                // answers this registration.
                FetchedTicketsHandler.getInstance(context).registerFetchedTickets(transactionId);

                try {
                    // A failed broadcast is only printed in debug builds and doesn't undo the
                    // saved tickets.
                    Intent intent = new Intent("se.cytatia.bim.TICKETS_ADDED");
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    if (BimConstants.ALLOW_DEBUG) {
                        e.printStackTrace();
                    }
                }

            } catch (Throwable e) {
                // Catching Throwable covers Errors too. The transaction ends without
                // setTransactionSuccessful and the id isn't removed, so the next check asks for
                // the tickets again.
                if (BimConstants.ALLOW_DEBUG) {
                    e.printStackTrace();
                }
                

                // Report the failure to the server.
                String msg = "K | Kan inte spara biljett med transactionId "+transactionId+" | PendingTicketsHandler, " + e.getMessage();
                String appid = PrefUtil.getApplicationAppidPref( context );
                String guid = PrefUtil.getApplicationGuidPref( context );

                // The warning carries the transaction id and the exception message, and its
                // response is ignored.
                ServerCommunicator.getInstance().logAlarmWarning(appid, guid, "", msg, context.getResources().openRawResource(R.raw.keystore), new OnHttpModelControlListener.Ignore());

            } finally {
                adapter.endTransaction();
            }
        }
    };



        
}
