/*
 * Screen operations that TicketPurchaseConfirmActivity implements, so a controller can show the
 * payment outcome, toggle buttons and the progress bar, and start follow-up screens without
 * touching Android views directly.
 */
package se.cytatia.bim.confirmpurchase;

import android.support.v4.app.DialogFragment;

import se.cytatia.bim.domain.model.CreditCardInfo;

public interface TicketPurchaseConfirmView {

    void setPaymentSuccessInfo(String title, String info);

    void setPaymentFailedInfo(String title, String info);

    /**
     * The activity applies this flag to the whole button row, not to the save-card button alone.
     */
    void setPaymentPendingSwishInfo(String tittle, boolean enableSaveCardButton);

    void showSendReceiptButton();

    void hideSendReceiptButton();

    void showToast(String message);

    void enableProgressBar(boolean setEnabled);

    void openTicketArchiveActivity();

    void startTicketPurchaseCardAuthActivity(CreditCardInfo creditCardInfo);

    void dismiss();

    void openSendReceiptActivity(String transactionId);

    void showDialog(DialogFragment dialog);

    void setActionbarTitle(String title);

    void showSaveCardButton();

    void hideSaveCardButton();

    void hideKeyboard();

}
