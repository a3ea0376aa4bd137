package se.cytatia.bim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinCodeTest {
    @Before
    public void backEnd() throws Exception { Screens.backEnd(); }

    @Test
    public void explore() throws Exception {
        TicketPurchaseActivity purchase = (TicketPurchaseActivity) Registration.register(3, "0703000001");
        ListView types = purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        types.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        Screens.settle(500);
        Registration.tap(purchase, R.id.ticket_purchase_buy_button);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("D1 " + Screens.texts(d.getWindow().getDecorView()));
        Screens.tapRow((ListView) d.findViewById(R.id.dialogListView), 0);
        Screens.settle(2000);
        Intent psp = shadowOf(purchase).peekNextStartedActivity();
        System.out.println("PSP " + psp + " " + (psp == null ? "" : psp.getExtras()));
        Activity pspA = Screens.current(purchase);
        System.out.println("PSPA " + pspA + Screens.texts(pspA.getWindow().getDecorView()));
        Screens.png(pspA, new File("/tmp/register/psp.png"));
        Screens.backEnd().markPaid("880001");
        WebView web = pspA.findViewById(R.id.ticket_purchase_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, Screens.backEnd().baseUrl() + "PaymentProcessed.aspx?t=880001");
        Screens.settle(500);
        System.out.println("PSPDONE " + pspA.isFinishing() + " " + shadowOf(pspA).getResultCode());
        shadowOf(purchase).receiveResult(psp, shadowOf(pspA).getResultCode(), null);
        Screens.settle(1000);
        Activity confirm = Screens.current(purchase);
        Screens.settle(2000);
        System.out.println("CONF " + confirm + Screens.texts(confirm.getWindow().getDecorView()));
        Screens.png(confirm, new File("/tmp/register/confirm.png"));
        Registration.tap(confirm, R.id.ticket_purchase_confirm_save_card_button);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("SAVE " + Screens.texts(save.getWindow().getDecorView()));
        ((EditText) save.findViewById(R.id.editTextSaveCard)).setText("Mitt kort");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        Activity pin = Screens.current(confirm);
        System.out.println("PIN " + pin + Screens.texts(pin.getWindow().getDecorView()));
        Screens.png(pin, new File("/tmp/register/pin1.png"));
        pin(pin, "1234");
        Screens.png(pin, new File("/tmp/register/pin2.png"));
        System.out.println("PIN2 " + Screens.texts(pin.getWindow().getDecorView()));
        pin(pin, "1234");
        System.out.println("PIN3 " + pin.isFinishing() + " " + se.cytatia.bim.db.DatabaseAdapter.getInstance(pin).getPanHash().size());
    }

    static void pin(Activity a, String digits) {
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2, R.id.anti_theft_t9_key_3, R.id.anti_theft_t9_key_4,
                R.id.anti_theft_t9_key_5, R.id.anti_theft_t9_key_6, R.id.anti_theft_t9_key_7, R.id.anti_theft_t9_key_8, R.id.anti_theft_t9_key_9};
        for (char c : digits.toCharArray()) a.findViewById(keys[c - '0']).performClick();
        Screens.settle(1000);
    }
}
