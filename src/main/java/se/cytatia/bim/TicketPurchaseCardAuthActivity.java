/*
 * Shows a PIN entry fragment for a card passed in through the launch intent and, once the fragment
 * reports success, stores that card through CreditCardHandler and returns RESULT_OK to the caller.
 * The fragment talks back through the listener methods: onFinish decides the outcome, the progress
 * methods toggle a shared overlay, and the card queries read and write the DatabaseAdapter
 * obtained in onCreate.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.fragment.PinCodeFragment;
import se.cytatia.bim.service.CreditCardHandler;

public class TicketPurchaseCardAuthActivity extends ToolbarFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener {

    private DatabaseAdapter databaseAdapter = null;
    /**
     * Null when the intent carries no extras; it is then passed on as is to CreditCardHandler on
     * success.
     */
    private CreditCardInfo creditCardInfo = null;
    private View progressBarLayout;

    @Override
    protected int getMainLayoutResId() {
        return R.layout.ticket_purchase_card_auth_activity;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                // The extras key is itself a string resource, so the launching code must use the
                // same resource when it puts the card.
                creditCardInfo = (CreditCardInfo) bundle.getSerializable(getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent));
            }
        }

        progressBarLayout = findViewById(R.id.ticket_purchase_card_auth_activity_bim_fragment_progressBarLayout);

        // Set in onCreate so that the card query methods below have an adapter once the fragment
        // starts calling them.
        databaseAdapter = DatabaseAdapter.getInstance(getApplicationContext());
        showPinCodeFragment();
    }

    private void showPinCodeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        PinCodeFragment fragment = PinCodeFragment.newInstance();
        // replace swaps out any fragment already in the content container; no back stack entry is
        // added, so back leaves the activity.
        transaction.replace(R.id.ticket_purchase_card_auth_activity_bim_fragment_content, fragment, "CreditcardManagerFragment");
        transaction.commit();
    }

    @Override
    public void enableProgressBar(boolean enable) {
        if (progressBarLayout != null) {
            if (enable) {
                progressBarLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the overlay's space in the layout, unlike GONE.
                progressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void enableProgressBarWithDelay(boolean enable) {
        // Applies the change at once; no delay is scheduled here.
        enableProgressBar(enable);
    }

    @Override
    public void onFinish(int message) {
        // Codes 8 and 23 both store the card and succeed; 18 closes without setting a result, so
        // the caller gets RESULT_CANCELED; any other code leaves the activity open.
        if (message == 8 || message == 23) {
            saveCardAndFinish();
        } else if (message == 18) {
            finish();
        }
    }

    private void saveCardAndFinish() {
        CreditCardHandler.getInstance(this).addPanHash(creditCardInfo);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMessage(int message) {
    }

    @Override
    public ActionBar getBimActionBar() {
        return getSupportActionBar();
    }

    @Override
    public ArrayList<CreditCardInfo> getPanHash() {
        return databaseAdapter.getPanHash();
    }

    @Override
    public String getActiveCardhash() {
        // Expects an active card to be stored, because the returned info is dereferenced without a
        // null check.
        return databaseAdapter.getActiveCreditCardInfo().getPanHash();
    }

    @Override
    public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
        databaseAdapter.setActiveCreditCardInfo(creditCardInfo);
    }

    @Override
    protected int getToolBarResId() {
        // Zero makes the base class skip toolbar setup, so the inherited toolbar stays unset in
        // this activity.
        return 0;
    }

    @Override
    public void onPurchaseWithOutdatedUserAgreement(PreparePayment preparePayment) {
    }

    @Override
    public void onPurchaseWithOutdatedPrices(PreparePayment preparePayment) {
    }

    @Override
    public void onPurchaseWithUnregisteredUser(PreparePayment preparePayment) {
    }

}
