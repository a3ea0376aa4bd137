/*
 * Base for purchase screens that turns the user's ticket selection into a prepare-payment request
 * and routes the server's reply. Subclasses supply the ticket types and react to card choices. The
 * shared helpers fill a RequestBuilder from preferences and the ticket list, set
 * ticketPurchaseFragmentState, then call ServerCommunicator with this fragment as listener. onData
 * reads that state to tell what a reply means: a PreparePayment for card or Swish preparation, or
 * a SwishPayment whose token launches the Swish app, with the outcome coming back through
 * onActivityResult. onDestroy sets FINISH_STATE so that replies arriving afterwards are dropped.
 */
package se.cytatia.bim.fragment.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.OnBimTicketPurchaseActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.adapter.CreditCardSpinnerAdapter;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.Period;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Superclass for fragments that takes part in fetching and handling ticket data.
 */
public abstract class PurchaseFragment extends SuperFragment implements OnHttpModelControlListener {

	/**
	 * Fixed indexes in creditCardInfos: initCreditCardInfos inserts the new-card placeholder at 0
	 * first, then the Swish entry at 1, so any saved cards start at index 2.
	 */
	protected static final int SWISH_POSITION = 1;
	protected static final int NEW_CREDIT_CARD_POSITION = 0;

	/**
	 * Shared by the card dialog and the payment helpers; index 0 is read as the new-card entry
	 * when preparing new-card payments.
	 */
	protected ArrayList<CreditCardInfo> creditCardInfos;

	/**
	 * The last prepared payment, returned by {@link #getData()}.
	 */
	private PreparePayment preparePayment;

	/**
	 * Set in onAttach; every server callback and finish signal goes through it to the hosting
	 * activity.
	 */
	private OnBimTicketPurchaseActivityFragmentListener mBimActivityFragmentListener;
	/**
	 * Records which request is outstanding, so onData can tell whether a reply is a PreparePayment
	 * or a SwishPayment and which finish code to send.
	 */
	private TicketPurchaseFragmentState ticketPurchaseFragmentState = TicketPurchaseFragmentState.DEFAULT_STATE;

	public enum TicketPurchaseFragmentState {
		DEFAULT_STATE,
		PAYMENT_IN_PROGRESS_STATE,
		PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE,
		PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH,
		START_PURCHASE_IN_PROGRESS_STATE_SWISH,
		FINISH_STATE
	}

	protected TicketPurchaseActivity mActivity;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onPrepareOptionsMenu add the information item to the action bar.
		setHasOptionsMenu(true);
		// Runs after onAttach in the fragment lifecycle, so mBimActivityFragmentListener is
		// already set when the card list is read from it.
		initCreditCardInfos();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mActivity != null) {
			// Clears existing items before inflating, so the menu holds only this fragment's
			// purchase items.
			menu.clear();
			MenuInflater inflater = new MenuInflater(mActivity);
			inflater.inflate(R.menu.purchase_ticket_types_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.ic_information:
			// The information text comes from the subclass's container, so each screen shows its
			// own customer information.
			TicketTypesContainer container = getTicketTypesContainer();
			String information = container.getCustomerInformation();
			showInfoDialog(information);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Late onData or onError calls see this state and return early instead of acting on a
		// destroyed fragment.
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.FINISH_STATE;
	}

	/**
	 * Use this callback to notify the containing activity that the card authorization ok
	 */
	public abstract void notifyOnCardAuthOk();

	protected abstract void notifyOnUserReregistered();

	/**
	 * Called when payment details are selected in the dropdown list
	 */
	protected abstract void notifyOnPaymentCardSelected(int index);

	protected abstract TicketTypesContainer getTicketTypesContainer();

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// The host must be a TicketPurchaseActivity; this cast is not guarded, so a different
		// activity fails here with a plain ClassCastException.
		mActivity = (TicketPurchaseActivity) activity;
		try {
			// The host must also implement the listener interface; a failure is rethrown with a
			// message naming the activity.
			mBimActivityFragmentListener = (OnBimTicketPurchaseActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException((activity.toString() + " must implement OnBimActivityFragmentListener"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.setHomeBtn();
	}

	@Override
	public void onError(SHError error) {
		try {
			// The progress bar is hidden before the FINISH_STATE check, so it is turned off even
			// when the error is otherwise ignored.
			mBimActivityFragmentListener.enableProgressBar(false);
			if (null != ticketPurchaseFragmentState && ticketPurchaseFragmentState == TicketPurchaseFragmentState.FINISH_STATE) {
				return;
			}
			final BimErrorDialogFragment fragment = BimErrorDialogFragment.newInstance(
					error.getLabel(),
					error.getDetailLabel(),
					R.string.dialog_default_ok,
					0);
			// Both buttons dismiss the dialog and end the flow with the error finish code;
			// dismissing by other means does nothing more.
			fragment.setCallback(new BimDialogFragmentListener() {

				@Override
				public void onNegativeButton() {
					fragment.dismiss();
					mBimActivityFragmentListener.onFinish(FinishMsgId.ON_ERROR);
				}

				@Override
				public void onDismiss() {
					// not implemented
				}

				@Override
				public void onPositiveButton() {
					fragment.dismiss();
					mBimActivityFragmentListener.onFinish(FinishMsgId.ON_ERROR);
				}
			});
			fragment.show(mActivity.getSupportFragmentManager(), "");
		} catch (Exception e) {
			// Any exception, for example when the fragment is detached and has no fragment
			// manager, is reported to analytics instead of crashing.
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onMessage(int toastMessageId) {
		// not implemented
	}

	@Override
	public void onCancel() {
		// not implemented
	}

	@Override
	public void onData(Object data, Object extra) {

		try {

			// Stops the delayed progress bar even if the reply is later ignored because of state
			// or a null payload.
			mBimActivityFragmentListener.enableProgressBarWithDelay(false);
			if (null != ticketPurchaseFragmentState && ticketPurchaseFragmentState == TicketPurchaseFragmentState.FINISH_STATE) {
				return;
			}

			if (null == data) {
				return;
			}

			// These three states all expect a PreparePayment; it is stored so getData can return
			// it afterwards.
			if (ticketPurchaseFragmentState == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE
					|| ticketPurchaseFragmentState == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE
					|| ticketPurchaseFragmentState == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH) {
				preparePayment = (PreparePayment) data;
				if (preparePayment.isStatusOk()) {
					// On success the transaction id is saved both as a preference and in the
					// fetched-tickets database before the next step runs.
					PrefUtil.setTransactionId(mActivity, ((PreparePayment) data).getTransactionId());
					FetchedTicketsHandler.getInstance(mActivity).addTransactionIdToDB(((PreparePayment) data).getTransactionId());
					// Swish needs a second server call to get a payment token, while card payments
					// end here with a finish code that depends on whether a new or a saved card
					// was used.
					if (ticketPurchaseFragmentState == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH) {
						startSwishPayment(((PreparePayment) data).getTransactionId());
					}
					else if (ticketPurchaseFragmentState == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE) {
						mBimActivityFragmentListener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK);
					}
					else {
						mBimActivityFragmentListener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK);
					}
				}
				else if (preparePayment.isStatusNewAgreement()) {
					mBimActivityFragmentListener.onPurchaseWithOutdatedUserAgreement(preparePayment);
				}
				else if (preparePayment.isStatusUpdatedPrices()) {
					mBimActivityFragmentListener.onPurchaseWithOutdatedPrices(preparePayment);
				}
				else {
					mBimActivityFragmentListener.onPurchaseWithUnregisteredUser(preparePayment);
				}
			}
			else if (ticketPurchaseFragmentState == TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH) {
				// The reply to payWithSwish carries the token for the Swish app; request code 10
				// is the value onActivityResult checks.
				SwishHelper.startSwish(this, ((SwishPayment) data).getPaymentRequestToken(), 10);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	/**
	 * Start swish payment. We will get payment request token which will be sent to swish app.
	 *
	 * @param tpi transaction id
	 */
	private void startSwishPayment(String tpi) {
		// Runs from onData after a successful Swish preparation; switching to
		// START_PURCHASE_IN_PROGRESS_STATE_SWISH makes the next onData treat its payload as a
		// SwishPayment.
		mBimActivityFragmentListener.enableProgressBarWithDelay(true);
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH;
		ServerCommunicator.getInstance()
				.payWithSwish(
						PrefUtil.getApplicationAppidPref(getActivity()),
						PrefUtil.getApplicationGuidPref(getActivity()),
						tpi,
						PurchaseFragment.this,
						getActivity().getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Prepare swish payment.
	 */
	protected void prepareSwishPayment() {
		// The state is set before the install check, so it stays at the Swish preparation state
		// even when the user is sent to the store instead.
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH;
		if (SwishHelper.isSwishAppInstalled(getActivity())) {
			// All ticket types in the subclass's container are priced together; the true argument
			// marks the request as a Swish one, while the card variant passes false.
			RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(getTicketTypesContainer().getTicketTypeList());
			ServerCommunicator.getInstance()
					.preparePaymentAsync(
							requestBuilder.appId,
							requestBuilder.guid,
							requestBuilder.email,
							requestBuilder.totalAmount,
							requestBuilder.ticketCounts,
							requestBuilder.agreementVersion + "",
							true,
							PurchaseFragment.this,
							getActivity().getResources().openRawResource(R.raw.keystore));
		}
		else {
			// bring user to google play to download swish
			SwishHelper.redirectToGooglePlay(getActivity());
		}
	}

	/**
	 * Prepare swish period payment.
	 *
	 * @param ticketType ticket type
	 * @param period     period
	 */
	protected void prepareSwishPeriodPayment(TicketType ticketType, Period period) {
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH;
		if (SwishHelper.isSwishAppInstalled(getActivity())) {
			// A single ticket type is wrapped in a list so RequestBuilder computes its total and
			// count the same way as for a full selection.
			ArrayList<TicketType> ticketTypes = new ArrayList<>();
			ticketTypes.add(ticketType);
			RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(ticketTypes);
			ServerCommunicator.getInstance()
					.preparePeriodPaymentWithNewCreditcardAsync(
							requestBuilder.appId,
							requestBuilder.guid,
							requestBuilder.email,
							period.getNumberOfHours(),
							ticketType.getId() + "",
							requestBuilder.totalAmount,
							requestBuilder.agreementVersion + "",
							true,
							PurchaseFragment.this,
							mActivity.getResources().openRawResource(R.raw.keystore));
		}
		else {
			// bring user to google play to download swish
			SwishHelper.redirectToGooglePlay(getActivity());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Swish launch from onData uses request code 10; other results are left to the
		// superclass.
		if (requestCode != 10) {
			return;
		}

		// Only success is reported to the activity; a cancelled or failed Swish result leaves the
		// flow without a finish call.
		if (resultCode == Activity.RESULT_OK) {
			mBimActivityFragmentListener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK);
		}
	}

	/**
	 * Collects the shared request fields from preferences and the ticket list; the payment helpers
	 * read its private fields directly after withTicketTypes.
	 */
	private class RequestBuilder {
		private String appId;
		private String guid;
		private String totalAmount;
		private String[] ticketCounts;
		private int agreementVersion;
		private String email;

		/**
		 * @return itself with some properties added
		 */
		public RequestBuilder withTicketTypes(List<TicketType> ticketTypes) {
			// Side effect: every request built here shows the progress bar, which onData or
			// onError hides again.
			mBimActivityFragmentListener.enableProgressBar(true);
			double totalAmount = 0;
			int amount = ticketTypes.size();

			appId = PrefUtil.getApplicationAppidPref(mActivity);
			guid = PrefUtil.getApplicationGuidPref(mActivity);
			email = PrefUtil.getEmailPref(mActivity);
			agreementVersion = PrefUtil.getLastAcceptedUserAgreementVersion(mActivity);

			// One count per ticket type, in list order, matching the order of the selection.
			String[] ticketCounts = new String[amount];
			for (int i = 0; i < amount; ++i) {
				TicketType ticketType = ticketTypes.get(i);
				totalAmount += ticketType.getTotalPrice();
				ticketCounts[i] = Integer.toString(ticketType.getNumberOfTickets());
			}

			// The summed price is cut to its integer part as text, for example prices 12.5 and
			// 30.0 give 42.5, which becomes "42".
			this.totalAmount = java.lang.Double.toString(totalAmount).replace(',', '.').split("\\.")[0];
			this.ticketCounts = ticketCounts;

			return this;
		}

	}

	/**
	 * Prepare payment given the selected ticket types with a new credit card.
	 */
	protected void preparePaymentNewCardExe() {
		if (mActivity == null) {
			return;
		}
		// Marks the new-card placeholder as active and hands it to the activity before the request
		// is sent.
		creditCardInfos.get(0).setActive(true);
		mBimActivityFragmentListener.setActiveCreditCardInfo(creditCardInfos.get(0));
		// Tells onData to finish with the prepare-payment-ok code on success.
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE;

		RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(getTicketTypesContainer().getTicketTypeList());
		ServerCommunicator.getInstance()
				.preparePaymentAsync(
						requestBuilder.appId,
						requestBuilder.guid,
						requestBuilder.email,
						requestBuilder.totalAmount,
						requestBuilder.ticketCounts,
						requestBuilder.agreementVersion + "",
						false,
						PurchaseFragment.this,
						mActivity.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Prepare payment given the selected ticket types with a new credit card.
	 *
	 * @param ticketType - selected ticket type
	 * @param period     - selected perid to outdated ticket that will be extended
	 */
	protected void preparePeriodPaymentNewCardExe(TicketType ticketType, Period period) {
		if (mActivity == null) {
			return;
		}
		creditCardInfos.get(0).setActive(true);
		mBimActivityFragmentListener.setActiveCreditCardInfo(creditCardInfos.get(0));
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE;
		ArrayList<TicketType> ticketTypes = new ArrayList<>();
		ticketTypes.add(ticketType);
		RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(ticketTypes);
		ServerCommunicator.getInstance()
				.preparePeriodPaymentWithNewCreditcardAsync(
						requestBuilder.appId,
						requestBuilder.guid,
						requestBuilder.email,
						period.getNumberOfHours(),
						ticketType.getId() + "",
						requestBuilder.totalAmount,
						requestBuilder.agreementVersion + "",
						false,
						PurchaseFragment.this,
						mActivity.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Prepare payment given the selected ticket types. Aimed for existing users since the present credit cards will be used.
	 */
	protected void preparePaymentWithPreregisteredCreditCardExe() {
		// Uses the card hash the activity holds as active; nothing is sent when there is none or
		// the fragment is detached.
		String activeCardhash = mBimActivityFragmentListener.getActiveCardhash();
		if (activeCardhash == null || mActivity == null) {
			return;
		}
		// Tells onData to finish with the preregistered-card code on success.
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE;

		RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(getTicketTypesContainer().getTicketTypeList());
		ServerCommunicator.getInstance()
				.preparePaymentWithPreRegisteredCreditcard(
						requestBuilder.appId,
						requestBuilder.guid,
						requestBuilder.email,
						requestBuilder.totalAmount,
						requestBuilder.ticketCounts,
						activeCardhash,
						requestBuilder.agreementVersion + "",
						PurchaseFragment.this,
						mActivity.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Prepare payment of periodTickets given the selected ticket types and period end date. Aimed for existing users since the present
	 * credit cards will be used.
	 *
	 * @param ticketType - selected ticket type
	 * @param period     - selected period to outdated ticket that will be extended
	 */
	protected void preparePeriodPaymentWithPreregisteredCreditCardExe(TicketType ticketType, Period period) {
		// Same guard as the non-period variant: no active card hash or no activity means no
		// request.
		String activeCardhash = mBimActivityFragmentListener.getActiveCardhash();
		if (activeCardhash == null || mActivity == null) {
			return;
		}
		ticketPurchaseFragmentState = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE;
		ArrayList<TicketType> ticketTypes = new ArrayList<>();
		ticketTypes.add(ticketType);
		RequestBuilder requestBuilder = new RequestBuilder().withTicketTypes(ticketTypes);
		ServerCommunicator.getInstance()
				.preparePeriodPaymentWithPreRegisteredCreditcard(
						requestBuilder.appId,
						requestBuilder.guid,
						requestBuilder.email,
						period.getNumberOfHours(),
						ticketType.getId() + "",
						requestBuilder.totalAmount,
						activeCardhash,
						requestBuilder.agreementVersion + "",
						PurchaseFragment.this,
						mActivity.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * No server call here; the chosen card is marked active, given to the activity, and the flow
	 * ends with the registered-card finish code.
	 */
	protected void buyTicketsWithPaymentCard(CreditCardInfo creditCardInfo) {
		creditCardInfo.setActive(true);
		mBimActivityFragmentListener.setActiveCreditCardInfo(creditCardInfo);
		mBimActivityFragmentListener.onFinish(FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD);
	}

	protected void showCreditCardDialog() {
		final Dialog dialog = new Dialog(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.ticket_purchase_dialog_layout, null);
		ListView listView = (ListView) view.findViewById(R.id.dialogListView);

		// The list shows creditCardInfos including the new-card placeholder and the Swish entry,
		// so positions match its indexes.
		listView.setAdapter(new CreditCardSpinnerAdapter(
				mActivity,
				R.layout.ticket_purchase_credit_card_view,
				R.id.ticket_purchase_credit_card_row_name,
				creditCardInfos
		));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is an index into creditCardInfos: 0 for a new card, 1 for
				// Swish, 2 and up for saved cards.
				notifyOnPaymentCardSelected(position);
				dialog.dismiss();
			}
		});
		// The title bar is removed before setContentView, the order Dialog needs for window
		// features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.show();
	}

	protected void showErrorDialog(SHError shError) {
		mActivity.showErrorDialog(shError);
	}

	protected void enableProgressBar(boolean visible) {
		mActivity.enableProgressBar(visible);
	}

	@Override
	public Object getData() {
		// Null until a PreparePayment reply has arrived in one of the prepare states.
		return preparePayment;
	}

	private void initCreditCardInfos() {
		// The list comes from the activity and is extended in place; the two inserts below shift
		// any saved cards to index 2 and up.
		creditCardInfos = mBimActivityFragmentListener.getPanHash();
		CreditCardInfo creditCardInfo = new CreditCardInfo();
		// The placeholder gets empty id and type and is inactive until a new-card payment sets it
		// active.
		creditCardInfo.setTransactionId("");
		creditCardInfo.setActive(false);
		creditCardInfo.setCreditCardMaskedNumber(getString(R.string.ticket_purchase_new_credit_card_number));
		creditCardInfo.setName(getString(R.string.ticket_purchase_new_credit_card_name));
		creditCardInfo.setCreditCardType("");
		creditCardInfos.add(NEW_CREDIT_CARD_POSITION, creditCardInfo);

		CreditCardInfo swishInfo = SwishHelper.getSwishCreditCardInfo(getActivity());
		creditCardInfos.add(SWISH_POSITION, swishInfo);
	}

	public void onUserReregistered() {
		// Finishes with code 22 when the list holds a saved card besides the placeholder and the
		// Swish entry; otherwise the subclass handles it.
		if (creditCardInfos.size() > 2) {
			mBimActivityFragmentListener.onFinish(FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION);
		}
		else {
			notifyOnUserReregistered();
		}
	}

	private void showInfoDialog(String body) {
		BimDialogFragment dialogFragment = BimDialogFragment.newInstance(
				R.string.ticket_purchase_info_dialog_title,
				body,
				android.R.string.ok,
				0);
		// Uses the fragment's own manager, while the error dialog in onError uses the activity's
		// support manager.
		dialogFragment.show(getFragmentManager(), "info");
	}}
