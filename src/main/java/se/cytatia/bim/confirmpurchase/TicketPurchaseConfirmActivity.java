/*
 * Shows the outcome of a ticket payment and offers follow-up actions: sending a receipt, saving
 * the card, and opening the ticket archive. onCreate binds the views and button listeners. It then
 * builds a TicketPurchaseConfirmViewController with this activity as its TicketPurchaseConfirmView
 * and hands it the launch intent, and the controller drives the screen through the view methods.
 * Button clicks and child-activity results go to the controller unchanged. Leaving by back or by
 * destruction sets result code 100 before finishing.
 */
package se.cytatia.bim.confirmpurchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import se.cytatia.bim.R;
import se.cytatia.bim.SendReceiptActivity;
import se.cytatia.bim.TicketArchiveActivity;
import se.cytatia.bim.TicketPurchaseCardAuthActivity;
import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.util.ToastUtil;

public class TicketPurchaseConfirmActivity extends ToolbarFragmentActivity implements
        TicketPurchaseConfirmView {

    /**
     * Request code for the receipt screen, so handleActivityResult can tell its result apart from
     * the card authentication result.
     */
    public static final int REQUEST_CODE_SEND_RECEIPT = 10;

    /**
     * Request code passed with the card authentication screen; it has to differ from
     * REQUEST_CODE_SEND_RECEIPT for the controller to route results.
     */
    public final static int REQUEST_CODE_CARD_AUTH_CODE = 555;

    public final static String EXTRA_EMAIL_AT_PREPARE_PAYMENT = "email_prepare_payment";

    private TicketPurchaseConfirmViewController viewController;

    private TextView titleView;

    private ImageView statusIcon;

    private TextView infoText;

    private Button sendReceiptButton;

    private Button saveCardButton;

    private View progressBarLayout;

    /**
     * Static reference to an instance. It is assigned only in openTicketArchiveActivity and is not
     * cleared anywhere in this class.
     */
    public static TicketPurchaseConfirmActivity mThiz;

    @Override
    protected int getMainLayoutResId() {
        return R.layout.ticket_purchase_confirm_activity;
    }

    @Override
    protected int getToolBarResId() {
        return R.id.toolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // progressBarLayout has not been looked up yet, so the null guard in enableProgressBar
        // makes this call have no visible effect.
        enableProgressBar(true);
        setupToolbar();

        progressBarLayout = findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout);
        titleView = (TextView) findViewById(R.id.ticket_purchase_fragment_title);
        statusIcon = (ImageView) findViewById(R.id.ticket_purchase_confirm_icon);
        infoText = (TextView) findViewById(R.id.ticket_purchase_confirmed_activate_tickets_info_text);

        sendReceiptButton = (Button) findViewById(R.id.ticket_purchase_send_receipt);
        // The listeners read viewController when clicked, not when registered, so they can be set
        // before the controller is created below.
        sendReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewController.onSendReceiptButtonClicked();
            }
        });

        saveCardButton = (Button) findViewById(R.id.ticket_purchase_confirm_save_card_button);
        saveCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewController.onSaveCardButtonClicked();
            }
        });

        final Button findMyTicketsButton = (Button) findViewById(R.id.ticket_purchase_confirm_to_my_tickets_button);
        findMyTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewController.onMyTicketsButtonClicked();
            }
        });

        // The controller is created only after every view field is bound, because handleIntent may
        // immediately call view methods that use them.
        viewController = new TicketPurchaseConfirmViewController(this);
        final Intent intent = this.getIntent();
        viewController.handleIntent(intent);
    }

    @Override
    public void dismiss() {
        finish();
    }

    private void setupToolbar() {
        // The up arrow is turned off and the back drawable is shown as the logo instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        setLogoDrawable(R.drawable.ic_back);

        setTitle(getString(R.string.ticket_purchase_confirm_title_str));
        getSupportActionBar().setIcon(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including after dismiss() or back, so finish() may be called
        // on an activity that is already finishing.
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called. Every request code, including 10 and 555, goes to the controller.
        viewController.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setPaymentSuccessInfo(String title, String info) {
        final View linearLayout = findViewById(R.id.success_view);
        linearLayout.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.payment_confirmation_succeeded);
        // On success the button row is shown, but the send-receipt button keeps whatever
        // visibility the controller last set.
        findViewById(R.id.linear_button_row).setVisibility(View.VISIBLE);

        titleView.setText(title);
        infoText.setText(info);
    }

    @Override
    public void setPaymentFailedInfo(String title, String info) {
        final View linearLayout = findViewById(R.id.success_view);
        linearLayout.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.payment_confirmation_failed);
        // On failure both the button row and the send-receipt button are hidden, leaving only the
        // status and texts.
        findViewById(R.id.linear_button_row).setVisibility(View.GONE);
        hideSendReceiptButton();

        titleView.setText(title);
        infoText.setText(info);
    }

    @Override
    public void setPaymentPendingSwishInfo(String title, boolean showButtonRow) {
        final View linearLayout = findViewById(R.id.success_view);
        linearLayout.setVisibility(View.VISIBLE);
        hideSendReceiptButton();

        findViewById(R.id.linear_button_row).setVisibility(showButtonRow ? View.VISIBLE : View.GONE);
        titleView.setText(title);
    }

    @Override
    public void showSendReceiptButton() {
        sendReceiptButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendReceiptButton() {
        sendReceiptButton.setVisibility(View.GONE);
    }

    @Override
    public void showToast(String message) {
        ToastUtil.showToast(this, message);
    }

    @Override
    public void enableProgressBar(boolean setEnabled) {
        if (progressBarLayout != null) {
            if (setEnabled) {
                progressBarLayout.setVisibility(View.VISIBLE);
            } else {
                progressBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openTicketArchiveActivity() {
        // The reference is stored before the archive starts, and this activity is not finished
        // here.
        mThiz = this;

        Intent intent = new Intent(this, TicketArchiveActivity.class);
        intent.setAction("se.cytatia.intent.action.ticketarchive");
        intent.putExtra("showArrow", true);
        // The archive opens with its back arrow shown and on page index 1; a fade animation
        // replaces the default transition.
        intent.putExtra("page_to_show", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void openSendReceiptActivity(String transactionId) {
        final Intent intent = new Intent(this, SendReceiptActivity.class);
        intent.putExtra("transaction_id", transactionId);
        // The result comes back through onActivityResult with code 10.
        startActivityForResult(intent, REQUEST_CODE_SEND_RECEIPT);
    }

    @Override
    public void startTicketPurchaseCardAuthActivity(CreditCardInfo creditCardInfo) {
        final Intent intent = new Intent(this, TicketPurchaseCardAuthActivity.class);
        Bundle bundle = new Bundle();
        // The card info is stored as a Serializable under a key taken from a string resource,
        // which the receiving activity must look up with the same resource.
        bundle.putSerializable(
                getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent),
                creditCardInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_CARD_AUTH_CODE);
    }
    
    @Override
    public void showDialog(DialogFragment dialog) {
        // Exceptions from show(), such as an IllegalStateException after the state has been saved,
        // are printed and otherwise ignored, so the dialog is simply not shown.
        try {
            dialog.show(getSupportFragmentManager(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setActionbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        
    }

    @Override
    public void showSaveCardButton() {
        saveCardButton.setVisibility(View.VISIBLE);
        
    }

    @Override
    public void hideSaveCardButton() {
        saveCardButton.setVisibility(View.GONE);
        
    }
    
    @Override
    public void hideKeyboard() {
        // If nothing has focus, there is no window token to pass, so the keyboard is left as it
        // is.
        if (getCurrentFocus() != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always ends the screen with result 100 and never goes
        // through the default handling.
        finishWithResult();
    }

    private void finishWithResult() {
        // Result code 100 is the fixed value the launching activity receives, with no data intent
        // attached.
        setResult(100);
        finish();
    }
}
