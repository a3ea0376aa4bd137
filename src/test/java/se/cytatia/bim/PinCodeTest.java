/*
 * Drives the saved-card PIN through the app's screens. A new-card purchase is paid at the back
 * end, the card is saved under a name, and a four-digit PIN is entered twice to set it. A later
 * purchase with the saved card asks for that PIN, and the test counts wrong entries against the
 * stored card hashes. The private helpers share the purchase screen: choosePayment adds one ticket
 * and picks a payment row, and type presses keypad keys by digit.
 */
package se.cytatia.bim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;


import se.cytatia.bim.db.DatabaseAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B2: the PIN that guards saved cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinCodeTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void pinIsSetTwiceThenAskedAndThreeWrongTriesWipeTheSavedCards() throws Exception {
        TicketPurchaseActivity purchase = (TicketPurchaseActivity) Registration.register(3, "0703000001");
        Intent confirmed = buyOneTicketWithANewCard(purchase);
        Activity confirm = Screens.current(purchase);
        Registration.tap(confirm, R.id.ticket_purchase_confirm_save_card_button);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editTextSaveCard)).setText("Mitt kort");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save request finish so that the PIN screen is the current activity on the next
        // line.
        Screens.settle(2000);

        Activity pin = Screens.current(confirm);
        // The first entry of 1230 brings up the repeat title; the matching second entry finishes
        // the screen and stores the card's hash.
        type(pin, "1230");
        assertTrue(Screens.texts(pin.getWindow().getDecorView()).contains(pin.getString(R.string.bim_pin_repeat_title)));
        type(pin, "1230");
        assertTrue(pin.isFinishing());
        assertEquals(1, DatabaseAdapter.getInstance(pin).getPanHash().size());

        // Back on the purchase, the saved card (after new card and Swish) asks for the PIN.
        shadowOf(purchase).receiveResult(confirmed, Activity.RESULT_OK, null);
        Screens.settle(2000);
        // Row 2 is the saved card, after the new-card row 0 and the Swish row 1.
        choosePayment(purchase, 2);
        type(purchase, "1111");
        type(purchase, "2222");
        // Two wrong PINs leave the card in place; the third shows the no-retries dialog and
        // deletes every stored hash.
        assertEquals(1, DatabaseAdapter.getInstance(pin).getPanHash().size());
        type(purchase, "3333");
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(purchase.getString(R.string.card_outh_dialog_phone_no_retries_left_str)));
        assertEquals(0, DatabaseAdapter.getInstance(pin).getPanHash().size());
    }

    /** One adult ticket paid with a new card (the test marks the payment paid); the confirmation's intent. */
    private static Intent buyOneTicketWithANewCard(TicketPurchaseActivity purchase) throws Exception {
        choosePayment(purchase, 0);
        Intent page = shadowOf(purchase).peekNextStartedActivity();
        Activity psp = Screens.current(purchase);
        String url = page.getStringExtra(purchase.getString(R.string.bundle_psp_url_key));
        // Takes everything after the first "t=" as the transaction id, so "...Payment.aspx?t=abc"
        // gives "abc", which the back end then marks paid.
        Screens.backEnd().markPaid(url.substring(url.indexOf("t=") + 2));
        WebView web = psp.findViewById(R.id.ticket_purchase_webview);
        // Tells the web view's client that the processed-payment address has finished loading,
        // which is how the payment screen learns the outcome and sets its result.
        shadowOf(web).getWebViewClient().onPageFinished(web, url.replace("Payment.aspx", "PaymentProcessed.aspx"));
        shadowOf(purchase).receiveResult(page, shadowOf(psp).getResultCode(), null);
        Screens.settle(1000);
        // The activity the purchase started after receiving the payment result, which is the
        // confirmation; peek leaves it recorded.
        return shadowOf(purchase).peekNextStartedActivity();
    }

    private static void choosePayment(TicketPurchaseActivity purchase, int position) {
        ListView types = purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        // Adds one ticket of the first type on each call, so a second call adds one more.
        types.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        Registration.tap(purchase, R.id.ticket_purchase_buy_button);
        Screens.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), position);
        Screens.settle(2000);
    }

    /** Types digits on the PIN keypad. */
    private static void type(Activity activity, String digits) {
        // Only keys 0 to 3 are listed, so the digits must be 0–3; "1230" presses keys 1, 2 and 3,
        // then 0, and a higher digit throws ArrayIndexOutOfBoundsException.
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2, R.id.anti_theft_t9_key_3};
        for (char c : digits.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        Screens.settle(1000);
    }
}
