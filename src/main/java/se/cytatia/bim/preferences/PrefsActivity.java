/*
 * Settings screen that builds its preference list from one XML resource. It uses headers, through
 * PreferenceActivity methods found by reflection, when the platform reports headers; otherwise it
 * adds the XML directly. It routes clicks on five keyed preferences, which open the register or
 * e-mail screens or show confirmation dialogs that delete consumed tickets or stored card data
 * through DatabaseAdapter. The reflection lookups must run first in onCreate, since isNewV11Prefs
 * and onBuildHeaders both depend on them.
 */
package se.cytatia.bim.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import se.cytatia.bim.LocalizablePrefsActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.util.PrefUtil;

/**
 * The main settings activity
 */
public class PrefsActivity extends LocalizablePrefsActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * The action bar
     */
    private ActionBar mActionBar;
    /**
     * Header methods looked up by reflection
     */
    protected Method mLoadHeaders = null, mHasHeaders = null;

    /**
     * Returns true only when both methods were found and hasHeaders reports true. Any reflection
     * failure is swallowed and counts as false, which sends onCreate down the direct-inflation
     * path.
     */
    public boolean isNewV11Prefs() {
        if (mHasHeaders != null && mLoadHeaders != null) {
            try {
                return (Boolean) mHasHeaders.invoke(this);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Done before super.onCreate, which on header-capable platforms can call
            // onBuildHeaders, and onBuildHeaders invokes mLoadHeaders.
            mLoadHeaders = getClass().getMethod("loadHeadersFromResource", int.class, List.class);
            mHasHeaders = getClass().getMethod("hasHeaders");
        } catch (NoSuchMethodException e) {
            // nothing, on old platforms these methods are not available
        }

        super.onCreate(savedInstanceState);

        mActionBar = getSupportActionBar();
        // Home-as-up is switched off, so the action bar shows no up arrow.
        mActionBar.setDisplayHomeAsUpEnabled(false);

        // Create the V8 preferences option if a V11+ device is not detected
        if (!isNewV11Prefs()) {
            // The XML is added here only when headers are not in use, so it is not loaded twice
            // into this screen.
            addPreferencesFromResource(R.xml.preferences);
        }

        // The preference keys come from string resources and must match the key values in the
        // preferences XML for findPreference to locate them.
        String pref_Key_RegisterNewPhone = getString(R.string.pref_key_register_new_phone_key);
        String pref_Key_ChangeEmail = getString(R.string.pref_key_change_email_key);
        String pref_Key_ShowTerms = getString(R.string.pref_key_show_terms);

        // These keys must exist in the loaded preference hierarchy, since findPreference
        // results are used without a null check.
        findPreference(pref_Key_RegisterNewPhone)
                .setOnPreferenceClickListener(this);
        findPreference(pref_Key_ChangeEmail).setOnPreferenceClickListener(this);
        findPreference(pref_Key_ShowTerms).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_delete_all_credit_cards)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_delete_consumed_tickets)).setOnPreferenceClickListener(this);

        // Registers this activity for preference changes; the callback below ignores them.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        try {  // Load the proper V11+ preferences
            // Builds the header list from the same XML that the direct path and PrefsFragment use;
            // reflection errors are swallowed silently.
            mLoadHeaders.invoke(this, R.xml.preferences, target);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TODO: Handle SharedPreference change, when that's relevant
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Four keys return true after starting their action. The terms key opens its screen but
        // falls through to return false, as does any key that does not match.
        String pref_Key_RegisterNewPhone = getString(R.string.pref_key_register_new_phone_key);

        String key = preference.getKey();

        if (key.equals(pref_Key_RegisterNewPhone)) {
            registerNewPhoneNumber();
            return true;
        } else if (key.equals(getString(R.string.pref_key_change_email_key))) {
            openSetEmail();
            return true;
        } else if (key.equals(getString(R.string.pref_key_delete_all_credit_cards))) {
            confirmDeleteCreditCards();
            return true;
        } else if (key.equals(getString(R.string.pref_key_delete_consumed_tickets))) {
            confirmDeleteConsumedTickets();
            return true;
        } else if (key.equals(getString(R.string.pref_key_show_terms))) {
            // Show last accepted terms for user
            showLastAcceptedTerms();
        }
        return false;
    }

    /**
     * Will show the user the last accepted terms of usage for the current user account
     */
    private void showLastAcceptedTerms() {
        // RegisterActivity is started with a custom action string that selects its flow; this call
        // and registerNewPhoneNumber differ only in that action and in the finish call.
        Intent intent = new Intent(PrefsActivity.this, RegisterActivity.class);
        intent.setAction("se.cytatia.bim.show_last_accepted_user_agreement");
        startActivity(intent);
    }

    /**
     * Opens the set e-mail activity
     */
    private void openSetEmail() {
        Intent intent = new Intent(PrefsActivity.this, SetEmailActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the user for confirmation to delete all consumed tickets
     */
    private void confirmDeleteConsumedTickets() {
        // The consumed tickets are queried once, before the dialog opens, and the positive button
        // deletes that captured list one ticket at a time by its _Id.
        final DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(getApplicationContext());
        final List<Ticket> tickets = databaseAdapter.getTicketsByStatus(Ticket.TicketStatus.CONSUMED);
        // With no consumed tickets, only an informational dialog with a single button appears.
        if (tickets.size() > 0) {
            showConfirmDialog(getString(R.string.preference_delete_consumed_tickets),
                    getString(R.string.preference_delete_consumed_tickets_confirmation),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Ticket ticket : tickets) {
                                databaseAdapter.deleteTicket(ticket.get_Id());
                            }
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
        } else {
            showConfirmDialog(getString(R.string.preference_delete_consumed_tickets),
                    getString(R.string.preference_delete_consumed_tickets_no_tickets),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }, null);
        }
    }

    public void registerNewPhoneNumber() {
        Intent intent = new Intent(PrefsActivity.this, RegisterActivity.class);
        intent.setAction("se.cytatia.bim.register_new_phonenumber");
        startActivity(intent);
        // finish closes the settings screen, so leaving registration does not return here.
        finish();
    }

    /**
     * Asks the user for confirmation to delete all credit cards
     */
    private void confirmDeleteCreditCards() {
        final DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(getApplicationContext());

        // Deletion is offered only when getPanHash returns at least one entry; otherwise a
        // single-button notice is shown.
        if (databaseAdapter.getPanHash().size() > 0) {
            showConfirmDialog(getString(R.string.preference_delete_credit_cards),
                    getString(R.string.preference_delete_credit_card_confirmation),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming clears the card table and resets the stored
                            // authentication PIN to the default preference string.
                            databaseAdapter.deleteAllCreditCardInfoTable();
                            PrefUtil.setAutheticationPinCode(
                                    PrefsActivity.this,
                                    PrefsActivity.this.getString(R.string.default_pref_string));
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
        } else {
            showConfirmDialog(getString(R.string.preference_delete_credit_cards),
                    getString(R.string.preference_delete_credit_card_no_cards),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }, null);
        }
    }

    /**
     * Displays a confirmation dialog; the negative button is only added when a listener is given
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener negativeClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrefsActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The positive button is always added, so every dialog has at least one button.
        builder.setPositiveButton(android.R.string.yes, positiveClick);
        if (negativeClick != null) {
            builder.setNegativeButton(android.R.string.no, negativeClick);
        }
        builder.show();
    }

    /**
     * A {@link PreferenceFragment} showing the app preferences
     */
    @SuppressLint("NewApi")
    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the same preferences XML that the activity's other paths use.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
