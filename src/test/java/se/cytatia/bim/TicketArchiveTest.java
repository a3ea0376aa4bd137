/*
 * Exercises the ticket archive: its inactive, active and consumed tabs, activation, the valid
 * ticket's face and countdown, and fetching paid tickets when connectivity changes. buyAndPay
 * registers from the archive entry, buys one adult ticket with a new card, marks it paid at the
 * back end, and can then open Buy tickets so that the paid tickets are fetched. It returns a
 * freshly opened archive. rows finds a tab's list by its fragment class, tapInactive and activate
 * walk the activation dialog, and reportedUsedElsewhere posts straight to the back end so that it
 * refuses a ticket.
 */
package se.cytatia.bim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.TicketValidTimerView;

import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B11 the tickets archive, B12 activating a ticket, B13 the valid ticket, B14 the background service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketArchiveTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void archiveListsTheTicketsAndSyncsOnResume() throws Exception {
        TicketArchiveActivity archive = buyAndPay("0702000011", true);
        // The ticket fetched when Buy tickets was reopened is not yet active, so it sits in the
        // inactive tab.
        assertEquals(1, rows(archive, TicketListInactiveFragment.class).getCount());
        assertTrue(Screens.texts(archive.getWindow().getDecorView()).contains("Adult"));

        Screens.backEnd().issue("0702000011", 2);
        // Reopening the archive makes it sync with the back end, which now also holds the tickets
        // issued above.
        archive = (TicketArchiveActivity) Registration.start(4);
        assertEquals(2, rows(archive, TicketListInactiveFragment.class).getCount());
        assertEquals(0, rows(archive, TicketListActiveFragment.class).getCount());
    }

    @Test
    public void activatingAsksTheServerAndARefusalRemovesTheTicket() throws Exception {
        buyAndPay("0702000012", true);
        Screens.backEnd().issue("0702000012", 1);
        TicketArchiveActivity archive = (TicketArchiveActivity) Registration.start(4);
        AlertDialog dialog = tapInactive(archive, 0);
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).toString().contains("The ticket will be valid from"));
        // Accepting the dialog opens the ticket screen, and the archive's active tab then lists
        // one row.
        Activity ticket = activate(archive, dialog);
        assertTrue(ticket instanceof TicketActivity);
        assertEquals(1, rows(archive, TicketListActiveFragment.class).getCount());

        // The ticket left in the inactive tab is reported used, so the back end refuses its
        // activation.
        reportedUsedElsewhere((Ticket) rows(archive, TicketListInactiveFragment.class).getItemAtPosition(0));
        Activity refused = Screens.current(activate(archive, tapInactive(archive, 0)));
        assertTrue(Screens.texts(refused.getWindow().getDecorView()).contains("This ticket cannot be activated on this phone."));
        // Gives the archive time to drop the refused ticket from its inactive tab.
        Screens.settle(1000);
        assertEquals(0, rows(archive, TicketListInactiveFragment.class).getCount());
    }

    @Test
    public void theValidTicketCountsDownAndIsConsumedAtItsEnd() throws Exception {
        TicketArchiveActivity archive = buyAndPay("0702000013", true);
        TicketActivity ticket = (TicketActivity) activate(archive, tapInactive(archive, 0));
        List<String> face = Screens.texts(ticket.getWindow().getDecorView());
        assertTrue(face.toString(), face.containsAll(List.of("VUXEN", "32 KR", "KARLSTAD")));
        // In a field too narrow for the zone suffix alone, only the suffix is left.
        DestinationTextView narrow = new DestinationTextView(ticket);
        narrow.setDestinationText("KARLSTAD", "ZON A");
        narrow.layout(0, 0, 10, 50);
        assertEquals(" (ZON A)", narrow.getText().toString());
        TicketValidTimerView countdown = ticket.findViewById(R.id.ticket_front_remaining_circle_clock);
        long left = countdown.getCurentTimerValue();
        // A fresh ticket runs for 75 minutes, which is 4,500,000 ms; the first read may already be
        // a little lower, but not below 74 minutes.
        assertTrue(left > 74 * 60000 && left <= 75 * 60000);
        Screens.settle(3000);
        // After 3 seconds of settling the timer must have dropped by more than 2 seconds, which
        // shows it runs on its own.
        assertTrue(countdown.getCurentTimerValue() < left - 2000);

        // 75 minutes pass with no server in reach: the app's clock follows each server reply's
        // Date, and the stand-in's is real time, so a reply would bring the clock back.
        Screens.backEnd().unreachable(true);
        try {
            // Moves the main looper's clock forward by the ticket's whole 75 minutes at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(75));
            // The countdown follows TimeTicker, whose once-a-second ticks run in real time.
            View expired = ticket.findViewById(R.id.ticket_front_view_expired);
            // Allows up to 30 settles of 500 ms for the ticks to reach the end and show the
            // expired view.
            for (int i = 0; i < 30 && expired.getVisibility() != View.VISIBLE; i++) {
                Screens.settle(500);
            }
            assertEquals(View.VISIBLE, expired.getVisibility());
            assertEquals(1, rows(archive, TicketListConsumedFragment.class).getCount());
        } finally {
            // Restores the back end even when an assertion above fails.
            Screens.backEnd().unreachable(false);
        }
    }

    @Test
    public void connectivityReachesBimServiceThroughTheJobDispatcherAndFetchesPaidTickets() throws Exception {
        // Without the fetch, the paid ticket is not yet on the phone, so the inactive tab is
        // empty.
        assertEquals(0, rows(buyAndPay("0702000014", false), TicketListInactiveFragment.class).getCount());
        // The connectivity broadcast starts the background fetch that is checked after the settle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.settle(2000);
        assertEquals(1, rows((TicketArchiveActivity) Registration.start(4), TicketListInactiveFragment.class).getCount());
    }

    private static AlertDialog tapInactive(TicketArchiveActivity archive, int row) {
        Screens.tapRow(rows(archive, TicketListInactiveFragment.class), row);
        Screens.settle(500);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps Activate in the dialog; the screen the app opens. */
    private static Activity activate(TicketArchiveActivity archive, AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        return Screens.current(archive);
    }

    /** Another phone with the same number reports the ticket used (s14, status 1) to the server. */
    private static void reportedUsedElsewhere(Ticket ticket) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Screens.backEnd().baseUrl() + "Konverter.ashx").openConnection();
        // Writing a body makes HttpURLConnection send a POST; the form fields give method s14, the
        // ticket id, the ticket GUID and status 1.
        c.setDoOutput(true);
        c.getOutputStream().write(("m=s14&p2=" + ticket.getTicketId() + "&p3=" + ticket.getTicketGUID() + "&p4=1").getBytes());
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Registers phone from the archive entry, buys one adult ticket from its drawer with a new card
     * and pays it; with fetch, the user opens Buy tickets again, which fetches the paid tickets.
     * Returns the archive opened from the start.
     */
    private static TicketArchiveActivity buyAndPay(String phone, boolean fetch) throws Exception {
        TicketArchiveActivity archive = (TicketArchiveActivity) Registration.register(4, phone);
        // Item 3 of the archive's drawer menu opens Buy tickets.
        archive.onMenuItemClick(3);
        Screens.settle(1000);
        Activity purchase = Screens.current(archive);
        ListView types = purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        types.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        Registration.tap(purchase, R.id.ticket_purchase_buy_button);
        // Row 0 of the payment choice dialog is a new card.
        Screens.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), 0);
        Screens.settle(1500);
        Activity page = Screens.current(purchase);
        Uri url = Uri.parse(page.getIntent().getStringExtra(page.getString(R.string.bundle_psp_url_key)));
        // The transaction id is the t parameter of the payment address, and the assertion requires
        // markPaid to report success for it.
        assertTrue(Screens.backEnd().markPaid(url.getQueryParameter("t")));
        if (fetch) {
            // Opening Buy tickets through entry 3 makes the app fetch the tickets already paid at
            // the back end.
            Registration.start(3);
        }
        return (TicketArchiveActivity) Registration.start(4);
    }

    private static ListView rows(TicketArchiveActivity archive, Class<? extends ListFragment> tab) {
        // Returns the list of the first attached fragment of the given class; if there is none,
        // the test fails with an AssertionError naming the class.
        for (Fragment f : archive.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }
}
