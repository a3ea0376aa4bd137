/*
 * Runs the registration flow from different entry points and from settings. Registration.start
 * opens the register screen for an entry number. Tapping past the intro shows the terms page, and
 * accepting it asks for the phone number. The activation code the back end generated for that
 * number completes registration and opens the screen the entry leads to. Settings rows reopen the
 * same screen to register a new number or to read the accepted terms. The terms and dialog helpers
 * wait for, or read, what the screen shows.
 */
package se.cytatia.bim;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.modules.settings.SettingsListFragment;

import java.util.List;

import se.cytatia.bim.fragment.purchase.PurchasePeriodTicketFragment;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1 registering the phone, B10 a new phone number, B15 the accepted terms shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void registeringFromPeriodTicketsOpensThePeriodPurchase() throws Exception {
        Activity register = Registration.start(9);
        // Moves on to the terms page, which has to load before the terms can be accepted.
        Registration.tap(register, R.id.register_init_fragment_already_received_send_ok_button);
        assertTrue(terms(register).contains("version 4"));

        Registration.tap(register, R.id.accept_agreement_button);
        Registration.sendNumber(register, "0701000001");
        assertTrue(Screens.texts(register.getWindow().getDecorView()).contains(register.getString(R.string.register_screen_2_body) + " 0701000001"));
        // Sending the number alone does not register the app, because the code is still
        // outstanding.
        assertFalse(RegisterActivity.isAppRegistered(register));

        Registration.send(register, Screens.backEnd().activationCode("0701000001"));
        assertTrue(RegisterActivity.isAppRegistered(register));
        // Accepting during registration stores the version of the terms shown, which is 4 here.
        assertEquals(4, PrefUtil.getLastAcceptedUserAgreementVersion(register));
        TicketPurchaseActivity purchase = (TicketPurchaseActivity) Screens.current(register);
        // Entry 9 lands on the purchase screen with the period-ticket fragment under the tag
        // PurchaseFragment.
        assertTrue(purchase.getSupportFragmentManager().findFragmentByTag("PurchaseFragment") instanceof PurchasePeriodTicketFragment);
    }

    @Test
    public void registeringFromTheArchiveOpensTheArchive() throws Exception {
        assertTrue(Registration.register(4, "0701000002") instanceof TicketArchiveActivity);
    }

    @Test
    public void emptyNumberServerErrorAndWrongCodeKeepTheUserUnregistered() throws Exception {
        Activity register = Registration.start(3);
        Registration.tap(register, R.id.register_init_fragment_already_received_send_ok_button);
        Registration.tap(register, R.id.accept_agreement_button);
        EditText input = register.findViewById(R.id.register_fragment_number_input);
        // Pressing Done with nothing typed gives the app's own empty-number dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.settle(500);
        assertTrue(dialog().contains(register.getString(R.string.register_screen_dialog_phone_empty_title_str)));

        // Two spaces pass that local check and reach the back end, whose refusal text is shown.
        Registration.send(register, "  ");
        assertTrue(dialog().contains("Wrong phone number"));

        // The code typed as soon as its screen shows, before the push token's reply is back.
        input.setText("0701000003");
        register.findViewById(R.id.register_fragment_proceed_button).performClick();
        // Polls in 1 ms steps, at most 5000 of them, until the number field reads empty; one long
        // settle would let the push token reply come back first.
        for (int i = 0; i < 5000 && !input.getText().toString().isEmpty(); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Picks a code sure to differ from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        Registration.send(register, "0000".equals(Screens.backEnd().activationCode("0701000003")) ? "1111" : "0000");
        assertTrue(dialog().contains("Wrong code"));
        assertFalse(RegisterActivity.isAppRegistered(register));
        // The register screen stays open, so the user can try again.
        assertFalse(register.isFinishing());
    }

    @Test
    public void aNewNumberIsRegisteredOnlyOnceItsCodeIsConfirmed() throws Exception {
        Registration.register(3, "0701000004");
        Activity register = openSetting(R.string.preference_register_new_phone_title);
        Registration.sendNumber(register, "0702000004");
        // The stored number stays the old one while the new number's code is unconfirmed.
        assertEquals("0701000004", PrefUtil.getRegistredPhoneNumber(register));

        Registration.send(register, Screens.backEnd().activationCode("0702000004"));
        assertEquals("0702000004", PrefUtil.getRegistredPhoneNumber(register));
        assertTrue(RegisterActivity.isAppRegistered(register));
    }

    @Test
    public void settingsShowTheLastAcceptedTerms() throws Exception {
        Registration.register(3, "0701000005");
        Activity register = openSetting(R.string.preference_show_terms);
        assertTrue(terms(register).contains("version 4"));
        assertFalse(register.findViewById(R.id.accept_agreement_button).isShown());
    }

    /** Opens Settings from the menu and taps the row titled title; the screen it opens. */
    private static Activity openSetting(int title) throws Exception {
        // View 6 is MainActivity's Settings view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.SHOW_VIEW_ACTION, 6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(1000);
        ListView list = main.findViewById(android.R.id.list);
        // Every row whose title matches is tapped, because the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getCount(); i++) {
            if (main.getString(title).equals(((SettingsListFragment.Setting) list.getItemAtPosition(i)).getTitle())) {
                Screens.tapRow(list, i);
            }
        }
        Screens.settle(500);
        return Screens.current(main);
    }

    /** The terms page shown, once it has come. */
    private static String terms(Activity register) {
        WebView page = register.findViewById(R.id.user_agreement_webview);
        // Waits through up to 100 settles of 100 ms for the web view to receive its page through
        // loadDataWithBaseURL; if none arrives, the read below throws.
        for (int i = 0; i < 100 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            Screens.settle(100);
        }
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static String dialog() {
        // Takes the dialog last added to the shown list; with no dialog shown, get(-1) throws.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        return Screens.texts(shown.get(shown.size() - 1).getWindow().getDecorView()).toString();
    }
}
