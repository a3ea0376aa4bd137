/*
 * Drives the purchase confirmation screen: it starts a payment request or a status query from the
 * launching intent, handles the server's responses, stores a completed purchase and offers to save
 * the card or send a receipt. Requests and replies share the `state` field, because every server
 * call reports back through the single `onData` and `onError` callbacks. A pending Swish payment
 * is re-queried on a timer through `StatusPollTask` until it settles or `pollCount` reaches six. A
 * completed payment is written to the database on a background thread, and the view is updated
 * afterwards on the UI thread.
 */
package se.cytatia.bim.confirmpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.SendReceiptActivity;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.BaseController;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseConfirmViewController extends BaseController
      implements OnHttpModelControlListener {
   private final TicketPurchaseConfirmView view;
   /**
    * Holds the card returned by the card-info request until it is saved or handed to card
    * authorization. It is cleared when request code 555 returns.
    */
   private CreditCardInfo creditCardInfo;
   /**
    * Counts the status re-queries made so far. It caps the polling and picks the pending message.
    * It is never reset, so it counts across the life of this controller.
    */
   private int pollCount;
   private Handler handler = new Handler();
   /**
    * Name typed into the save-card dialog, applied to the card when the card-info reply arrives.
    */
   private String cardName;
   /**
    * Read once from preferences in handleIntent. It stays set after savePaymentResult clears the
    * stored copy, so receipts and fetched-ticket bookkeeping can still use it.
    */
   private String transactionId;
   /**
    * Set by each request method just before it sends. onData uses it to decide whether the reply
    * is a CreditCardInfo or a PaymentStatus, so a later request overwrites how an earlier reply is
    * read.
    */
   private ConfirmFragmentState state;
   private String email;

   /**
    * Static, so the posted Runnable references only the controller it is given. Each run counts
    * one poll before querying again.
    */
   static class StatusPollTask implements Runnable {
      final TicketPurchaseConfirmViewController controller;

      private StatusPollTask(TicketPurchaseConfirmViewController controller) {
         this.controller = controller;
      }

      @Override
      public void run() {
         controller.pollCount++;
         controller.requestPaymentStatus();
      }
   }

   /**
    * Enum with different states. used to handle data return from server.
    */
   public enum ConfirmFragmentState {
      DEFAULT_STATE, GET_PAYMENT_STATUS_STATE, GET_PANHASH_STATE
   }

   public TicketPurchaseConfirmViewController(TicketPurchaseConfirmView view) {
      super((Context) view);
      this.view = view;
   }

   /**
    * Nothing happens when the intent has no extras. Both branches set GET_PAYMENT_STATUS_STATE, so
    * a registered-card purchase and a plain status check come back through the same PaymentStatus
    * path.
    */
   public void handleIntent(Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
         // Switched off first; the request method called next turns it back on while the server
         // call is in flight.
         view.enableProgressBar(false);
         email = extras.getString("email_prepare_payment");
         transactionId = PrefUtil.getTempTransactionId(getContext());
         TicketPurchaseActivity.PaymentType purchaseType =
               (TicketPurchaseActivity.PaymentType) extras.getSerializable("purchaseType");
         if (purchaseType == TicketPurchaseActivity.PaymentType.RegisteredCard) {
            requestRegisteredCardPayment();
         }
         else
            requestPaymentStatus();
      }
   }

   public void handleActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 10:
            if (resultCode == Activity.RESULT_OK) {
               // When no data is returned, the empty string makes showReceiptSentMessage fall back
               // to showing the send-receipt button.
               String email =
                     data != null ? data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL) : "";
               showReceiptSentMessage(email);
            }
            else if (resultCode == -5)
               view.showSendReceiptButton();
            break;
         case 555:
            // Runs for every result of request 555, so a card from an earlier attempt is not
            // reused. A cancelled result offers the save button again; any other result hides it.
            creditCardInfo = null; // reset credit card state
            if (resultCode == Activity.RESULT_CANCELED) {
               view.showSaveCardButton();
            }
            else {
               view.hideSaveCardButton();
            }
         default:
            break;
      }
   }

   public void onSendReceiptButtonClicked() {
      view.openSendReceiptActivity(transactionId);
   }

   public void onSaveCardButtonClicked() {
      showSaveCardDialog();
   }

   public void onMyTicketsButtonClicked() {
      view.openTicketArchiveActivity();
   }

   private void showSaveCardDialog() {
      final BimDialogFragment dialog =
            BimDialogFragment.newInstance(R.string.ticket_purchase_confirmed_save_creditcard_dialog_title,
                  R.string.ticket_purchase_confirmed_save_creditcard_dialog_message_desc,
                  R.string.dialog_default_ok, R.string.dialog_default_cancel,
                  R.string.ticket_purchase_confirmed_save_creditcard_dialog_hint_text);
      dialog.setShowEditText(true);
      dialog.setCallback(new BimDialogFragmentListener() {

         @Override
         public void onPositiveButton() {
            String cardNameText = dialog.getEditTextInput();
            // An empty name keeps the dialog open and shows a toast. Only a non-empty name starts
            // the card-info request.
            if (cardNameText.length() > 0) {
               cardName = cardNameText;
               startSaveCard();
               dialog.dismiss();
            }
            else
               view.showToast(getContext().getString(R.string.ticket_purchase_confirmed_save_creditcard_dialog_no_text));
         }

         @Override
         public void onNegativeButton() {
            dialog.dismiss();
         }

         @Override
         public void onDismiss() {
            view.hideKeyboard();
         }
      });
      view.showDialog(dialog);
   }

   /**
    * Stores the bought tickets and, when the reply carries any, replaces all stored templates.
    * This runs in one database transaction off the UI thread.
    */
   private void savePaymentResult(final PaymentStatus paymentStatus) {
      new AsyncTask<Void, Void, Void>() {

         @Override
         protected Void doInBackground(Void... params) {
            DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(getContext());
            databaseAdapter.beginTransaction();
            try {
               TicketHandler.getInstance(getContext()).addTicketListToDb(paymentStatus.getTicketList());
               TemplateHandler templateHandler =
                     TemplateHandler.getInstance(getContext());
               ArrayList<TicketPattern> templateList = paymentStatus.getTemplateList();
               // The cache and table are cleared only when replacement templates arrive, so an
               // empty template list leaves the existing templates in place.
               if (templateList.size() > 0) {
                  templateHandler.flushTemplatesCache();
                  databaseAdapter.deleteAllRowsTicketTemplateTable();
               }
               if (templateList.size() > 0) {
                  templateHandler.addToTemplatesCache(templateList);
                  databaseAdapter.bulkInsertTicketTemplate(templateList);
               }

               PrefUtil.clearTempTransactionId(getContext());
               // Reached only when every earlier step in the try block finished without throwing.
               // The temporary transaction id is likewise cleared only on that path.
               databaseAdapter.setTransactionSuccessful();
               FetchedTicketsHandler.getInstance(getContext()).registerFetchedTickets(transactionId);
            }
            catch (Throwable t) {
               if (BimConstants.ALLOW_DEBUG)
                  t.printStackTrace();
               String message =
                     "K 5.4.0 | Kan inte spara biljett med transactionId " + transactionId + " | TicketPurchaseConfirmFragment, " +
                           t.getMessage();
               String appId = PrefUtil.getApplicationAppidPref(getContext());
               String guid = PrefUtil.getApplicationGuidPref(getContext());
               InputStream inputStream = getContext().getResources().openRawResource(R.raw.keystore);
               ServerCommunicator.getInstance().logAlarmWarning(appId, guid, "", message,
                     inputStream, new OnHttpModelControlListener.Ignore());
            }
            finally {
               databaseAdapter.endTransaction();
            }
            return null;
         }

         @Override
         protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            view.setPaymentSuccessInfo(paymentStatus.getTitle(), paymentStatus.getBoody());

            showReceiptSentMessage(email);
            CreditCardInfo activeCardInfo =
                  CreditCardHandler.getInstance(getContext()).getActiveCreditCardInfo();
            SharedPreferences sharedPreferences =
                  PreferenceManager.getDefaultSharedPreferences(getContext());
            // The save-card offer is skipped for Swish payments and when an active card is already
            // registered.
            if (paymentStatus.isSwish() || activeCardInfo != null && activeCardInfo.isActive()) {
               view.hideSaveCardButton();
            }
            else {
               view.showSaveCardButton();
               // The preference defaults to true, so the save dialog opens by itself only on the
               // first card purchase. After that the flag is stored as false.
               if (sharedPreferences.getBoolean("kb_first_purchase_flag", true)) {
                  showSaveCardDialog();
                  sharedPreferences.edit().putBoolean("kb_first_purchase_flag", false).apply();
               }
            }
         }
      }.execute();

   }

   private void showReceiptSentMessage(String email) {
      if (TextUtils.isEmpty(email))
         view.showSendReceiptButton();
      else {
         view.showToast(getContext().getString(R.string.ticket_purchase_confirm_receipt_sent_to_str) + " " +
               email);
         view.hideSendReceiptButton();
      }
   }

   /**
    * Requests the card details for the transaction reference stored for card saving. The reply
    * arrives in onData under GET_PANHASH_STATE.
    */
   private void requestPanHash() {
      view.enableProgressBar(true);
      state = ConfirmFragmentState.GET_PANHASH_STATE;
      String appid = PrefUtil.getApplicationAppidPref(getContext());
      String guid = PrefUtil.getApplicationGuidPref(getContext());
      String ref = PrefUtil.getTransactionIdForStoringCreditCard(getContext());
      // When the stored reference is "0", no request is sent and the progress bar enabled above
      // stays on.
      if (!ref.equals("0")) {
         InputStream keystore = getContext().getResources().openRawResource(R.raw.keystore);
         ServerCommunicator.getInstance().getCreditCardInfoAsync(appid, guid, ref, this, keystore);
      }
   }

   /**
    * Asks the server for the tickets of the temporary transaction. It is used for the first check
    * and for every poll.
    */
   private void requestPaymentStatus() {
      view.enableProgressBar(true);
      state = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
      String appid = PrefUtil.getApplicationAppidPref(getContext());
      String guid = PrefUtil.getApplicationGuidPref(getContext());
      String ref = PrefUtil.getTempTransactionId(getContext());
      if (!ref.equals("0")) {
         InputStream keystore = getContext().getResources().openRawResource(R.raw.keystore);
         ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(appid, guid, ref, this, keystore);
      }
   }

   /**
    * Sends the purchase itself for a preregistered card. The reply is read as a payment status.
    */
   private void requestRegisteredCardPayment() {
      view.enableProgressBar(true);
      state = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
      String appId = PrefUtil.getApplicationAppidPref(getContext());
      String guid = PrefUtil.getApplicationGuidPref(getContext());
      String ref = PrefUtil.getTempTransactionId(getContext());
      if (!ref.equals("0")) {
         InputStream keystore = getContext().getResources().openRawResource(R.raw.keystore);
         ServerCommunicator.getInstance().sendBuyTicketWithPreregisteredCardAsync(appId, guid, ref, this, keystore);
      }
   }

   private void startSaveCard() {
      requestPanHash();
   }

   @Override
   public void onCancel() {
      // Not Used
   }

   /**
    * OK closes both the error dialog and the confirmation view. The other button closes only the
    * dialog, leaving the screen as it was.
    */
   @Override
   public void onError(SHError error) {
      view.enableProgressBar(false);
      final BimErrorDialogFragment errorDialog =
            BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(),
                  R.string.dialog_default_ok, 0);
      errorDialog.setCallback(new BimDialogFragmentListener() {

         @Override
         public void onPositiveButton() {
            errorDialog.dismiss();
            view.dismiss();
         }

         @Override
         public void onNegativeButton() {
            errorDialog.dismiss();
         }

         @Override
         public void onDismiss() {
         }
      });
      view.showDialog(errorDialog);
   }

   @Override
   public void onData(Object object, Object extra) {
      try {
         view.setActionbarTitle(getContext().getString(R.string.ticket_purchase_confirm_title_str));
         if (state == ConfirmFragmentState.GET_PANHASH_STATE) {
            view.enableProgressBar(false);
            creditCardInfo = (CreditCardInfo) object;
            // The returned card is marked active and given the name typed in the save dialog
            // before it is saved.
            creditCardInfo.setActive(true);
            creditCardInfo.setName(cardName);
            saveCardIfNeeded();
         }
         else if (state == ConfirmFragmentState.GET_PAYMENT_STATUS_STATE) {
            PaymentStatus paymentStatus = (PaymentStatus) object;
            // The progress bar stays on while a Swish payment is still pending, since another
            // query may follow.
            if (!isSwishPending(paymentStatus))
               view.enableProgressBar(false);
            if (paymentStatus != null) {
               int status = paymentStatus.getStatus();
               // status 2: payment completed
               if (status == 2)
                  savePaymentResult(paymentStatus);
               else if (isSwishPending(paymentStatus)) {
                  view.hideSaveCardButton();
                  view.setActionbarTitle(getContext().getString(R.string.ticket_purchase_confirm_title_waiting_str));
                  // Polls every 2000 ms. Traced: the first pending reply arrives at pollCount 0
                  // and posts a task. Each task raises the count and queries again, and the reply
                  // at count 6 posts nothing. That makes seven status requests in all, about 12
                  // seconds of delay, before the progress bar is switched off.
                  if (pollCount < 6)
                     handler.postDelayed(new StatusPollTask(this), 2000);
                  else
                     view.enableProgressBar(false);
                  // The second argument is false only for the first pending reply, before any poll
                  // has run.
                  view.setPaymentPendingSwishInfo(getPendingSwishMessage(paymentStatus), pollCount >= 1);
               }
               else {
                  // Any status other than 2 or pending Swish counts as failed, and the transaction
                  // is dropped from the fetched-tickets records.
                  view.setPaymentFailedInfo(paymentStatus.getTitle(), paymentStatus.getBoody());
                  FetchedTicketsHandler.getInstance(getContext())
                        .removeTransactionIdFromDB(transactionId);
               }
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * For pending Swish: the message is empty on the first reply and the first poll, and from the
    * second poll on it is the long-wait text. Otherwise it is the status title.
    */
   private String getPendingSwishMessage(PaymentStatus paymentStatus) {
      if (isSwishPending(paymentStatus)) {
         if (pollCount > 1)
            return getContext().getString(R.string.ticket_purchase_confirm_long_time_swish_str);
         else {
            return "";
         }
      }
      else {
         return paymentStatus.getTitle();
      }
   }

   /**
    * Pending means status 0 together with a Swish payment. A status 0 card payment is treated as
    * failed in onData.
    */
   private boolean isSwishPending(PaymentStatus paymentStatus) {
      return paymentStatus.getStatus() == 0 && paymentStatus.isSwish();
   }

   /**
    * When the database already holds card entries, the new card is added directly and confirmed
    * with a toast. With none stored, the card goes to the card authorization screen.
    */
   private void saveCardIfNeeded() {
      DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(getContext());
      ArrayList<CreditCardInfo> panHash = databaseAdapter.getPanHash();
      if (panHash != null && panHash.size() > 0) {
         if (creditCardInfo != null)
            CreditCardHandler.getInstance(getContext()).addPanHash(creditCardInfo);
         view.hideSaveCardButton();
         view.showToast(getContext().getString(R.string.ticket_purchase_card_saved_str));
      }
      else
         view.startTicketPurchaseCardAuthActivity(creditCardInfo);
   }

}
