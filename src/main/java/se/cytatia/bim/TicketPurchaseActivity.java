package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.util.ArrayList;

import se.cytatia.bim.confirmpurchase.TicketPurchaseConfirmActivity;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.fragment.PinCodeFragment;
import se.cytatia.bim.fragment.UserAgreementPurchaseFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.purchase.PurchaseFragment;
import se.cytatia.bim.fragment.purchase.PurchaseOrdinaryTicketFragment;
import se.cytatia.bim.fragment.purchase.PurchasePeriodTicketFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.DrawerItemInfo;
import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;

/**
 * Ticket purchase: hosts the ordinary (extra viewId 3) or period (viewId 9) purchase fragment, the
 * PIN for a saved card and the purchase agreement, and goes on to the payment page and the
 * confirmation. Extra backArrow: opened from a screen (back arrow) rather than from the menu.
 */
public class TicketPurchaseActivity extends NavigationDrawerFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener,
		MenuDrawerController.MenuDrawerListener {

	/**
	 * The open purchase screen, null when there is none; other drawer screens finish it.
	 */
	public static TicketPurchaseActivity mThiz;

	public enum PaymentType {
		RegisteredCard,
		NewCard,
		Swish
	}

	/**
	 * RegisterActivity action for registering again when the server no longer knows the user: any
	 * action but the two start actions makes it finish with RESULT_OK.
	 */
	public static final String ACTION_REREGISTER = "se.cytatia.bim.ticketpurchase.REREGISTER";

	private static final int REQUEST_CODE_PSP = 1;
	private static final int REQUEST_CODE_CONFIRM = 2;
	private static final int REQUEST_CODE_REGISTER = 3;

	private static final int PROGRESS_BAR_DELAY = 1000;

	private final Handler handler = new Handler();

	private final Runnable showProgressBar = new Runnable() {
		@Override
		public void run() {
			enableProgressBar(true);
		}
	};

	private View progressBarLayout;

	private boolean backArrow;

	private int viewId;

	private PurchaseFragment purchaseFragment;

	private int newUserAgreementVersion;

	@Override
	protected int getMainLayoutResId() {
		return R.layout.ticket_purchase_activity;
	}

	@Override
	protected int getToolBarResId() {
		return R.id.toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThiz = this;
		backArrow = getIntent().getBooleanExtra("backArrow", false);
		viewId = getIntent().getIntExtra("viewId", DrawerItemInfo.BUY_TICKET_ID);
		progressBarLayout = findViewById(R.id.ticket_purchase_activity_progressBarLayout);
		hideCustomActionBar();
		mMenuDrawerController.setSelectedById(viewId);
		showPurchaseFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(showProgressBar);
		if (mThiz == this) {
			mThiz = null;
		}
	}

	/**
	 * Shows a new purchase fragment for viewId, dropping the PIN or agreement shown over it.
	 */
	private void showPurchaseFragment() {
		if (viewId == DrawerItemInfo.BUY_PERIOD_TICKET_ID) {
			purchaseFragment = PurchasePeriodTicketFragment.newInstance();
		} else {
			purchaseFragment = PurchaseOrdinaryTicketFragment.newInstance();
		}
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.ticket_purchase_activity_bim_fragment_content, purchaseFragment, "PurchaseFragment")
				.commit();
	}

	private void showPinCodeFragment() {
		// Added over the whole screen, toolbar included; the purchase fragment stays below it.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.ticket_purchase_activity_pin_content, PinCodeFragment.newInstance(), "PinCodeFragment")
				.addToBackStack(null).commit();
	}

	private void showUserAgreement(String url) {
		setTitle(R.string.register_screen_user_agreement_actionbar_title_str);
		setLogoDrawable(R.drawable.ic_back);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.ticket_purchase_activity_bim_fragment_content, UserAgreementPurchaseFragment.newInstance(url),
						"UserAgreementPurchaseFragment")
				.addToBackStack(null).commit();
	}

	/**
	 * Back arrow when opened from a screen, otherwise the menu icon, which opens the drawer.
	 */
	public void setHomeBtn() {
		if (backArrow) {
			setLogoDrawable(R.drawable.ic_back);
		} else {
			setLogoDrawable(R.drawable.ic_menu);
			setToolbarNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuDrawerController.toggleDrawerLayout();
				}
			});
		}
	}

	public void showErrorDialog(SHError shError) {
		BimErrorDialogFragment.newInstance(shError.getLabel(), shError.getDetailLabel(), R.string.dialog_default_ok, 0)
				.show(getSupportFragmentManager(), "");
	}

	@Override
	public void onFinish(int finishMsgId) {
		switch (finishMsgId) {
			case FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK:
				startPaymentPage();
				break;
			case FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK:
				startConfirm(PaymentType.RegisteredCard);
				break;
			case FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK:
				startConfirm(PaymentType.Swish);
				break;
			case FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD:
				// A saved card is used only after the PIN.
				showPinCodeFragment();
				break;
			case FinishMsgId.OUTH_CARD_SECURITY_PIN_OK:
			case FinishMsgId.NEW_OUTH_CARD_SECURITY_PIN_OK:
				getSupportFragmentManager().popBackStack();
				purchaseFragment.notifyOnCardAuthOk();
				break;
			case FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES:
				// The saved cards have been removed: a new fragment lists the payment choices left.
				showPurchaseFragment();
				break;
			case FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK:
				PrefUtil.saveUserAgreementVersion(this, newUserAgreementVersion);
				getSupportFragmentManager().popBackStack();
				break;
			case FinishMsgId.REGISTER_ON_BACK:
			case FinishMsgId.ON_ERROR:
				enableProgressBar(false);
				getSupportFragmentManager().popBackStack();
				break;
			case FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION:
				// After a new registration the saved cards and their PIN no longer apply.
				CreditCardHandler.getInstance(this).deleteAllCreditCardInfoTable();
				PrefUtil.setAutheticationPinCode(this, getString(R.string.default_pref_string));
				showPurchaseFragment();
				break;
			default:
				break;
		}
	}

	private void startPaymentPage() {
		final PreparePayment preparePayment = (PreparePayment) purchaseFragment.getData();
		final Intent intent = new Intent(this, TicketPurchasePSPActivity.class);
		intent.putExtra(getString(R.string.bundle_psp_url_key), preparePayment.getUrl());
		startActivityForResult(intent, REQUEST_CODE_PSP);
	}

	private void startConfirm(PaymentType paymentType) {
		final Intent intent = new Intent(this, TicketPurchaseConfirmActivity.class);
		intent.putExtra("purchaseType", paymentType);
		intent.putExtra(TicketPurchaseConfirmActivity.EXTRA_EMAIL_AT_PREPARE_PAYMENT, PrefUtil.getEmailPref(this));
		startActivityForResult(intent, REQUEST_CODE_CONFIRM);
	}

	private void startReregistration() {
		PrefUtil.setIsApplicationRegistredAndConfirmedPref(this, false);
		final Intent intent = new Intent(this, RegisterActivity.class);
		intent.setAction(ACTION_REREGISTER);
		intent.putExtra("lang", PrefUtil.getApplicationLangPref(this));
		intent.putExtra(RegisterActivity.EXTRA_DISABLE_REDIRECT, true);
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the fragments' own requests (Swish) are passed on here.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PSP) {
			// 80: the payment page is done; 90: cancelled, the choice stays open.
			if (resultCode == 80) {
				startConfirm(PaymentType.NewCard);
			}
		} else if (requestCode == REQUEST_CODE_CONFIRM) {
			showPurchaseFragment();
		} else if (requestCode == REQUEST_CODE_REGISTER) {
			if (resultCode == RESULT_OK) {
				purchaseFragment.onUserReregistered();
			}
		}
	}

	@Override
	public void onPurchaseWithOutdatedPrices(PreparePayment preparePayment) {
		showPreparePaymentError(preparePayment, new Runnable() {
			@Override
			public void run() {
				// A new fragment fetches the new prices.
				showPurchaseFragment();
			}
		});
	}

	@Override
	public void onPurchaseWithUnregisteredUser(PreparePayment preparePayment) {
		showPreparePaymentError(preparePayment, new Runnable() {
			@Override
			public void run() {
				startReregistration();
			}
		});
	}

	@Override
	public void onPurchaseWithOutdatedUserAgreement(PreparePayment preparePayment) {
		newUserAgreementVersion = preparePayment.getNewUserAgreementID();
		showUserAgreement(ServerCommunicator.getInstance().buildUserAgreementUrl(newUserAgreementVersion));
	}

	private void showPreparePaymentError(PreparePayment preparePayment, final Runnable onPositive) {
		enableProgressBar(false);
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(preparePayment.getErrorTitle(),
				preparePayment.getErrorBody(), R.string.dialog_default_ok, R.string.dialog_default_cancel);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				dialog.dismiss();
				onPositive.run();
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	@Override
	public void enableProgressBar(boolean enable) {
		if (!enable) {
			handler.removeCallbacks(showProgressBar);
		}
		if (progressBarLayout != null) {
			progressBarLayout.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Shows the progress bar only if it has not been turned off again within a second; hides it at
	 * once.
	 */
	@Override
	public void enableProgressBarWithDelay(boolean doEnableProgressbar) {
		if (doEnableProgressbar) {
			handler.removeCallbacks(showProgressBar);
			handler.postDelayed(showProgressBar, PROGRESS_BAR_DELAY);
		} else {
			enableProgressBar(false);
		}
	}

	@Override
	public void onMessage(int messageId) {
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		return CreditCardHandler.getInstance(this).getPanHash();
	}

	@Override
	public String getActiveCardhash() {
		final CreditCardInfo activeCard = CreditCardHandler.getInstance(this).getActiveCreditCardInfo();
		return activeCard == null ? null : activeCard.getPanHash();
	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
		CreditCardHandler.getInstance(this).setActiveCreditCardInfo(creditCardInfo);
	}

	@Override
	public void onBackPressed() {
		enableProgressBar(false);
		if (mMenuDrawerController.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
			if (PrefUtil.getSelectedStartView(this) == 11) {
				finish();
				overridePendingTransition(0, 0);
			} else {
				mMenuDrawerController.getDrawerLayout().closeDrawers();
			}
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// The PIN or the agreement closes back to the purchase.
			getSupportFragmentManager().popBackStack();
		} else {
			handleBackNavigation();
		}
	}

	/**
	 * As in the ticket archive: opened from the menu, the main screen goes to its start view, or
	 * closes when this is the start view; with the menu as start view the drawer opens first.
	 */
	private void handleBackNavigation() {
		if (!backArrow) {
			if (PrefUtil.getSelectedStartView(this) == viewId) {
				PrefUtil.setClickedPosition(getApplicationContext(), -2);
			} else {
				PrefUtil.setClickedPosition(getApplicationContext(), -1);
			}
		}
		if (PrefUtil.getSelectedStartView(this) == 11) {
			getMenuDrawerController().toggleDrawerLayout();
			return;
		}
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onMenuItemClick(final int id) {
		mMenuDrawerController.closeDrawer(0);
		if (id == viewId) {
			return;
		}
		// The main screen opens the chosen item when it resumes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PrefUtil.setClickedPosition(getApplicationContext(), id);
				finish();
				overridePendingTransition(0, 0);
			}
		}, 250);
	}

	@Override
	public void onDrawerClosed() {
	}
}
