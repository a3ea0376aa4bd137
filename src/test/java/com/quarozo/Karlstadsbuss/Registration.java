package com.quarozo.Karlstadsbuss;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: registering the phone through the app's screens, as an unregistered user would. */
public final class Registration {

    private Registration() {
    }

    /**
     * Registers phone from the start: opens the menu entry menuId (3 buy tickets, 9 period tickets,
     * 4 tickets archive), goes through the welcome screen, accepts the terms, sends the number and
     * types the code the stand-in sent. Returns the screen the app opened afterwards.
     */
    public static Activity register(int menuId, String phone) throws Exception {
        Activity register = start(menuId);
        tap(register, R.id.register_init_fragment_already_received_send_ok_button);
        tap(register, R.id.accept_agreement_button);
        sendNumber(register, phone);
        send(register, Screens.backEnd().activationCode(phone));
        for (int i = 0; i < 100 && !register.isFinishing(); i++) {
            Screens.settle(100);
        }
        return Screens.current(register);
    }

    /** Opens the menu entry menuId from the app's start while unregistered: the registration screen. */
    public static Activity start(int menuId) throws Exception {
        // Location was allowed earlier, so no permission prompt comes before the registration.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.SHOW_VIEW_ACTION, menuId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(1000);
        return Screens.current(main);
    }

    /** Types text into the registration's number or code field and taps its button. */
    public static void send(Activity register, String text) {
        ((EditText) register.findViewById(R.id.register_fragment_number_input)).setText(text);
        tap(register, R.id.register_fragment_proceed_button);
    }

    /** Sends the phone number and waits for the code screen, which empties the field. */
    public static void sendNumber(Activity register, String phone) {
        send(register, phone);
        EditText input = register.findViewById(R.id.register_fragment_number_input);
        for (int i = 0; i < 100 && input.length() > 0; i++) {
            Screens.settle(100);
        }
    }

    /** Taps the view with id once it shows, and lets the app settle (server replies included). */
    public static void tap(Activity activity, int id) {
        for (int i = 0; i < 100 && (activity.findViewById(id) == null || !activity.findViewById(id).isShown()); i++) {
            Screens.settle(100);
        }
        activity.findViewById(id).performClick();
        Screens.settle(1500);
    }
}
