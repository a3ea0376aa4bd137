/*
 * Tells the server which distributed tickets were fetched, keeping their ids queued in the
 * database until the server confirms. reportTicketsFetched stores the ids and then sends id/GUID
 * pairs on a new thread. reportQueuedMessages resends whatever the database still holds.
 * TicketsReportListener deletes ids from the queue when data comes back, while errors and cancels
 * leave them for a later resend.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

public class DistributedTicketsFetchedReporter {
  /**
   * A weak reference, so the reporter doesn't keep the Context alive; each use first checks that
   * it hasn't been collected.
   */
  WeakReference<Context> contextRef;

  public DistributedTicketsFetchedReporter(Context context) {
    this.contextRef = new WeakReference<>(context);
  }


  public void reportTicketsFetched(List<Ticket> ticketsToReport) {
    if (contextRef == null || contextRef.get() == null) return;
    // A null or empty list writes and sends nothing.
    if (ticketsToReport == null || ticketsToReport.size() == 0) return;
    // Saving before sending keeps the ids queued if the request fails.
    saveTicketIdsToReport(ticketsToReport);
    queueTicketsForReport(ticketsToReport);
  }

  public void reportQueuedMessages() {
    if (contextRef.get() == null) return;
    List<String[]> messagesToReport = DatabaseAdapter.getInstance(contextRef.get()).getFetchedDistributedTicketsToReport();
    if (messagesToReport != null && messagesToReport.size() > 0) {
      sendReportAsync(messagesToReport);
    }
  }

  private void sendReportAsync(final List<String[]> tickets) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Checked again on the worker thread because the context may be collected before the
        // thread runs.
        if (contextRef.get() == null) return;
        String appId = PrefUtil.getApplicationAppidPref(contextRef.get());
        String guid = PrefUtil.getApplicationGuidPref(contextRef.get());
        // App id and GUID come from preferences, and a new keystore stream is opened for each
        // report.
        ServerCommunicator.getInstance().reportFetchedDistributedTicketsAsync(appId, guid, tickets, contextRef.get().getResources().openRawResource(R.raw.keystore), new TicketsReportListener());
      }
    }).start();
  }

  private void queueTicketsForReport(List<Ticket> ticketsToReport) {
    List<String[]> tickets = toIdGuidPairs(ticketsToReport);
    sendReportAsync(tickets);
  }

  private List<String[]> toIdGuidPairs(List<Ticket> tickets) {
    List<String[]> reportTickets = new ArrayList<>();
    if (tickets != null && tickets.size() > 0) {
      for (Ticket t:tickets) {
        // Each entry is a two-element array of ticket id then ticket GUID; for two tickets the
        // list holds two such arrays.
        reportTickets.add(new String[] {t.getTicketId(), t.getTicketGUID()});
      }
    }
    return reportTickets;
  }

  private void saveTicketIdsToReport(List<Ticket> tickets) {
    List<String> ticketIds = new ArrayList<>();
    for (Ticket t:tickets) {
      ticketIds.add(t.getTicketId());
    }
    DatabaseAdapter.getInstance(contextRef.get()).addFetchedDistributedTicketsToReport(ticketIds);
  }

  class TicketsReportListener implements OnHttpModelControlListener {
    private TicketsReportListener() {}

    @Override
    public void onData(Object key, Object data) {
      // Expects the response key to be the list of ticket ids that were reported, and removes
      // exactly those from the queue.
      List<String> ticketIdsToRemove = (List<String>) key;
      DatabaseAdapter.getInstance(contextRef.get()).removeFetchedDistributedTicketToReport(ticketIdsToRemove);
    }

    @Override
    public void onError(SHError error) {

    }

    @Override
    public void onCancel() {

    }
  };
}
