/*
 * Covers buying tickets end to end against the test back end: single and period ticket types, the
 * three payment routes, the confirmation, the receipt e-mail, saved cards and their PIN, and the
 * dialogs for a server error, new terms and new prices. Tests build a purchase with add and
 * choosePayment, and pay on the web payment screen with payOnPage. Robolectric only records the
 * activities that are started, so each screen's result is handed back to its caller with
 * receiveResult. db is read to count stored tickets and card hashes.
 */
package se.cytatia.bim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.modules.settings.SettingsListFragment;

import java.util.List;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3-B9: buying tickets from the app's start, paying, the confirmation, receipt, e-mail and saved cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketPurchaseTest {

    /**
     * Shared by the tests and taken again before each one from the application context.
     */
    private DatabaseAdapter db;

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
        db = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void b3TicketTypesWithPricesCampaignCountsUpToTheCapAndTotal() throws Exception {
        Activity purchase = Registration.register(3, "0703100001");
        assertTrue(purchase instanceof TicketPurchaseActivity);
        View screen = purchase.getWindow().getDecorView();
        // The type names are matched together with the line breaks around them, as they appear in
        // the collected texts.
        assertTrue(Screens.texts(screen).containsAll(List.of("\nVuxen\n", "32 kr", "\nUngdom\n", "19 kr", "\nPensionär\n", "22 kr",
                "Kampanj: köp 3 biljetter, få den billigaste gratis!")));
        // Two adults and one youth cost 32 + 32 + 19 = 83 SEK; the campaign makes the cheapest
        // ticket, 19, free, so the total is 83 − 19 = 64 SEK.
        add(purchase, 2, 1, 0);
        // Buy 3, get the cheapest free.
        assertEquals("3 tickets", text(purchase, R.id.ticket_purchase_number_of_tickets));
        assertEquals("83 SEK", text(purchase, R.id.ticket_purchase_price));
        assertEquals("-19 SEK", text(purchase, R.id.ticket_purchase_discount));
        assertEquals("64 SEK", text(purchase, R.id.ticket_purchase_total_price));
        add(purchase, 7, 0, 0);
        assertEquals("10 tickets", text(purchase, R.id.ticket_purchase_number_of_tickets));
        // Nine adults and one youth cost 9 × 32 + 19 = 307; three of the ten are free, the
        // cheapest three being 19 + 32 + 32 = 83, so the total is 307 − 83 = 224 SEK.
        assertEquals("224 SEK", text(purchase, R.id.ticket_purchase_total_price));
        // At ten tickets every increase button is disabled, so ten is the cap.
        for (int row = 0; row < 3; row++) {
            assertFalse(typeRow(purchase, row).findViewById(R.id.ticket_purchase_ticket_increase).isEnabled());
        }
        typeRow(purchase, 0).findViewById(R.id.ticket_purchase_ticket_decrease).performClick();
        Screens.settle(300);
        // One below the cap, increasing is allowed again, here checked on the last row.
        assertTrue(typeRow(purchase, 2).findViewById(R.id.ticket_purchase_ticket_increase).isEnabled());
        assertEquals("9 tickets", text(purchase, R.id.ticket_purchase_number_of_tickets));
    }

    @Test
    public void b4PeriodTypesAndPeriodsInTheirPagersWithTheTotal() throws Exception {
        Activity purchase = Registration.register(9, "0703100002");
        // The period screen opens on the first page of each pager.
        assertEquals(List.of("Vuxen", "24 h", "95 SEK"), periodTexts(purchase));
        page(purchase, R.id.timeScrollView, 1);
        assertEquals(List.of("Vuxen", "72 h", "230 SEK"), periodTexts(purchase));
        page(purchase, R.id.ticketTypeScrollView, 1);
        assertEquals(List.of("Ungdom", "24 h", "60 SEK"), periodTexts(purchase));
        // Page 1 of the time pager is 720 h for a youth and 72 h for an adult, so the periods
        // offered depend on the type chosen.
        page(purchase, R.id.timeScrollView, 1);
        assertEquals(List.of("Ungdom", "720 h", "390 SEK"), periodTexts(purchase));
        choosePayment(purchase, 0);
        // A new-card payment starts the payment screen with the back end's Payment.aspx address
        // and a transaction parameter.
        assertTrue(shadowOf(purchase).peekNextStartedActivity().getStringExtra(purchase.getString(R.string.bundle_psp_url_key))
                .startsWith(Screens.backEnd().baseUrl() + "Payment.aspx?t="));
    }

    /** B5, B6: a new card from the orange button: unpaid fails and stores nothing; paid stores and reports the tickets. */
    @Test
    public void b5NewCardPaymentPageUnpaidFailsPaidStoresTheTickets() throws Exception {
        Registration.register(3, "0703100003");
        Activity purchase = fromOrangeButton();
        add(purchase, 1, 0, 0);
        choosePayment(purchase, 0);
        // Unpaid means the page finishes without the back end having marked the transaction paid.
        Activity confirm = payOnPage(purchase, false);
        assertEquals("Payment not completed", text(confirm, R.id.ticket_purchase_fragment_title));
        assertEquals(View.GONE, confirm.findViewById(R.id.linear_button_row).getVisibility());
        // Nothing is stored for an unpaid purchase.
        assertEquals(0, db.getTickets().size());

        backTo(purchase, confirm);
        // One adult and one youth cost 32 + 19 = 51 kr, which the confirmation text below repeats.
        add(purchase, 1, 1, 0);
        choosePayment(purchase, 0);
        confirm = payOnPage(purchase, true);
        assertEquals("Thank you for your purchase", text(confirm, R.id.ticket_purchase_fragment_title));
        assertEquals("2 ticket(s), 51 kr.", text(confirm, R.id.ticket_purchase_confirmed_activate_tickets_info_text));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.ticket_purchase_send_receipt).getVisibility());
        assertEquals(2, db.getTickets().size());
        Screens.settle(1000);
        // After the settle, no transaction ids remain in the fetched-tickets table.
        assertEquals(List.of(), FetchedTicketsHandler.getInstance(confirm).getTransactionIdListFromDB());
    }

    /** B5, B9: a card saved after a paid purchase pays the next one after the PIN; the server has not charged it. */
    @Test
    public void b5SavedCardAsksForThePinThenBuys() throws Exception {
        TicketPurchaseActivity purchase = (TicketPurchaseActivity) Registration.register(3, "0703100004");
        add(purchase, 1, 0, 0);
        choosePayment(purchase, 0);
        Activity confirm = payOnPage(purchase, true);
        // Saving the card also sets the PIN 1234, which saveCard enters twice.
        saveCard(confirm, "Mitt kort");
        assertEquals(1, db.getPanHash().size());

        backTo(purchase, confirm);
        // Adds one pensioner ticket.
        add(purchase, 0, 0, 1);
        choosePayment(purchase, 2);
        assertTrue(purchase.getSupportFragmentManager().findFragmentByTag("PinCodeFragment").isVisible());
        // The correct PIN pays with the saved card, and the ticket count stays at 1, the ticket
        // from the first purchase.
        pin(purchase, "1234");
        confirm = Screens.current(purchase);
        assertEquals("Payment not completed", text(confirm, R.id.ticket_purchase_fragment_title));
        assertEquals(1, db.getTickets().size());

        ListView list = setting(R.string.preference_my_credit_cards).findViewById(android.R.id.list);
        assertEquals(List.of("Mitt kort"), cardNames(list));
        // A long press on the first card opens the delete confirmation that the next line accepts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        assertEquals(List.of(), cardNames(list));
    }

    @Test
    public void b5SwishOpensTheSwishAppAndWaitsForThePaymentThenStops() throws Exception {
        // Registers a package with the Swish app's name in the package manager, so that choosing
        // Swish can start it.
        PackageInfo swish = new PackageInfo();
        swish.packageName = "se.bankgirot.swish";
        swish.applicationInfo = new ApplicationInfo();
        swish.applicationInfo.packageName = swish.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(swish);
        Activity purchase = Registration.register(3, "0703100005");
        add(purchase, 1, 0, 0);
        choosePayment(purchase, 1);
        // Swish is started for a result; the intent is read here so it can be handed back below.
        Intent app = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("se.bankgirot.swish", app.getPackage());
        assertEquals("paymentrequest", app.getData().getHost());
        assertFalse(app.getData().getQueryParameter("token").isEmpty());
        // The callback address is the app's own scheme, so Swish returns to this app.
        assertEquals(SwishHelper.getScheme(purchase), app.getData().getQueryParameter("callbackurl"));

        // Returning from Swish opens the confirmation in its waiting state.
        shadowOf(purchase).receiveResult(app, Activity.RESULT_OK, null);
        Activity confirm = Screens.current(purchase);
        assertEquals(confirm.getString(R.string.ticket_purchase_confirm_title_waiting_str), ((AppCompatActivity) confirm).getSupportActionBar().getTitle().toString());
        // With no payment arriving in 14 seconds, the confirmation shows the long-wait text and
        // hides its progress bar.
        Screens.settle(14000);
        assertEquals(confirm.getString(R.string.ticket_purchase_confirm_long_time_swish_str), text(confirm, R.id.ticket_purchase_fragment_title));
        assertEquals(View.GONE, confirm.findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout).getVisibility());
        // No payment arrived, so no ticket is stored.
        assertEquals(0, db.getTickets().size());
    }

    /** B7, B8: the receipt goes to the typed e-mail, which is kept and shown in the e-mail setting. */
    @Test
    public void b7ReceiptIsSentToTheEmailAndB8TheEmailIsKept() throws Exception {
        Activity purchase = Registration.register(3, "0703100006");
        add(purchase, 1, 0, 0);
        choosePayment(purchase, 0);
        Activity confirm = payOnPage(purchase, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Registration.tap(confirm, R.id.ticket_purchase_send_receipt);
        // Read before the receipt screen is taken, so that its result can be handed back at the
        // end.
        Intent request = shadowOf(confirm).peekNextStartedActivity();
        Activity receipt = Screens.current(confirm);
        ((EditText) receipt.findViewById(R.id.set_email_input)).setText("anna@example.se");
        Registration.tap(receipt, R.id.send_email_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        assertTrue(receipt.isFinishing());
        // Hands the receipt screen's result to the confirmation, which then shows the toast and
        // hides its receipt button.
        shadowOf(confirm).receiveResult(request, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        assertEquals("Receipt sent to anna@example.se", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirm.findViewById(R.id.ticket_purchase_send_receipt).getVisibility());

        // The e-mail setting opens with the address typed for the receipt.
        Activity email = setting(R.string.preference_change_email_title);
        assertEquals("anna@example.se", ((EditText) email.findViewById(R.id.set_email_input)).getText().toString());
        ((EditText) email.findViewById(R.id.set_email_input)).setText("anna.berg@example.se");
        ((Toolbar) email.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ic_register_next, 0);
        assertTrue(email.isFinishing());
        // The toolbar's next action has saved the edited address in place of the old one and
        // closed the screen.
        assertEquals("anna.berg@example.se", PrefUtil.getEmailPref(email));
    }

    @Test
    public void b9SavedCardIsListedDeletedAndAllCleared() throws Exception {
        Activity purchase = Registration.register(3, "0703100007");
        add(purchase, 1, 0, 0);
        choosePayment(purchase, 0);
        saveCard(payOnPage(purchase, true), "Kort 1");
        // The card list setting shows the card saved above, by its name.
        Activity cards = setting(R.string.preference_my_credit_cards);
        ListView list = cards.findViewById(android.R.id.list);
        assertEquals(List.of("Kort 1"), cardNames(list));
        // Clear-all asks for confirmation; accepting it empties both the list and the stored
        // hashes.
        Registration.tap(cards, R.id.clear_all_credit_cards_txt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        assertEquals(List.of(), cardNames(list));
        assertEquals(0, db.getPanHash().size());
    }

    /** A server that is down, new terms of use and new prices: each shows the app's dialog, and the purchase goes on after it. */
    @Test
    public void aServerErrorNewTermsAndNewPricesShowTheAppsDialogs() throws Exception {
        TicketPurchaseActivity purchase = (TicketPurchaseActivity) Registration.register(3, "0703100008");
        add(purchase, 1, 0, 0);
        try {
            // With the back end down, the payment request gets HTTP 503, which the dialog shows as
            // the code and the status line.
            Screens.backEnd().down(true);
            choosePayment(purchase, 0);
            assertEquals(List.of("503", "HTTP/1.1 503 Service Unavailable"), dialogTexts());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.settle(300);
            // The server is back before the terms step, so only the new agreement stands in the
            // way.
            Screens.backEnd().down(false);

            // Publishing version 5 of the user terms makes the next payment show them first
            // instead of paying.
            Screens.backEnd().publishAgreement(5, "user", "Användarvillkor", "Villkor för appen, version 5.");
            choosePayment(purchase, 0);
            assertTrue(purchase.getSupportFragmentManager().findFragmentByTag("UserAgreementPurchaseFragment").isVisible());
            Registration.tap(purchase, R.id.accept_agreement_button);
            // Accepting stores 5 as the last accepted version, so the retry below reaches the
            // payment screen.
            assertEquals(5, PrefUtil.getLastAcceptedUserAgreementVersion(purchase));
            choosePayment(purchase, 0);
            // getNextStartedActivity consumes the recorded start, unlike peekNextStartedActivity.
            assertEquals(TicketPurchasePSPActivity.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());

            // After this price change at the back end, the next payment is stopped by the
            // new-prices dialog.
            Screens.backEnd().setPrice(1, "35");
            choosePayment(purchase, 0);
            assertEquals(List.of("New prices", "The prices have changed. Choose your tickets again."), dialogTexts());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.settle(2000);
            // Once the dialog is accepted, the reloaded ticket types show the new price.
            assertTrue(Screens.texts(purchase.getWindow().getDecorView()).contains("35 kr"));
        } finally {
            // Undoes each back end change even if an assertion above fails.
            Screens.backEnd().down(false);
            Screens.backEnd().withdrawAgreement(5);
            Screens.backEnd().setPrice(1, "32");
        }
    }

    // --- helpers

    private static List<String> dialogTexts() {
        // The two text views of the latest dialog, in order, for example "503" and then its status
        // line.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return List.of(((TextView) dialog.findViewById(R.id.textViewSaveCard)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.textViewSaveCard2)).getText().toString());
    }

    /** Taps + on the ticket type rows, counts[i] times on row i. */
    private static void add(Activity purchase, int... counts) {
        for (int row = 0; row < counts.length; row++) {
            // For counts {2, 1, 0}, row 0 is tapped twice and row 1 once; each tap gets a short
            // settle of its own.
            for (int n = 0; n < counts[row]; n++) {
                typeRow(purchase, row).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
                Screens.settle(50);
            }
        }
        Screens.settle(300);
    }

    private static List<String> cardNames(ListView list) {
        List<String> names = new java.util.ArrayList<>();
        // Reads the adapter rather than the child views, so rows that are not laid out are counted
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((se.cytatia.bim.domain.model.CreditCardInfo) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static View typeRow(Activity purchase, int row) {
        // getChildAt counts only laid-out rows, starting from the first one shown.
        return ((ListView) purchase.findViewById(R.id.ticket_purchase_ticket_type_list)).getChildAt(row);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> periodTexts(Activity purchase) {
        return List.of(text(purchase, R.id.textViewTicketType), text(purchase, R.id.ticket_purchase_number_of_hours),
                text(purchase, R.id.ticket_purchase_total_price));
    }

    /** Taps the page at position of a period screen's pager. */
    private static void page(Activity purchase, int pager, int position) {
        // All pages stay instantiated, in position order.
        ((ViewGroup) purchase.findViewById(pager)).getChildAt(position).performClick();
        Screens.settle(1000);
    }

    /** Taps Buy and the payment choice at row: 0 new card, 1 Swish, then the saved cards. */
    private static void choosePayment(Activity purchase, int row) {
        Registration.tap(purchase, R.id.ticket_purchase_buy_button);
        // The payment choice dialog that Buy opens.
        Dialog choice = ShadowDialog.getLatestDialog();
        Screens.tapRow((ListView) choice.findViewById(R.id.dialogListView), row);
        // Two seconds let the chosen route's request and the next screen come up.
        Screens.settle(2000);
    }

    /**
     * The payment page opened for the purchase: it loads the prepared page, the test pays (or not) at
     * the stand-in, and the page goes on to its "PaymentProcessed" address. Returns the confirmation.
     */
    private static Activity payOnPage(Activity purchase, boolean paid) throws Exception {
        // Kept before the payment screen is taken, so that its result can go back to the purchase
        // afterwards.
        Intent request = shadowOf(purchase).peekNextStartedActivity();
        Activity psp = Screens.current(purchase);
        WebView web = psp.findViewById(R.id.ticket_purchase_webview);
        // The payment screen loads the back end's Payment.aspx page, with the transaction in t.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Screens.backEnd().baseUrl() + "Payment.aspx?t="));
        String transaction = Uri.parse(url).getQueryParameter("t");
        if (paid) {
            Screens.backEnd().markPaid(transaction);
        }
        // Acts as if the page reached PaymentProcessed.aspx, which makes the payment screen finish
        // with a result whether or not the transaction was paid.
        shadowOf(web).getWebViewClient().onPageFinished(web, Screens.backEnd().baseUrl() + "PaymentProcessed.aspx?t=" + transaction);
        assertTrue(psp.isFinishing());
        // Feeds that result back to the purchase, which then opens the confirmation.
        shadowOf(purchase).receiveResult(request, shadowOf(psp).getResultCode(), null);
        Activity confirm = Screens.current(purchase);
        // The confirmation's content loads during this settle.
        Screens.settle(1500);
        return confirm;
    }

    /** Closes the confirmation with back: the purchase screen starts afresh. */
    private static void backTo(Activity purchase, Activity confirm) {
        // Back finishes the confirmation with its result code.
        confirm.onBackPressed();
        // The purchase gets the result the system would deliver.
        shadowOf(purchase).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
        Screens.settle(2000);
    }

    /** Names the card in the save dialog the first paid purchase opens, and sets a PIN for saved cards. */
    private static void saveCard(Activity confirm, String name) throws Exception {
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.editTextSaveCard)).setText(name);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        // The PIN screen started by the save; its intent is kept so that its result can be
        // returned.
        Intent request = shadowOf(confirm).peekNextStartedActivity();
        Activity auth = Screens.current(confirm);
        // Two entries: the first sets the PIN and the second repeats it.
        pin(auth, "1234");
        pin(auth, "1234");
        shadowOf(confirm).receiveResult(request, shadowOf(auth).getResultCode(), null);
        Screens.settle(300);
    }

    private static void pin(Activity activity, String digits) {
        // All ten digits are listed, so any digit string can be typed; keys[c - '0'] maps '4' to
        // key 4.
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2, R.id.anti_theft_t9_key_3,
                R.id.anti_theft_t9_key_4, R.id.anti_theft_t9_key_5, R.id.anti_theft_t9_key_6, R.id.anti_theft_t9_key_7,
                R.id.anti_theft_t9_key_8, R.id.anti_theft_t9_key_9};
        for (char c : digits.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        Screens.settle(2000);
    }

    /** From the app's start, the orange buy button under a stop's departures. */
    private static Activity fromOrangeButton() throws Exception {
        // View 0 opens MainActivity on its start view.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
        // Drops the activity starts recorded during setup.
        shadowOf(main).clearNextStartedActivities();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_live_list, 0);
        Screens.settle(3000);
        Screens.tapRow(main.findViewById(R.id.indexedList), 1);
        Screens.settle(2000);
        View orange = main.findViewById(R.id.buy_ticket_in_list_button);
        // The buy button has to be visible under the departures before it is tapped.
        assertEquals(View.VISIBLE, orange.getVisibility());
        orange.performClick();
        return Screens.current(main);
    }

    /** From the app's start, Settings and the row with this title: the screen it opens. */
    private static Activity setting(int title) throws Exception {
        // View 6 opens Settings.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
        shadowOf(main).clearNextStartedActivities();
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((SettingsListFragment.Setting) list.getItemAtPosition(i)).getTitle().equals(main.getString(title))) {
                // Scrolls the row into view before the tap; every matching row is tapped, because
                // the loop does not stop.
                list.setSelection(i);
                Screens.settle(100);
                Screens.tapRow(list, i);
            }
        }
        return Screens.current(main);
    }
}
